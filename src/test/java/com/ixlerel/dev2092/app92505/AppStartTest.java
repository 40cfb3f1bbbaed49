/*
 * Checks the launch path. The dashboard lists one cell per audio screen in a fixed order. A tapped
 * cell starts that screen, which then shows its tracks, player controls, menu items and title, and
 * goes back to the dashboard through the home button.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherShowsOneCellPerAudioScreen() {
        final DashboardActivity dashboard = host.open(DashboardActivity.class).get();
        final RecyclerView cells = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // Two cells, first screen first; each cell's text is that screen's activity title string.
        assertEquals(2, cells.getChildCount());
        assertEquals(dashboard.getString(R.string.Audioplayer_1578415109_048adf41f8_f9d26ca59f_activity_title),
                ((TextView) cells.getChildAt(0)).getText().toString());
        assertEquals(dashboard.getString(R.string.Audioplayer_1578415263_6233a70266_3dbe8c01df_activity_title),
                ((TextView) cells.getChildAt(1)).getText().toString());
    }

    @Test
    public void tappingACellOpensTheScreenWithItsTracksControlsMenuTitleAndUp() {
        final DashboardActivity dashboard = host.open(DashboardActivity.class).get();
        final RecyclerView cells = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // The click only records the intent, so the test builds the screen from that intent itself
        // and the screen sees the same extras a real launch would give it.
        cells.getChildAt(1).performClick();
        final Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The intent names the second screen class, matching the second cell.
        assertEquals(Audioplayer_1578415263_6233a70266_3dbe8c01df.class.getName(), intent.getComponent().getClassName());

        final Activity screen = Robolectric.buildActivity(Audioplayer_1578415263_6233a70266_3dbe8c01df.class, intent)
                .setup().get();
        host.settle();
        assertArrayEquals(new String[]{"First Tone - The first spoken tone", "Second Tone - The second spoken tone",
                "Third Tone - The third spoken tone"}, TestHost.rows(screen));
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.Audioplayer_1578415263_6233a70266_3dbe8c01df_activity_title),
                screen.getTitle().toString());

        final Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        assertNotNull(menu.findItem(R.id.repeat_mode));

        // Selecting android.R.id.home must both start DashboardActivity and finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
