/*
 * Receives the result of resolving the selected item: a resolved track goes, with the player and
 * item, to the player's showTrackInfo. A not-stats or fetch error stores the failing URI in the
 * player's lastBadHtml. A no-data error or any other code is ignored.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure16 implements TrackResolver.PlaylistCallback {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure16(Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer, AudioItem selectedItem) {
        this.audioPlayer = audioPlayer;
        this.item = selectedItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.showTrackInfo(audioPlayer, item, track);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            case StreamStatsTask.ERROR_NOT_STATS:
            case StreamStatsTask.ERROR_FETCH:
                audioPlayer.lastBadHtml = uri;
                break;

            case StreamStatsTask.ERROR_NO_DATA:
            default:
                break;
        }
    }
}
