package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure18 implements Runnable {

    final Audioplayer_1578414959_fdb8949f42_6373df1b4b outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure18(Audioplayer_1578414959_fdb8949f42_6373df1b4b outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void run() {

        outer.removeDialog(3);
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5300(outer);
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5500(outer);
        outer.infoLocation = this.audioItem.location;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoTitle = this.audioItem.title;
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }


}
