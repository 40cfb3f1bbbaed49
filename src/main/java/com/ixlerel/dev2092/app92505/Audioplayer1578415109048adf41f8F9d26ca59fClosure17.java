/*
 * Handles fetched track info for the selected item. It copies the info into the player's
 * track-info fields, then swaps the waiting dialog (3) for the track-info dialog (2).
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure17 implements TrackInfoCallback {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure17(Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer, AudioItem selectedItem) {
        this.audioPlayer = audioPlayer;
        this.item = selectedItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearPendingItem(audioPlayer);
        audioPlayer.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are blanked instead of
        // keeping values from an earlier item.
        if (trackInfo != null) {
            audioPlayer.trackInfoArtist = trackInfo.artist;
            audioPlayer.trackInfoAlbum = trackInfo.album;
            audioPlayer.trackInfoYear = trackInfo.year;
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whatever trackInfo holds.
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.resetTrackInfoScroll(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearMetadataTask(audioPlayer);
        // Dialog 2 is shown last, after every field, the scroll reset and the showingTrackInfo
        // flag are set.
        audioPlayer.showDialog(2);
    }
}
