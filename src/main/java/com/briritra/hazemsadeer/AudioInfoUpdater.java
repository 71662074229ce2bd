package com.briritra.hazemsadeer;

final class AudioInfoUpdater implements Runnable {
    final Audio592464 owner;
    final AudioItem audioItem;

    AudioInfoUpdater(Audio592464 ownerIn, AudioItem audioItemIn) {
        this.owner = ownerIn;
        this.audioItem = audioItemIn;
    }

    @Override
    public final void run() {
        // Same sequence as the info callback, but all metadata except title and description is
        // blank.
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        // Here the playlist refresh runs before showingTrackInfo is set.
        this.owner.refreshPlaylistView();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
