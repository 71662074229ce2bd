package com.briritra.hazemsadeer;

/**
 * Shows the track info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio592468$18 implements Runnable {

    final Audio592468 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.refreshPlaylistAdapter();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio592468$18(final Audio592468 this$0, final AudioItem val$item)
    {
        super();
        this.this$0 = this$0;

        this.val$item = val$item;
    }
}
