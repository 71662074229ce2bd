/*
 * Pairs a StreamInfoTask callback with one item. A successful ShoutcastInfo goes to the owner's
 * onTrackInfoLoaded, and the response text of some failures is kept in lastBadHtml, each one
 * replacing the last.
 */
package com.briritra.hazemsadeer;

/**
 * Forwards the Shoutcast results for one item to its owner.
 */
final class Audio592473StreamInfoCallback implements StreamInfoTask.TrackCallback {

	final Audio592473 owner;
	final AudioItem item;



	Audio592473StreamInfoCallback(Audio592473 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}



	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		owner.onTrackInfoLoaded(item, shoutcastInfo);
	}



	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html. Other errors are ignored.
		if ((errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (errorCode == StreamInfoTask.ERROR_NOT_READ))
			owner.lastBadHtml = html;
	}
}
