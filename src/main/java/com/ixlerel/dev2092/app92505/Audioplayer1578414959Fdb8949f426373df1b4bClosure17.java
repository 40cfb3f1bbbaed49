package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure17 implements TrackInfoCallback {

    final Audioplayer_1578414959_fdb8949f42_6373df1b4b outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure17(Audioplayer_1578414959_fdb8949f42_6373df1b4b outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5300(outer);
        outer.infoLocation = this.audioItem.location;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoTitle = this.audioItem.title;
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5500(outer);
        outer.showDialog(2);

    }


}
