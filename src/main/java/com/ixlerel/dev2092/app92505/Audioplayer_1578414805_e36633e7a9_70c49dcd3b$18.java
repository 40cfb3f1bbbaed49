package com.ixlerel.dev2092.app92505;

final class Audioplayer_1578414805_e36633e7a9_70c49dcd3b$18 implements Runnable {
    final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player;
    final AudioItem item;

    Audioplayer_1578414805_e36633e7a9_70c49dcd3b$18(final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5300(this.player);
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5500(this.player);
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackUrl = this.item.url;
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5100(this.player);
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
