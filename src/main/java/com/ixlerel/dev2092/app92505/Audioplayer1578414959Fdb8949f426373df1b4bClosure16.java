/*
 * Callback for a playlist resolution: on success it passes the outer player, the captured audio
 * item and the resolved track to the outer player's static showTrackInfo.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure16 implements TrackResolver.PlaylistCallback {

    final Audioplayer_1578415109_048adf41f8_f9d26ca59f outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure16(Audioplayer_1578415109_048adf41f8_f9d26ca59f outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.showTrackInfo(this.outer, this.audioItem, resolvedTrack);
    }


    @Override
    public final void onError(String uri, int code) {
        // Only the not-stats and fetch codes break out of the switch to store the uri in
        // lastBadHtml; the no-data code and any other code return with it unchanged.
        switch (code) {
            case StreamStatsTask.ERROR_NOT_STATS:
            case StreamStatsTask.ERROR_FETCH:
                break;
            case StreamStatsTask.ERROR_NO_DATA:
            default:
                return;
        }
        this.outer.lastBadHtml = uri;
    }
}
