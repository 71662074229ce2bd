/*
 * Track-info callback for one AudioItem. It removes dialog 3, stops the refresh animation and
 * fills the owner's track-info fields: the title and description come from the item, the artist,
 * album and year from the info, or empty strings when the info is null, and the Shoutcast text is
 * always empty. It then sets showingTrackInfo, refreshes the list and shows dialog 2.
 */
package com.briritra.hazemsadeer;

final class TrackInfoHandler implements TrackInfoCallback {

    final Audio592465 owner;
    final AudioItem item;

    TrackInfoHandler(Audio592465 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        this.owner.removeDialog(3);

        this.owner.stopRefreshAnimation();

        this.owner.trackInfoTitle = this.item.title;

        // no track info was returned
        if(info == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        } else {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }

        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.showingTrackInfo = true;

        this.owner.refreshList();
        this.owner.showDialog(2);

    }

}
