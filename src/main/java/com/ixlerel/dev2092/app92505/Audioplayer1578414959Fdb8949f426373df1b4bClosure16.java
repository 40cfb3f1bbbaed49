package com.ixlerel.dev2092.app92505;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure16 implements TrackResolver.PlaylistCallback {

    final Audioplayer_1578414959_fdb8949f42_6373df1b4b outer;
    final AudioItem audioItem;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure16(Audioplayer_1578414959_fdb8949f42_6373df1b4b outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        Audioplayer_1578414959_fdb8949f42_6373df1b4b.access$3300(this.outer, this.audioItem, resolvedTrack);
    }


    @Override
    public final void onResolveStatus(String resolverId, int resolvedSources) {
        switch (resolvedSources) {
            case -3:
            case -1:
                break;
            case -2:
            default:
                return;
        }
        this.outer.resolverId = resolverId;
    }
}
