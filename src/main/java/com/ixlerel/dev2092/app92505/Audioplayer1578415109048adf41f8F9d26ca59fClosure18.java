package com.ixlerel.dev2092.app92505;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure18 implements Runnable {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure18(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        AudioPlayer.access$5300(audioPlayer);
        AudioPlayer.access$5500(audioPlayer);
        audioPlayer.trackTitle = item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackDuration = "";
        audioPlayer.trackPath = item.path;
        AudioPlayer.access$5100(audioPlayer);
        audioPlayer.infoLoaded = true;
        audioPlayer.showDialog(2);
    }
}
