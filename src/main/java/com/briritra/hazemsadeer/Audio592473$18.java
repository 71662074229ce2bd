package com.briritra.hazemsadeer;

/**
 * Shows the item's own title and description with every other field blank. No fetched track info
 * is used.
 */
final class Audio592473$18 implements Runnable {

	final Audio592473 owner;
	final AudioItem item;



	Audio592473$18(Audio592473 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}



	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio592473.access$5300(owner);
		Audio592473.access$5500(owner);

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio592473.access$5100(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
