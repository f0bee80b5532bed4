/*
 * Opens the track-info dialog with only the item's title and description filled and every other
 * field blank.
 */
package com.sellerex.hakiba;

final class Audio153488$18 implements Runnable
{
    final Audio153488 owner;
    final AudioItem item;
    
    Audio153488$18(final Audio153488 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio153488.DIALOG_GETTING_TRACK_INFO);
        Audio153488.resetTrackInfoState(this.owner);
        // The dialog is prepared here before the fields are filled, the reverse of the metadata
        // callback's order.
        Audio153488.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Copies the freshly set owner fields into the dialog views before it is shown.
        Audio153488.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio153488.DIALOG_TRACK_INFO);
    }
}
