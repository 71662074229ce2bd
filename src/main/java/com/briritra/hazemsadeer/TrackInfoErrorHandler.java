/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.briritra.hazemsadeer;

final class TrackInfoErrorHandler implements Runnable {

    final Audio592465 owner;

    TrackInfoErrorHandler(Audio592465 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        android.widget.Toast.makeText(
            this.owner,
            R.string.unable_to_get_track_info,
            android.widget.Toast.LENGTH_LONG
        ).show();
    }

}
