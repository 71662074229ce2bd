package com.briritra.hazemsadeer;

final class TrackInfoEmptyRunnable implements Runnable {

	final AudioActivity owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.checkDoneState();
		owner.updateViews();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
