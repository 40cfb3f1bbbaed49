package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure17 implements TrackInfoCallback {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure17(AudioPlayer audioPlayer, AudioItem selectedItem) {
        this.audioPlayer = audioPlayer;
        this.item = selectedItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        AudioPlayer.access$5300(audioPlayer);
        audioPlayer.trackTitle = item.title;
        if (trackInfo != null) {
            audioPlayer.trackArtist = trackInfo.artist;
            audioPlayer.trackAlbum = trackInfo.album;
            audioPlayer.trackYear = trackInfo.year;
        } else {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
        }
        audioPlayer.trackDuration = "";
        audioPlayer.trackPath = item.path;
        AudioPlayer.access$5100(audioPlayer);
        audioPlayer.infoLoaded = true;
        AudioPlayer.access$5500(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
