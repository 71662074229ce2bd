package com.briritra.hazemsadeer;

// Receives the result of a track info lookup for the given item.
final class Audio592468$16 implements StreamInfoTask.TrackCallback {

    final Audio592468 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Any other code is ignored, and the
        // item gets no result.
        switch(i) {
            case -3:
            case -1:
                // Keep the response for these error codes
                this$0.lastBadHtml = s;
                break;
        }
    }

    Audio592468$16(final Audio592468 this$0, final AudioItem val$item)
    {
        super();
        this.this$0 = this$0;

        this.val$item = val$item;
    }
}
