/*
 * Binds one item to a Shoutcast lookup. Success hands the item and its ShoutcastInfo to the
 * owner's showTrackInfo, and failure at most records the response text.
 */
package com.briritra.hazemsadeer;

// Receives the result of a track info lookup for the given item.
final class Audio592468StreamInfoCallback implements StreamInfoTask.TrackCallback {

    final Audio592468 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo)
    {
        // The owner chooses how to show the result; this callback passes the item along so the
        // owner knows which entry it belongs to.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Any other code is ignored, and the
        // item gets no result.
        switch(errorCode) {
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            case StreamInfoTask.ERROR_NOT_READ:
                // Keep the response for these error codes
                owner.lastBadHtml = html;
                break;
        }
    }

    Audio592468StreamInfoCallback(final Audio592468 owner, final AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }
}
