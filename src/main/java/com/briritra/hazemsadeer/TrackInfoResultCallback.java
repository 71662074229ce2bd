package com.briritra.hazemsadeer;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio592471 owner;
	final AudioItem item;

	TrackInfoResultCallback(Audio592471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackInfo yields empty artist, album and year rather than nulls. Shoutcast is always
	 * cleared. showingTrackInfo is set before refreshAdapter so the views reflect it.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast
				= "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.refreshAdapter();
		owner.showDialog(2);
	}

}
