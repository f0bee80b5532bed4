package com.sellerex.hakiba;

/**
 * Relays stream-info results to the owner. Only error codes -3 and -1 record the string, in
 * lastUrl; any other code is dropped.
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
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastUrl = s;
        }
    }
}
