package com.sellerex.hakiba;

final class Audio153472$17
    implements TrackInfoCallback {

    final Audio153472 audio;
    final AudioItem item;

    Audio153472$17(Audio153472 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata) {
        // With null metadata the dialog still opens. Artist, album and year are blanked so values
        // from a previous track don't remain.
        audio.removeDialog(3);
        audio.hideProgress();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before the views are updated, and dialog 2 is shown last, so it opens
        // on this item's data.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.startProgress();
        audio.showDialog(2);
    }
}
