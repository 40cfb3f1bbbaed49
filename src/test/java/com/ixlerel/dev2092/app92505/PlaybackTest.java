/*
 * Drives the player screens as a user would under Robolectric and checks that AudioService and the
 * views agree. It covers tapping rows, the play, pause, next and previous buttons, dragging the
 * seek bar, the stop, shuffle and repeat controls, a failing source, a live stream's title, the
 * notification's reopen intent, and leaving and recreating an activity. Each helper scrolls to a
 * row, clicks a view or selects a menu item and then settles the TestHost, so assertions see the
 * screen after the service's updates have been handled. A fresh TestHost is made per test, and one
 * test closes and rebuilds it to model the app starting again.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Activity openTonesScreen() {
        return host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class).get();
    }

    /**
     * Scrolls first because RecyclerView only keeps holders for rows that are laid out;
     * findViewHolderForAdapterPosition returns null for a row that is not.
     */
    private RecyclerView.ViewHolder row(final Activity screen, final int index) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        host.settle();
        return list.findViewHolderForAdapterPosition(index);
    }

    private void tap(final Activity screen, final int index) {
        row(screen, index).itemView.performClick();
        host.settle();
    }

    private void click(final Activity screen, final int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Feeds a RoboMenuItem with the given id straight to onOptionsItemSelected, without going
     * through a real menu.
     */
    private void menu(final Activity screen, final int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private static String text(final Activity screen, final int id) {
        return TestHost.text(screen.getWindow().getDecorView(), id);
    }

    /**
     * A playing screen shows the pause button and hides play, in addition to the service playing
     * and the title view matching.
     */
    private void assertPlaying(final Activity screen, final String title) {
        assertTrue(host.audioService.isPlaying());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollowsIt() {
        final Activity screen = openTonesScreen();
        tap(screen, 1);
        assertPlaying(screen, "Second Tone");
        assertTrue(row(screen, 1).itemView.isActivated());
        assertFalse(row(screen, 0).itemView.isActivated());

        host.idleFor(1100);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(TestHost.DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void pauseResumeStopNextPreviousAndSeekFromTheControls() {
        final Activity screen = openTonesScreen();
        tap(screen, 0);
        host.idleFor(600);
        // While paused, the service position stays fixed across 500 ms and the current-time view's
        // visibility changes. After play, the view is VISIBLE again and the position has not gone
        // back.
        click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        final int position = host.audioService.getPosition();
        final View time = screen.findViewById(R.id.time_current);
        final int shown = time.getVisibility();
        host.idleFor(500);
        assertEquals(position, host.audioService.getPosition());
        assertTrue(shown != time.getVisibility());

        click(screen, R.id.play);
        assertPlaying(screen, "First Tone");
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(host.audioService.getPosition() >= position);

        click(screen, R.id.next);
        assertPlaying(screen, "Second Tone");
        click(screen, R.id.prev);
        assertPlaying(screen, "First Tone");

        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The x coordinate is 80 % of the way along the seek bar's track, inside its padding.
        // Down, move and up events at that point move the thumb there, and afterwards the service
        // position is at least 1500 and the current time reads 0:01.
        final float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        host.settle();
        assertTrue(host.audioService.getPosition() >= 1500);
        assertEquals("0:01", text(screen, R.id.time_current));

        // Stop from the menu clears the title, resets the time to 0:00, shows the play button and
        // ends the service's foreground state.
        menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(host.audioService).isForegroundStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuChangeWhatPlaysNextAndSurviveReopening() throws Exception {
        final ActivityController<Audioplayer_1578415263_6233a70266_3dbe8c01df> first =
                host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class);
        Activity screen = first.get();
        tap(screen, 2);
        // With Third Tone playing, one click on the repeat indicator makes the end of the track
        // replay it. Repeat-all from the menu then wraps the end of Third Tone to First Tone.
        click(screen, R.id.indicator_repeat);
        host.idleFor(TestHost.DURATION + 100);
        assertPlaying(screen, "Third Tone");
        menu(screen, R.id.repeat_mode_all);
        host.idleFor(TestHost.DURATION + 100);
        assertPlaying(screen, "First Tone");

        final Playlist playing = host.audioService.getPlaylist();
        // A copy of the items in list order, used to tell whether shuffling changed the order.
        final Playlist sequential = new Playlist(playing.id, playing.title, playing.getItems());
        click(screen, R.id.indicator_shuffle);
        // until the shuffled order differs from the list's own
        while (playing.isSameOrder(sequential)) {
            // Two more clicks turn shuffle off and on again to draw a new order. The loop retries
            // because a random order can equal list order.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        // A three-track shuffled order starts with the current track, First (0). If it differs
        // from list order it must be 0, 2, 1, so next plays Third Tone. With shuffle off, next
        // from Third wraps to First under repeat-all.
        click(screen, R.id.next);
        assertPlaying(screen, "Third Tone");
        menu(screen, R.id.shuffle_mode_off);
        click(screen, R.id.next);
        assertPlaying(screen, "First Tone");

        // Shuffle is switched on again before stopping, and the host is then rebuilt. In the new
        // host, a tap on Third Tone reports SHUFFLE from the saved settings, and after three track
        // lengths Third Tone is playing again.
        click(screen, R.id.indicator_shuffle);
        menu(screen, R.id.stop);
        first.pause().stop().destroy();
        // the app starts again: only the saved settings are left
        host.close();
        host = new TestHost();
        screen = openTonesScreen();
        tap(screen, 2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        for (int track = 0; track < 3; track++) {
            host.idleFor(TestHost.DURATION + 100);
        }
        assertPlaying(screen, "Third Tone");
    }

    @Test
    public void anUnplayableSourceShowsTheErrorAndALiveStreamItsSongTitle() {
        // remote.mp3 is registered to throw IOException, so row 2 stops the service and the title
        // view shows the error text. For row 3, the live stream, the served /7.html page holds the
        // song title the screen should come to show. That title arrives later, which is why the
        // test uses waitFor.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8089/remote.mp3"), new IOException());
        host.serve("/7.html", 200, "text/html", "<html><body>3,1,9,100,4,128,Band - Song</body></html>");
        final Activity screen = host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class).get();
        tap(screen, 2);
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.error_unable_to_play), text(screen, R.id.track_title));

        tap(screen, 3);
        assertTrue(host.waitFor(() -> "Band - Song".equals(text(screen, R.id.track_title))));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void reopeningTheScreenFromTheNotificationShowsTheRunningTrack() {
        final ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> first =
                host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class);
        tap(first.get(), 1);
        // The screen is destroyed while track 1 keeps playing.
        first.pause().stop().destroy();
        host.idleFor(600);

        // The last foreground notification must be ongoing, and its content intent must carry
        // fromNotification=true. An activity built from that intent shows Evening Chime, with row
        // 1 activated and progress of at least the 600 ms already played.
        final Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        final Activity screen = Robolectric.buildActivity(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class, intent)
                .setup().get();
        host.settle();
        assertPlaying(screen, "Evening Chime");
        assertTrue(row(screen, 1).itemView.isActivated());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 600);
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void homeAndTurningTheDeviceKeepTheTrackListAndThePlayingTitle() {
        for (Class<? extends Activity> cls : Arrays.asList(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class,
                Audioplayer_1578415263_6233a70266_3dbe8c01df.class)) {
            final ActivityController<? extends Activity> controller = host.open(cls);
            tap(controller.get(), 1);
            final String[] rows = TestHost.rows(controller.get());
            final String title = text(controller.get(), R.id.track_title);

            controller.pause().saveInstanceState(new Bundle()).stop();
            controller.restart().start().resume();
            host.settle();
            assertArrayEquals(rows, TestHost.rows(controller.get()));
            assertEquals(title, text(controller.get(), R.id.track_title));

            controller.recreate();
            host.settle();
            assertArrayEquals(rows, TestHost.rows(controller.get()));
            assertEquals(title, text(controller.get(), R.id.track_title));
        }
    }
}
