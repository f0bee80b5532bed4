package com.sellerex.hakiba;

final class Audio153472$16
    implements StreamInfoTask.TrackInfoListener {

    final Audio153472 audio;
    final AudioItem item;

    Audio153472$16(Audio153472 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackinfo) {
        audio.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response on the activity. Other failures are dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = response;
        }
    }
}
