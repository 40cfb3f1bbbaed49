package com.ixlerel.dev2092.app92505;

final class Audioplayer_1578414805_e36633e7a9_70c49dcd3b$16 implements TrackResolver.PlaylistCallback {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f player;
    final AudioItem item;

    Audioplayer_1578414805_e36633e7a9_70c49dcd3b$16(final Audioplayer_1578415109_048adf41f8_f9d26ca59f player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack streamStats) {
        Audioplayer_1578415109_048adf41f8_f9d26ca59f.access$3300(this.player, this.item, streamStats);
    }

    @Override
    public final void onError(final String message, final int n) {
        if (n == -3 || n == -1) {
            this.player.lastBadHtml = message;
        }
    }
}
