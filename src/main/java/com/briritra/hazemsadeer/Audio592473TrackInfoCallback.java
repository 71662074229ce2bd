/*
 * Fills the owner's track info fields from a TrackInfo result for one item, stops the refresh
 * animation and dismisses dialog 3. It opens dialog 2 only after every field is set.
 */
package com.briritra.hazemsadeer;

final class Audio592473TrackInfoCallback implements TrackInfoCallback {

	final Audio592473 owner;
	final AudioItem item;



	Audio592473TrackInfoCallback(Audio592473 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}



	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 goes first, so it closes whether or not a result came back.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;

		// A null result still shows dialog 2, with artist, album and year blanked rather than left
		// over from an earlier track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		// The view is refreshed after showingTrackInfo is set, and showDialog(2) comes last.
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
