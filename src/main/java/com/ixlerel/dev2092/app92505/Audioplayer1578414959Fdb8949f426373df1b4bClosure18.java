/*
 * Fallback for when no track info is available: it removes dialog 3, clears the pending item and
 * metadata task, and shows dialog 2 with only the captured item's title and description filled in.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure18 implements Runnable {

    final Audioplayer_1578415109_048adf41f8_f9d26ca59f outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure18(Audioplayer_1578415109_048adf41f8_f9d26ca59f outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void run() {

        outer.removeDialog(3);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearPendingItem(outer);
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.clearMetadataTask(outer);
        outer.trackInfoDescription = this.audioItem.description;
        // Artist, album, year and shoutcast are blanked, so no value from an earlier item is kept.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = this.audioItem.title;
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }


}
