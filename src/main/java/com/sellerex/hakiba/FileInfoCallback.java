/*
 * When metadata for a track arrives, rebuilds the owner's track-info fields from the item and the
 * metadata, then shows dialog 2; it writes the owner's fields directly and calls its static
 * helpers in a fixed order.
 */
package com.sellerex.hakiba;

final class FileInfoCallback implements TrackInfoCallback
{
    /**
     * The screen whose info fields and dialogs are set; item supplies the title and description,
     * whatever the metadata holds.
     */
    final Audio153519 owner;
    final AudioItem item;
    
    FileInfoCallback(final Audio153519 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed and state reset before refilling. Dialog 2 is shown only after
        // prepareTrackInfoDialog.
        this.owner.removeDialog(3);
        Audio153519.resetTrackInfoState(this.owner);
        this.owner.infoTitle = this.item.title;
        // Null metadata gives empty strings, not null, for artist, album and year. Shoutcast is
        // always cleared.
        if (trackMetadata != null) {
            this.owner.infoArtist = trackMetadata.artist;
            this.owner.infoAlbum = trackMetadata.album;
            this.owner.infoYear = trackMetadata.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // Runs only after every info field has been assigned, so it sees the new values and not
        // the reset ones.
        Audio153519.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio153519.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
