package com.ixlerel.dev2092.app92505;

final class Audioplayer_1578414805_e36633e7a9_70c49dcd3b$17 implements TrackInfoCallback {
    final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player;
    final AudioItem item;

    Audioplayer_1578414805_e36633e7a9_70c49dcd3b$17(final Audioplayer_1578414805_e36633e7a9_70c49dcd3b player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5300(this.player);
        this.player.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackGenre = trackInfo.genre;
        }
        else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackUrl = this.item.url;
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5100(this.player);
        this.player.trackInfoReady = true;
        Audioplayer_1578414805_e36633e7a9_70c49dcd3b.access$5500(this.player);
        this.player.showDialog(2);
    }
}
