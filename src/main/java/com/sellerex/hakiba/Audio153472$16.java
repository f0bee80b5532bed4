package com.sellerex.hakiba;

final class Audio153472$16
    implements StreamInfoTask.TrackInfoListener {

    final Audio153472 audio;
    final AudioItem item;

    Audio153472$16(Audio153472 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only the unreachable and unreadable codes keep the url on the activity. Other
        // failures are dropped here.
        if (errorCode == StreamInfoTask.ERROR_UNREACHABLE || errorCode == StreamInfoTask.ERROR_UNREADABLE) {
            audio.lastBadHtml = url;
        }
    }
}
