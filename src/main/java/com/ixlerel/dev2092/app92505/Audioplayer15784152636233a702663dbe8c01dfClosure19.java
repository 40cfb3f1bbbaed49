/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the player as the toast's Context.
 */
package com.ixlerel.dev2092.app92505;

import android.widget.Toast;

final class Audioplayer15784152636233a702663dbe8c01dfClosure19
    implements Runnable
{

    final Audioplayer_1578415263_6233a70266_3dbe8c01df player;

    Audioplayer15784152636233a702663dbe8c01dfClosure19(Audioplayer_1578415263_6233a70266_3dbe8c01df player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
