/*
 * Tests how the stream screen's playlist manager service loads, expands, saves and refreshes its
 * playlist, how expansion reads M3U and PLS files, and that the tones screen shows its fixed list
 * at once. The manager is driven by start intents whose action and extra names are built from the
 * ACTION and EXTRA prefixes. It reports back through local broadcasts, which setUp records as
 * "NAME STATUS" strings, and through the status returned by readStatus. shiftSavedAt edits the
 * saved JSON file in place to make it look older or newer. host.serve changes what the local
 * server returns for list files, so refreshes and re-expansions receive new content.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final Class<Audioplayer_1578415109_048adf41f8_f9d26ca59f> STREAMS_SCREEN =
            Audioplayer_1578415109_048adf41f8_f9d26ca59f.class;
    /**
     * Name of the saved playlist file, resolved against the app's getFilesDir.
     */
    private static final String FILE = "Audioplayer_1578415109_048adf41f8_f9d26ca59f_playlist.json";
    /**
     * Action prefix: commands are ACTION + "action." + name, and broadcasts are ACTION +
     * "broadcast." + name.
     */
    private static final String ACTION =
            "com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.";
    /**
     * Extra-name prefix, as in EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.ixlerel.dev2092.app92505.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private static final String LISTED = " - A playlist from the local server";
    /**
     * Stream screen rows after expansion, in the form "title - description". The fifth row comes
     * from the served list file and carries the LISTED description.
     */
    private static final String[] EXPANDED = {"Morning Bell - A short spoken bell", "Evening Chime - A short spoken chime",
            "Remote Track - A file played from the local server", "Live Stream - A live stream from the local server",
            "Listed Track" + LISTED};

    private TestHost host;
    /**
     * Entries look like "PLAYLIST_NOT_LOADED NOT_FOUND", with "null" when the broadcast has no
     * status extra.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Cuts off ACTION plus the ten characters of "broadcast.", so ACTION +
                // "broadcast.ERROR" is recorded as "ERROR".
                broadcasts.add(intent.getAction().substring(ACTION.length() + 10) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void screenOfTracksShowsThemAtOnceWithoutRefreshItem() {
        // Built without TestHost.open or settle, yet the tones screen already shows all three rows
        // and has no refresh item.
        final Activity screen = Robolectric.buildActivity(Audioplayer_1578415263_6233a70266_3dbe8c01df.class).setup().get();
        assertArrayEquals(new String[]{"First Tone - The first spoken tone", "Second Tone - The second spoken tone",
                "Third Tone - The third spoken tone"}, TestHost.rows(screen));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void expandableScreenExpandsAndSavesThenReloadsWithinADayAndExpandsAnOlderFile() throws Exception {
        ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> screen = host.open(STREAMS_SCREEN);
        assertArrayEquals(EXPANDED, TestHost.rows(screen.get()));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null]", broadcasts.toString());
        assertTrue(saved().exists());
        screen.pause().stop().destroy();
        host.settle();

        host.serve("/list.m3u", 200, "audio/x-mpegurl", "#EXTINF:-1,Changed Track\nhttp://127.0.0.1:8089/changed.mp3\n");
        screen = host.open(STREAMS_SCREEN);
        assertArrayEquals(EXPANDED, TestHost.rows(screen.get()));
        screen.pause().stop().destroy();
        host.settle();

        shiftSavedAt(-2 * DAY);
        screen = host.open(STREAMS_SCREEN);
        assertEquals("Changed Track" + LISTED, TestHost.rows(screen.get())[4]);
        assertEquals(5, TestHost.rows(screen.get()).length);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_LOADED null, "
                + "PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED null]", broadcasts.toString());
    }

    @Test
    public void refreshRunsTheSpinnerUntilTheNewListArrivesOrTheFetchFails() {
        final Activity screen = host.open(STREAMS_SCREEN).get();
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        host.serve("/list.m3u", 200, "audio/x-mpegurl", "#EXTINF:-1,Fresh Track\nhttp://127.0.0.1:8089/fresh.mp3\n");
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals("Fresh Track" + LISTED, TestHost.rows(screen)[4]);

        host.serve("/list.m3u", 500, "text/plain", "down");
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1));
        assertEquals("Fresh Track" + LISTED, TestHost.rows(screen)[4]);
        assertEquals(5, TestHost.rows(screen).length);
    }

    @Test
    public void aListRefreshedAfterLeavingTheScreenReachesTheServiceAtThePlayingTrack() {
        final ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> controller = host.open(STREAMS_SCREEN);
        final Activity screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());

        host.serve("/list.m3u", 200, "audio/x-mpegurl", "#EXTINF:-1,Fresh Track\nhttp://127.0.0.1:8089/fresh.mp3\n");
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        host.settle();
        final Playlist playing = host.audioService.getPlaylist();
        assertEquals("Fresh Track", playing.getItem(4).title);
        assertEquals(1, playing.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChosenOnTheScreenAreKeptInTheSavedPlaylistAndPreferences() throws Exception {
        final ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> controller = host.open(STREAMS_SCREEN);
        final Activity screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all));
        controller.pause().stop();
        host.settle();

        // A fresh loader reads the saved file directly, outside the manager service.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        final Playlist saved = loader.getPlaylist(host.app);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertEquals(5, saved.size());
        final SharedPreferences prefs = host.app.getSharedPreferences("com.ixlerel.dev2092.app92505.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        controller.destroy();
        final Menu menu = shadowOf(host.open(STREAMS_SCREEN).get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void m3uAndPlsEntriesAreReadWithCommentsRelativeAddressesAndTitles() {
        host.serve("/dir/a.m3u", 200, "audio/x-mpegurl",
                "#EXTM3U\n# a comment\n#EXTINF:12,First Entry\nsong.mp3\n\n  http://127.0.0.1:8089/other/two.ogg\n");
        host.serve("/dir/b.pls", 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=2\nFile2=/abs/second.mp3\nTitle2=Second\n; comment\n"
                        + "File1=first.mp3\nTitle1=First\n");
        host.serve("/dir/c", 200, "text/plain", "\n[playlist]\nFile1=x.mp3\n");
        final String base = "http://127.0.0.1:8089/dir/";
        // Relative paths resolve against the list's URL: song.mp3 becomes /dir/song.mp3 and
        // /abs/second.mp3 starts from the host root. Untitled entries take their file name, PLS
        // entries follow their numbers rather than file order, and each item takes its source's
        // description and is REMOTE.
        final Playlist list = new Playlist.PlaylistExpander("id", "title").expand(
                new String[]{base + "a.m3u", base + "b.pls", base + "c"}, new String[]{"A", "B", "C"},
                new String[]{"da", "db", "dc"}, new String[]{"playlist", "playlist", "playlist"}).build();
        final String[] expected = {base + "song.mp3|First Entry|da", "http://127.0.0.1:8089/other/two.ogg|two.ogg|da",
                base + "first.mp3|First|db", "http://127.0.0.1:8089/abs/second.mp3|Second|db", base + "x.mp3|x.mp3|dc"};
        assertEquals(expected.length, list.size());
        for (int i = 0; i < expected.length; i++) {
            final AudioItem item = list.getItem(i);
            assertEquals(expected[i], item.uri + "|" + item.title + "|" + item.description);
            assertEquals(AudioItem.StreamInfo.REMOTE, item.streamInfo);
        }
    }

    @Test
    public void savedListIsFreshWithinItsAgeAndStaleWhenOlderOrDatedInTheFuture() throws Exception {
        // Saves a list with one file entry and one stream entry, a folder and ONE_TRACK repeat.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", "Saved");
        expander.name = "folder";
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        new Playlist.PlaylistLoader(expander.expand(new String[]{"a.ogg", "http://h/s"}, new String[]{"A", "S"},
                new String[]{"da", "ds"}, new String[]{"file", "stream"}).build()).save(host.app, FILE);

        // Loaded with a one-day max age, the file is FRESH and keeps its id, folder, repeat mode
        // and live stream, with a PLAYLIST_LOADED broadcast. Moved two days back, it is STALE
        // against one day but FRESH with max age 0. Moved four days forward (−2 + 4 = 2 days ahead
        // of now), it is STALE again.
        assertEquals(PlaylistStatus.FRESH, load(DAY));
        final Playlist loaded = Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", loaded.id);
        assertEquals("folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertTrue(loaded.getItem(1).streamInfo.isLive());
        assertEquals("PLAYLIST_LOADED null", broadcasts.get(0));

        shiftSavedAt(-2 * DAY);
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(1));
        assertEquals(PlaylistStatus.FRESH, load(0));

        shiftSavedAt(4 * DAY);
        assertEquals(PlaylistStatus.STALE, load(DAY));
    }

    @Test
    public void missingOrCorruptSavedFileIsNotLoaded() throws Exception {
        // With no file the status is NOT_FOUND. Malformed JSON, and an object with only savedAt
        // and an empty items array, both give ERROR_LOADING even with max age 0.
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));
        for (String corrupt : new String[]{"{not json", "{\"savedAt\":1,\"items\":[]}"}) {
            Files.write(saved().toPath(), corrupt.getBytes(StandardCharsets.UTF_8));
            assertEquals(PlaylistStatus.ERROR_LOADING, load(0));
        }
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, "
                + "PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString());

        // Opening the screen then expands again and overwrites the bad file with a five-item list
        // that loads.
        assertArrayEquals(EXPANDED, TestHost.rows(host.open(STREAMS_SCREEN).get()));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        assertEquals(5, loader.getPlaylist(host.app).size());
    }

    @Test
    public void cancellingAnExpansionKeepsTheListAndSavesNothing() throws Exception {
        host.serve("/list.m3u", 200, "audio/x-mpegurl",
                "http://127.0.0.1:8089/slow.mp3\n".getBytes(StandardCharsets.UTF_8), 1000);
        final Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class).create().get();
        // An empty playlist for the stream screen, set as current so the test can check the cancel
        // leaves this same object in place.
        final Playlist before = new Playlist.PlaylistExpander(STREAMS_SCREEN.getName(), "Before").build();
        Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.setCurrentPlaylist(before);
        final Intent expand = new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Polls up to 500 times, 10 ms apart, for EXPANDING, waits 200 ms more, and then sends
        // CANCEL through onStartCommand from this second thread.
        final Thread canceller = new Thread(() -> {
            for (int i = 0; i < 500 && status() != PlaylistStatus.EXPANDING; i++) TestHost.pause(10);
            TestHost.pause(200);
            manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        });
        canceller.start();
        // onHandleIntent runs the expansion on the test thread, and join ensures the cancel has
        // been sent before the assertions. Afterwards the status is CANCELLED_EXPANDING, no file
        // is saved and the only broadcast is the error.
        manager.onHandleIntent(expand);
        canceller.join();
        host.settle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(before, Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.getCurrentPlaylist());
        assertFalse(saved().exists());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
    }

    /**
     * Starts the manager with a LOAD for FILE and the given max age, settles, and returns the
     * status the manager recorded.
     */
    private PlaylistStatus load(final long maxAge) {
        host.app.startService(new Intent(ACTION + "action.LOAD", null, host.app,
                Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
        return status();
    }

    private PlaylistStatus status() {
        return Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.readStatus(host.app);
    }

    private File saved() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * Adds millis to the saved file's savedAt field and writes the file back. A negative value
     * ages the file, and a positive one dates it later.
     */
    private void shiftSavedAt(final long millis) throws Exception {
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", json.getLong("savedAt") + millis);
        Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
