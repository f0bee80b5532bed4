/*
 * Opens the track info dialog for one item with only its title and description, after clearing the
 * artist, album, year and shoutcast fields. Here startProgress runs before the fields are filled,
 * not after.
 */
package com.sellerex.hakiba;

final class Audio153472$18
    implements Runnable {

    final Audio153472 audio;
    final AudioItem item;

    Audio153472$18(Audio153472 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio153472.Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
        audio.hideProgress();
        audio.startProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio153472.Audio153472_Dialog.TRACK_INFO_DIALOG);
    }
}
