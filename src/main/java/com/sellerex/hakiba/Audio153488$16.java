package com.sellerex.hakiba;

/**
 * Relays stream-info results to the owner. Only the unreachable and unreadable codes record the
 * url, in lastBadHtml; any other code is dropped.
 */
final class Audio153488$16 implements StreamInfoTask.TrackInfoListener
{
    final Audio153488 owner;
    final AudioItem item;
    
    Audio153488$16(final Audio153488 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final ShoutcastInfo trackInfo) {
        Audio153488.showTrackInfo(this.owner, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_UNREACHABLE || errorCode == StreamInfoTask.ERROR_UNREADABLE) {
            this.owner.lastBadHtml = url;
        }
    }
}
