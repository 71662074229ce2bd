/*
 * Passes track info for one audio item to its owner. It closes dialog 3 and the refresh spinner,
 * copies the item's title and description and the track's artist, album and year into the owner's
 * fields, then refreshes the playlist and opens dialog 2. A null result leaves artist, album and
 * year empty.
 */
package com.briritra.hazemsadeer;

final class AudioInfoCallback implements TrackInfoCallback {
    final Audio592464 owner;
    final AudioItem audioItem;

    AudioInfoCallback(Audio592464 ownerIn, AudioItem audioItemIn) {
        this.owner = ownerIn;
        this.audioItem = audioItemIn;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.trackInfoTitle = this.audioItem.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared because this path has no stream info.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Fields are set before dialog 2 opens (its preparation fills the view), so it shows the new
        // values.
        this.owner.showingTrackInfo = true;
        this.owner.refreshPlaylistView();
        this.owner.showDialog(2);
    }
}
