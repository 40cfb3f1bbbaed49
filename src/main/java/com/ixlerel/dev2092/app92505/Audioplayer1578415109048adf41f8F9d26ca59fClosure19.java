/*
 * Runnable that dismisses dialog 3 on the player and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.ixlerel.dev2092.app92505;

import android.widget.Toast;

final class Audioplayer1578415109048adf41f8F9d26ca59fClosure19 implements Runnable {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer;

    Audioplayer1578415109048adf41f8F9d26ca59fClosure19(Audioplayer_1578415109_048adf41f8_f9d26ca59f audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
