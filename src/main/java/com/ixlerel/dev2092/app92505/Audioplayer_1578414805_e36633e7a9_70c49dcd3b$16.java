package com.ixlerel.dev2092.app92505;

final class Audioplayer_1578414805_e36633e7a9_70c49dcd3b$16 implements StreamStatsTask.TrackLoadCallback {
    final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player;
    final AudioItem item;

    Audioplayer_1578414805_e36633e7a9_70c49dcd3b$16(final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(final StreamStats streamStats) {
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$3300(this.player, this.item, streamStats);
    }

    @Override
    public final void onStatus(final String message, final int n) {
        if (n == -3 || n == -1) {
            this.player.streamErrorMessage = message;
        }
    }
}
