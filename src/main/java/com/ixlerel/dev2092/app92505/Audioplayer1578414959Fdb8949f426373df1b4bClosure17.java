/*
 * Receives fetched track info for one captured audio item and fills the outer player's track-info
 * fields from the item and that info. Along the way it removes dialog 3, clears the pending item
 * and metadata task, and finally shows dialog 2.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure17 implements TrackInfoCallback {

    final Audioplayer_1578415109_048adf41f8_f9d26ca59f outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure17(Audioplayer_1578415109_048adf41f8_f9d26ca59f outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearPendingItem(outer);
        outer.trackInfoDescription = this.audioItem.description;
        // A null trackInfo blanks artist, album and year, so no value from an earlier item is
        // kept.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always cleared here, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = this.audioItem.title;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearMetadataTask(outer);
        outer.showDialog(2);

    }


}
