/*
 * Dismisses dialog 3 on the outer player and shows a long toast saying track info could not be
 * obtained.
 */
package com.ixlerel.dev2092.app92505;

import android.widget.Toast;

final class Audioplayer1578414959Fdb8949f426373df1b4bClosure19 implements Runnable {

    final Audioplayer_1578415109_048adf41f8_f9d26ca59f outer;


    Audioplayer1578414959Fdb8949f426373df1b4bClosure19(Audioplayer_1578415109_048adf41f8_f9d26ca59f outer) {
        this.outer = outer;
    }


    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }


}
