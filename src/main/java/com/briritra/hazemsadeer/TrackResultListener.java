/*
 * Stream-info callback: a result goes with the stored item to owner.showTrackInfo; errors only
 * record HTML.
 */
package com.briritra.hazemsadeer;

final class TrackResultListener implements StreamInfoTask.TrackCallback {

	final Audio592471 owner;
	final AudioItem item;

	TrackResultListener(Audio592471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int type) {
		// Only these two error types save the HTML to lastBadHtml; others leave it unchanged.
		if (type == StreamInfoTask.ERROR_NOT_STATUS_PAGE
				|| type == StreamInfoTask.ERROR_NOT_READ)
			owner.lastBadHtml = html;
	}

}
