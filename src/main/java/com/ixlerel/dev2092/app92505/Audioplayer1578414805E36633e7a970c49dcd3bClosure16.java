/*
 * Callback that carries one player screen and one audio item into a track lookup: a resolved
 * result is handed with both to the player's static showTrackInfo, and some failures are
 * remembered on the player.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414805E36633e7a970c49dcd3bClosure16 implements TrackResolver.PlaylistCallback {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f player;
    final AudioItem item;

    Audioplayer1578414805E36633e7a970c49dcd3bClosure16(final Audioplayer_1578415109_048adf41f8_f9d26ca59f player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack streamStats) {
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.showTrackInfo(this.player, this.item, streamStats);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only these two error codes store the uri in lastBadHtml; any other code is dropped here.
        if (code == StreamStatsTask.ERROR_NOT_STATS || code == StreamStatsTask.ERROR_FETCH) {
            this.player.lastBadHtml = uri;
        }
    }
}
