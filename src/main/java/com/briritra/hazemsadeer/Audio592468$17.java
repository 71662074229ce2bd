package com.briritra.hazemsadeer;

// Fills in the track info dialog once the track info has been fetched.
final class Audio592468$17 implements TrackInfoCallback {

    final Audio592468 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, since this callback carries no Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.refreshPlaylistAdapter();
        this$0.showDialog(2);
    }

    Audio592468$17(final Audio592468 this$0, final AudioItem val$item)
    {
        super();
        this.this$0 = this$0;

        this.val$item = val$item;
    }
}
