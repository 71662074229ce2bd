package com.briritra.hazemsadeer;

/**
 * Same as TrackInfoHandler without a lookup result: only title and description come from the item,
 * and the other fields are blank.
 */
final class TrackInfoUpdater implements Runnable {
    final Audio592465 owner;
    final AudioItem item;
    TrackInfoUpdater(Audio592465 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    @Override
    public final void run() {

        this.owner.removeDialog(3);

        Audio592465.access$5300(owner);

        // Here both owner calls come before the fields are filled, whereas TrackInfoHandler makes
        // this second call after filling them.
        Audio592465.access$5500(owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio592465.access$5100(owner);

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);

    }
}
