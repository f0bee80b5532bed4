/*
 * Handles the metadata result for one audio item. It closes the loading dialog, copies the item's
 * title and description and any artist, album and year into the activity's track info fields, then
 * opens the track info dialog. A null result leaves those three fields empty, and the shoutcast
 * field is always cleared.
 */
package com.sellerex.hakiba;

final class Audio153472$17
    implements TrackInfoCallback {

    final Audio153472 audio;
    final AudioItem item;

    Audio153472$17(Audio153472 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(Audio153472.Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
        audio.hideProgress();
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before the views are updated, and the info dialog is shown last, so it opens
        // on this item's data.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.startProgress();
        audio.showDialog(Audio153472.Audio153472_Dialog.TRACK_INFO_DIALOG);
    }
}
