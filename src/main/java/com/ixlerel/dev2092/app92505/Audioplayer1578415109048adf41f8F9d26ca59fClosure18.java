/*
 * Fallback that opens the track-info dialog (2) using only the item's own title and description.
 * It first dismisses dialog 3 and clears the player's pending item and metadata task.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure18 implements Runnable {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure18(Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearPendingItem(audioPlayer);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearMetadataTask(audioPlayer);
        audioPlayer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier item
        // stay in the player's fields.
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.resetTrackInfoScroll(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
