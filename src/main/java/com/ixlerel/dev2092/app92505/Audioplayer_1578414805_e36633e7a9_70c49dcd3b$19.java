package com.ixlerel.dev2092.app92505;

import android.widget.Toast;

final class Audioplayer_1578414805_e36633e7a9_70c49dcd3b$19 implements Runnable {
    final Audioplayer_1578415109_048adf41f8_f9d26ca59f player;

    Audioplayer_1578414805_e36633e7a9_70c49dcd3b$19(final Audioplayer_1578415109_048adf41f8_f9d26ca59f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
