package com.briritra.hazemsadeer;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
    final Audio592464 owner;

    AudioInfoErrorTask(Audio592464 ownerIn) {
        this.owner = ownerIn;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of any track info.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
