/*
 * A Runnable bound to one owner and item. When run, it dismisses dialog 3, hides the refresh
 * action, refreshes the playlist adapter and then opens dialog 2.
 */
package com.briritra.hazemsadeer;

/**
 * Shows the track info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio592468BlankTrackInfo implements Runnable {

    final Audio592468 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.refreshPlaylistAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position resets to the top, and showDialog(2) runs only after every field has
        // been written.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio592468BlankTrackInfo(final Audio592468 owner, final AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }
}
