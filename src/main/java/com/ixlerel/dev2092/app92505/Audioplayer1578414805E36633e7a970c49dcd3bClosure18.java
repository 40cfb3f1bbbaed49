/*
 * Runnable that shows track info using only the item's title and description. It closes the dialog
 * with id 3, clears the pending item and metadata task, sets artist, album, year and shoutcast to
 * empty strings, resets the scroll and opens the dialog with id 2. The result matches the
 * TrackInfoCallback closure given null, except that the metadata task is cleared before the fields
 * are set.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414805E36633e7a970c49dcd3bClosure18 implements Runnable {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f player;
    final AudioItem item;

    Audioplayer1578414805E36633e7a970c49dcd3bClosure18(final Audioplayer_1578415109_048adf41f8_f9d26ca59f player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearPendingItem(this.player);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearMetadataTask(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.resetTrackInfoScroll(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
