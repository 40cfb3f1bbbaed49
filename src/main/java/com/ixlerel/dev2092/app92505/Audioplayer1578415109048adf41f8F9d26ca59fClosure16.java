package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure16 implements TrackResolver.PlaylistCallback {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure16(AudioPlayer audioPlayer, AudioItem selectedItem) {
        this.audioPlayer = audioPlayer;
        this.item = selectedItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        AudioPlayer.access$3300(audioPlayer, item, track);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                audioPlayer.errorMessage = s;
                break;

            case -2:
            default:
                break;
        }
    }
}
