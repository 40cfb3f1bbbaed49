/*
 * Runnable that, when run, removes the player screen's dialog 3 and then shows a long toast saying
 * the track info could not be got.
 */
package com.ixlerel.dev2092.app92505;

import android.widget.Toast;

final class Audioplayer1578414805E36633e7a970c49dcd3bClosure19 implements Runnable {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f player;

    Audioplayer1578414805E36633e7a970c49dcd3bClosure19(final Audioplayer_1578415109_048adf41f8_f9d26ca59f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
