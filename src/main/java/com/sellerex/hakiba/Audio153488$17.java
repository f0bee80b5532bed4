/*
 * Runs once track metadata arrives for an item. It closes the progress dialog, clears the owner's
 * track-info state, refills the fields from the item and the metadata, and then shows the info
 * dialog.
 */
package com.sellerex.hakiba;

final class Audio153488$17 implements TrackInfoCallback
{
    final Audio153488 owner;
    final AudioItem item;
    
    Audio153488$17(final Audio153488 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        // The progress dialog is removed and state reset before the fields are refilled. The info
        // dialog is shown only after prepareTrackInfoDialog has run.
        this.owner.removeDialog(Audio153488.DIALOG_GETTING_TRACK_INFO);
        Audio153488.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null metadata object is not an error here. Artist, album and year become empty strings
        // rather than null, so the dialog still opens with the title and description.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whatever the metadata holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The owner fields are only plain values, so this call is what pushes them into the
        // dialog's views.
        Audio153488.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio153488.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(Audio153488.DIALOG_TRACK_INFO);
    }
}
