/*
 * Shows the Audio153519 screen's track-info dialog 2, filled from the item's own title and
 * description, for when no tags were read. Before writing the fields it removes dialog 3 and
 * resets the screen's track-info state.
 */
package com.sellerex.hakiba;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio153519 owner;
    final AudioItem item;
    
    TrackInfoErrorRunnable(final Audio153519 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // No-metadata fallback: artist, album, year and shoutcast are always empty.
        // prepareTrackInfoDialog runs here before the fields are set.
        this.owner.removeDialog(3);
        Audio153519.resetTrackInfoState(this.owner);
        Audio153519.prepareTrackInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // Runs after all six fields are assigned, so it sees this item's values.
        Audio153519.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
