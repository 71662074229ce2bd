/*
 * Runnable that removes the owner's dialog 3 and shows a long toast reporting track info was
 * unavailable.
 */
package com.briritra.hazemsadeer;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio592471 owner;

	TrackInfoErrorRunnable(Audio592471 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
