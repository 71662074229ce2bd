/*
 * A Runnable holding only its owner, which also serves as the Context for the toast. It has to run
 * on a thread that may show a Toast, such as the main thread.
 */
package com.briritra.hazemsadeer;

import android.widget.Toast;

final class Audio592473TrackInfoErrorToast implements Runnable {

	final Audio592473 owner;



	Audio592473TrackInfoErrorToast(Audio592473 owner) {
		this.owner = owner;
	}



	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
