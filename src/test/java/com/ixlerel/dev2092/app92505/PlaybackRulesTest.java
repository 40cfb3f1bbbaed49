/*
 * Drives AudioService directly through start intents and checks its playback rules under
 * Robolectric. It covers what follows the end of a track under each repeat mode, what previous
 * does at the start, how a shuffled Playlist orders its tracks and walks back through them, which
 * item a play-if-paused request resumes, a pause sent while a track is preparing, and how failing
 * sources are reported. Each test gets a fresh TestHost in setUp, which is closed in tearDown.
 * Every helper that sends an intent also settles the host, so assertions see the state after the
 * service has handled the command.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Loopback sources for the error test, which registers them with ShadowMediaPlayer. BAD is set
     * to throw an IOException, and DROPS plays until an error is scheduled 500 ms in.
     */
    private static final String BAD = "http://127.0.0.1:8089/bad.mp3";
    private static final String DROPS = "http://127.0.0.1:8089/drops.mp3";

    private TestHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        service = host.audioService;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds an asset item from a name. For "First" the file is first_tone.ogg and the title is
     * "First Tone", the title the screen tests look for.
     */
    private static AudioItem tone(final String name) {
        return new AudioItem(name.toLowerCase() + "_tone.ogg", name + " Tone", "", AudioItem.StreamInfo.ASSET);
    }

    // The service takes the Tones screen's tones, as the screen hands them over.
    private Playlist tones() {
        // Three asset tones at indexes 0, 1 and 2. The folder is set before setPlaylist hands the
        // list to the service.
        final Playlist playlist = new Playlist(Audioplayer_1578415263_6233a70266_3dbe8c01df.class.getName(), "Tones",
                Arrays.asList(tone("First"), tone("Second"), tone("Third")));
        playlist.folder = "Audioplayer_1578415263_6233a70266_3dbe8c01df/playlist_3";
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * Targets AudioService explicitly and then settles, so callers assert on the state after the
     * command has run.
     */
    private void send(final Intent intent) {
        intent.setClass(host.app, AudioService.class);
        host.app.startService(intent);
        host.settle();
    }

    private void play(final int index) {
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /**
     * Idles 100 ms past TestHost.DURATION so the track completes and the service moves on
     * according to its repeat mode.
     */
    private void end() {
        host.idleFor(TestHost.DURATION + 100);
    }

    private void assertPlaying(final int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    /**
     * Registers a local-broadcast receiver for one action and returns the list it keeps filling.
     * The DEFAULT category is added so the filter also matches broadcasts that carry that
     * category.
     */
    private List<Intent> listen(final String action) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        tones();
        play(1);
        end();
        assertPlaying(2);
        end();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        end();
        assertPlaying(2);
        send(new Intent(service.getNextAction()));
        assertPlaying(0);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        end();
        assertPlaying(0);
    }

    @Test
    public void previousAtTheStartPlaysTheFirstTrackAgain() {
        tones();
        play(0);
        // After 1000 ms into track 0, previous restarts the same track, so the position drops back
        // below 1000.
        host.idleFor(1000);
        send(new Intent(service.getPrevAction()));
        assertPlaying(0);
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void shuffleOrderStartsWithTheCurrentTrackAndPlaysEachOnce() {
        // Ten remote items with current index 4. After shuffling, 4 stays current and comes first
        // in the order, so previous has nothing to go back to.
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.StreamInfo.REMOTE));
        }
        final Playlist playlist = new Playlist("list", "List", items);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.isSameOrder(new Playlist("list", "List", items)));
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        final List<Integer> played = new ArrayList<>(Arrays.asList(4));
        // AUTOMATIC advance walks the shuffled order until it returns false at the end. The
        // collected list then holds ten distinct indexes, and nine calls to previous retrace them
        // from played[8] down to played[0].
        while (playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(10, played.size());
        for (int i = 8; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals((int) played.get(i), playlist.getCurrentIndex());
        }

        // After walking back, the current index is played[0], which is 4. Under SEQUENTIAL a
        // manual advance then follows list order to 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void playIfPausedResumesOnlyTheItemThatWasPaused() {
        final Playlist playlist = tones();
        final List<Intent> states = listen(AudioService.BROADCAST_STATE_CHANGED);
        play(0);
        host.idleFor(500);
        send(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertTrue(service.isPaused());
        final AudioItem paused = states.get(states.size() - 1).getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
        assertTrue(paused.matches(playlist.getItem(0)));

        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(1)));
        assertTrue(service.isPaused());
        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, paused));
        assertPlaying(0);
        assertTrue(service.getPosition() >= 500);
    }

    @Test
    public void aPauseWhileTheTrackPreparesHoldsItUntilPlay() {
        tones();
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.settle();
        assertTrue(service.isPaused());
        host.idleFor(500);
        assertTrue(service.isPaused());

        play(1);
        assertPlaying(1);
    }

    @Test
    public void aSourceThatCannotBePlayedStopsAndReportsTheError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException());
        final ShadowMediaPlayer.MediaInfo drops = new ShadowMediaPlayer.MediaInfo(TestHost.DURATION, 0);
        drops.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DROPS), drops);
        service.setPlaylist(new Playlist(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class.getName(), "Remote",
                Arrays.asList(new AudioItem(BAD, "Bad", "", AudioItem.StreamInfo.REMOTE),
                        new AudioItem(DROPS, "Drops", "", AudioItem.StreamInfo.REMOTE))));
        final List<Intent> errors = listen(AudioService.BROADCAST_ERROR);

        play(0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertEquals(host.app.getString(R.string.error_unable_to_play),
                errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        play(1);
        assertPlaying(1);
        host.idleFor(600);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(2, errors.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
