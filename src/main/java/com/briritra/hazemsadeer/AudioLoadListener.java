/*
 * Forwards stream info results to the owner. On success the item and its ShoutcastInfo go to
 * showTrackInfo.
 */
package com.briritra.hazemsadeer;

final class AudioLoadListener implements StreamInfoTask.TrackCallback {
    final Audio592464 owner;
    final AudioItem audioItem;

    AudioLoadListener(Audio592464 ownerIn, AudioItem audioItemIn) {
        this.owner = ownerIn;
        this.audioItem = audioItemIn;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only these two error codes are recorded, as lastBadUrl; every other error is ignored.
        if(errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_NOT_READ) {
            this.owner.lastBadUrl = errorMessage;
        }

    }
}
