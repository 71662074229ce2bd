/*
 * When run, dismisses the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.briritra.hazemsadeer;

import android.widget.Toast;

final class Audio592468TrackInfoErrorToast implements Runnable {

    final Audio592468 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio592468TrackInfoErrorToast(final Audio592468 owner)
    {
        this.owner = owner;
    }
}
