/*
 * Copies a TrackInfo result for one item into the owner's track info fields, or blanks them when
 * the result is null. It then dismisses dialog 3 and opens dialog 2.
 */
package com.briritra.hazemsadeer;

// Fills in the track info dialog once the track info has been fetched.
final class Audio592468TrackInfoCallback implements TrackInfoCallback {

    final Audio592468 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the refresh action hidden before anything else, so both are
        // cleared even when the result is null.
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, since this callback carries no Shoutcast data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The adapter is refreshed after showingTrackInfo is set, and showDialog(2) runs last,
        // once every field is filled.
        owner.refreshPlaylistAdapter();
        owner.showDialog(2);
    }

    Audio592468TrackInfoCallback(final Audio592468 owner, final AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }
}
