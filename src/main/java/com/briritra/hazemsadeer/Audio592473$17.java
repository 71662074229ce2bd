package com.briritra.hazemsadeer;

final class Audio592473$17 implements TrackInfoCallback {

	final Audio592473 owner;
	final AudioItem item;



	Audio592473$17(Audio592473 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}



	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio592473.access$5300(owner);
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

		Audio592473.access$5100(owner);

		owner.showingTrackInfo = true;
		Audio592473.access$5500(owner);
		owner.showDialog(2);
	}
}
