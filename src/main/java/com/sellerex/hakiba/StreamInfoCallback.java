/*
 * Ties one screen and one item to a StreamInfoTask, so the status is shown for the item it was
 * requested for.
 */
package com.sellerex.hakiba;

/**
 * Relays stream-info results to the owner. Only the unreachable and unreadable codes record the
 * url, in lastUrl; any other code is dropped.
 */
final class StreamInfoCallback implements StreamInfoTask.TrackInfoListener
{
    final Audio153519 owner;
    final AudioItem item;
    
    StreamInfoCallback(final Audio153519 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final ShoutcastInfo trackInfo) {
        Audio153519.showStreamInfo(this.owner, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // StreamInfoTask only ever sets these two codes, so every failure it reports records the
        // url.
        if (errorCode == StreamInfoTask.ERROR_UNREACHABLE || errorCode == StreamInfoTask.ERROR_UNREADABLE) {
            this.owner.lastUrl = url;
        }
    }
}
