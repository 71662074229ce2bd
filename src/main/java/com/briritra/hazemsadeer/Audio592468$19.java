package com.briritra.hazemsadeer;

import android.widget.Toast;

final class Audio592468$19 implements Runnable {

    final Audio592468 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio592468$19(final Audio592468 this$0)
    {
        super();
        this.this$0 = this$0;
    }
}
