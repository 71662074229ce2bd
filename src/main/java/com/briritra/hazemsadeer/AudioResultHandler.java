/*
 * Callback for one AudioItem: track info is passed to the owner's showTrackInfo, the text of an
 * ERROR_NOT_STATUS_PAGE or ERROR_NOT_READ error is kept in the owner's lastErrorPage, and any
 * other error type is ignored.
 */
package com.briritra.hazemsadeer;

final class AudioResultHandler implements StreamInfoTask.TrackCallback {

    final Audio592465 owner;
    final AudioItem item;

    AudioResultHandler(Audio592465 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String text, int errorType) {
        switch(errorType){
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            case StreamInfoTask.ERROR_NOT_READ:
                this.owner.lastErrorPage = text;
                break;
            default:
                break;
        }
    }

}
