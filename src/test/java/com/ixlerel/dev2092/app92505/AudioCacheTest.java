/*
 * Robolectric tests of downloading, cancelling, deleting and restarting tracks through the first
 * audio screen's context menu, with host.serve answering the remote track's HTTP requests. They
 * check the cache item held by host.cacheService, the cached file on disk, the index file saved
 * for the screen and the broadcasts the services send. Service starts are read from Robolectric's
 * record and delivered by hand where a test must control when a FileDownloader runs. Receivers
 * registered through receive are unregistered in tearDown.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Track 2 of the first screen; host.serve answers its path /remote.mp3.
     */
    static final String URI = "http://127.0.0.1:8089/remote.mp3";
    /**
     * Index file name loaded directly to see what the services persisted for the first screen.
     */
    static final String INDEX = "Audioplayer_1578415109_048adf41f8_f9d26ca59f_cache.dat";
    static final String PKG = "com.ixlerel.dev2092.app92505.";
    /**
     * Served as the track and compared byte for byte with the cached file; its 24 bytes are also
     * the expected final progress and maximum.
     */
    static final byte[] BODY = "ID3 a short remote track".getBytes(StandardCharsets.UTF_8);
    // the screen's track context menu groups
    static final int PLAY = 14, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESTART = 18, DELETE = 19;

    private TestHost host;
    private ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> screen;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    private void open() {
        screen = host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class);
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
    }

    /**
     * The item id is the track's position and the group id the action; onContextItemSelected must
     * report the item handled.
     */
    private void select(final int group, final int track) {
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    private CacheItem item() {
        return host.cacheService.getCacheItem(URI);
    }

    private File cached() {
        return new File(host.cacheService.getCachedPath(URI));
    }

    /**
     * True once the cache service has called stopForeground, which the download tests check after
     * their work ends.
     */
    private boolean foregroundStopped() {
        return shadowOf(host.cacheService).isForegroundStopped();
    }

    private void receive(final String action, final Consumer<Intent> consumer) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                consumer.accept(intent);
            }
        };
        // CATEGORY_DEFAULT is listed so that intents sent with that category, like the
        // STATE_CHANGED broadcast in AdsTest, still match.
        final IntentFilter filter = new IntentFilter(PKG + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private Intent nextStarted(final Class<?> service) {
        // Takes the oldest start recorded by Robolectric and checks its target class, so a test
        // fails if another service was started first.
        final Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // A download has to run while the user cancels it, so its FileDownloader runs here with a free-running worker.
    private ServiceController<FileDownloader> startDownloader() {
        final Intent request = nextStarted(FileDownloader.class);
        // Only create runs, and onStartCommand with start id 1 then queues the request on the
        // service's own worker thread. The wait makes sure the download is under way before a
        // cancel is sent.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);
        assertTrue(host.waitFor(() -> item().state == CacheItem.CacheState.DOWNLOADING));
        return downloader;
    }

    private static Looper worker(final IntentService service) throws Exception {
        // IntentService keeps the looper of its worker thread in this private field; tests use it
        // to join that thread or drain its queue.
        final Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }

    /**
     * Builds the CANCEL intent for FileDownloader; tests vary uri and timestamp to see which
     * cancels it obeys.
     */
    private static Intent cancel(final String uri, final long timestamp) {
        return new Intent(PKG + "FileDownloader.action.CANCEL").putExtra(PKG + "extra.FROM_URI", uri)
                .putExtra(PKG + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadKeepsTheTrackWhichPlaysFromTheFileAfterARestart() throws Exception {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 0);
        final int[] progress = new int[2];
        // At each progress broadcast, reads the progress and maximum shown by the download
        // notification, keeping the last pair.
        receive("FileDownloader.broadcast.PROGRESS", intent -> {
            final Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            progress[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            progress[1] = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        });
        select(DOWNLOAD, 2);
        host.settle();

        assertEquals(host.cacheService.getCacheDirectory(), cached().getParent());
        assertArrayEquals(BODY, Files.readAllBytes(cached().toPath()));
        assertTrue(item().stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item().state);
        assertArrayEquals(new int[]{BODY.length, BODY.length}, progress);
        // A fresh map loaded from the index file shows the stored copy was persisted, not only
        // held in memory.
        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, INDEX, new SimpleCancelToken());
        assertTrue(saved.hasCachedFile(URI));
        assertTrue(foregroundStopped());

        // Downloading an already stored track again must still leave the service out of the
        // foreground.
        select(DOWNLOAD, 2);
        host.settle();
        assertTrue(foregroundStopped());

        final byte[] newer = "ID3 a newer remote track".getBytes(StandardCharsets.UTF_8);
        host.serve("/remote.mp3", 200, "audio/mpeg", newer, 0);
        // A DOWNLOAD with OVERWRITE set replaces the stored file with the newer body.
        host.app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", URI).putExtra(PKG + "extra.OVERWRITE", true));
        host.settle();
        assertArrayEquals(newer, Files.readAllBytes(cached().toPath()));

        // Tears everything down and builds a new host, like an app restart; the reopened screen
        // must find the stored copy and play the file rather than stream.
        screen.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.audioService.onDestroy();
        host.settle();
        host.close();
        host = new TestHost();
        open();
        assertTrue(host.cacheService.hasCachedFile(URI));
        select(PLAY, 2);
        assertTrue(host.waitFor(() -> host.audioService.isPlaying()));
        assertEquals(URI, host.audioService.getCurrentItem().uri);
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void downloadAndPlayStartsPlaybackFromTheDownloadedFile() {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 0);
        // Download and play: playback starts only once the file exists, and it is not a stream.
        select(DOWNLOAD_AND_PLAY, 2);
        assertTrue(host.waitFor(() -> host.audioService.isPlaying()));
        assertTrue(cached().exists());
        assertEquals(URI, host.audioService.getCurrentItem().uri);
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 800);
        select(DOWNLOAD, 2);
        final ServiceController<FileDownloader> downloader = startDownloader();
        select(CANCEL, 2);
        // The cancel request is delivered by hand with start id 2, and the service must stop
        // itself. Joining its worker for up to 5000 ms lets the interrupted download end before
        // the checks.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        worker(downloader.get()).getThread().join(5000);
        host.settle();

        // A cancelled download keeps no partial file and is not marked stored.
        assertEquals(CacheItem.CacheState.CANCELLED, item().state);
        assertFalse(item().stored);
        assertFalse(cached().exists());
        assertTrue(foregroundStopped());
    }

    @Test
    public void cancelOnlyMatchesTheRunningUriRequestedBeforeIt() throws Exception {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 500);
        select(DOWNLOAD, 2);
        final ServiceController<FileDownloader> downloader = startDownloader();
        final FileDownloader service = downloader.get();
        // Neither cancel stops the download: one names another uri, and the other is stamped a
        // minute (60000 ms) before now, earlier than the running request.
        service.onStartCommand(cancel("http://127.0.0.1:8089/other.mp3", 0), 0, 2);
        service.onStartCommand(cancel(URI, System.currentTimeMillis() - 60000), 0, 3);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Idling the worker looper runs the queued download to its end, which then completes as
        // DOWNLOADED.
        shadowOf(worker(service)).idle();
        host.settle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, item().state);
        assertTrue(cached().exists());
        assertTrue(foregroundStopped());
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 0);
        select(DOWNLOAD, 2);
        host.settle();
        assertTrue(cached().exists());

        select(DELETE, 2);
        // The test waits for both the file and the stored flag to go before checking the READY
        // state.
        assertTrue(host.waitFor(() -> !cached().exists() && !item().stored));
        host.settle();
        assertEquals(CacheItem.CacheState.READY, item().state);
        assertFalse(host.cacheService.hasCachedFile(URI));
    }

    @Test
    public void restartResetsTheSavedPosition() {
        open();
        // Restart on track 2 resets its saved position of 1500 to 0.
        host.cacheService.setItemProgress(URI, 1500);
        select(RESTART, 2);
        assertEquals(0, item().progress);

        select(PLAY, 0);
        assertTrue(host.waitFor(() -> host.audioService.isPlaying()));
        host.idleFor(800);
        assertTrue(host.audioService.getPosition() > 0);
        // While track 0 plays, its item is given progress 800; restart must both zero it and seek
        // playback back below 100.
        host.cacheService.setItemProgress("morning_bell.ogg", 800);
        select(RESTART, 0);
        host.settle();
        assertTrue(host.audioService.getPosition() < 100);
        assertEquals(0, host.cacheService.getCacheItem("morning_bell.ogg").progress);
    }

    @Test
    public void failedDownloadEndsInTheErrorStateWithItsMessage() {
        open();
        final List<String> messages = new ArrayList<>();
        // Collects the message of each ERROR broadcast; the last one is checked after each failed
        // attempt.
        receive("AudioCache.broadcast.ERROR", intent -> messages.add(intent.getStringExtra(PKG + "extra.ERROR_MESSAGE")));
        // With nothing served yet, the request fails and the message is expected to mention HTTP
        // 404.
        select(DOWNLOAD, 2);
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, item().state);
        assertTrue(messages.get(messages.size() - 1).contains("HTTP 404"));

        // A 200 answer typed text/html is refused as a track, with its content type in the message
        // and no file left behind.
        host.serve("/remote.mp3", 200, "text/html", "<html><body>Moved</body></html>");
        select(DOWNLOAD, 2);
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, item().state);
        assertTrue(messages.get(messages.size() - 1).contains("text/html"));
        assertFalse(item().stored);
        assertFalse(cached().exists());
        assertTrue(foregroundStopped());
    }

    @Test
    public void downloadForAScreenWhoseIndexIsNotLoadedIsRecordedByTheUpdater() throws Exception {
        open();
        host.serve("/remote.mp3", 200, "audio/mpeg", BODY, 0);
        select(DOWNLOAD, 2);
        final Intent request = nextStarted(FileDownloader.class);
        // The first screen leaves and the second opens before the captured request is delivered,
        // so the cache service holds the other screen's index when the download ends.
        screen.pause().stop();
        host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class);
        host.deliver(request);
        host.settle();

        assertTrue(cached().exists());
        assertFalse(host.cacheService.containsItem(URI));
        // The download is still recorded in the first screen's index file on disk, as DOWNLOADED
        // with the cached path.
        final AudioCacheMap index = new AudioCacheMap();
        index.load(host.app, INDEX, new SimpleCancelToken());
        assertTrue(index.hasCachedFile(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, index.getItemStatus(URI));
        assertEquals(cached().getPath(), index.getItem(URI).path);
        assertTrue(foregroundStopped());
    }

    /** The updater as a cancel finds it: its service is destroyed while it writes the index. */
    public static final class DestroyedWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException {
            // onDestroy runs just as the index file is opened for writing, so the save proceeds on
            // a destroyed service.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void cancellingTheUpdaterWhileItSavesReportsCancelled() {
        final List<String> outcomes = new ArrayList<>();
        receive("AudioCacheUpdater.broadcast.CANCELLED", intent -> outcomes.add("cancelled"));
        receive("AudioCacheUpdater.broadcast.SAVED", intent -> outcomes.add("saved"));
        // onHandleIntent runs directly on the test thread; only the CANCELLED broadcast may
        // follow, never SAVED.
        Robolectric.buildService(DestroyedWhileSaving.class).create().get().onHandleIntent(
                new Intent(PKG + "AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", INDEX).putExtra(PKG + "extra.KEY", URI)
                        .putExtra(PKG + "extra.PATH", cached().getPath()));
        host.settle();
        assertEquals(Arrays.asList("cancelled"), outcomes);
    }

    @Test
    public void openingAScreenMergesTheSharedIndexOnce() throws Exception {
        // Writes a shared index, audio_cache.dat, naming URI as stored and DOWNLOADED, plus the
        // file it points to.
        final AudioCacheMap shared = new AudioCacheMap();
        shared.setItemFlag(URI, true);
        shared.setItemStatus(URI, CacheItem.CacheState.DOWNLOADED);
        shared.setItemPath(URI, cached().getPath());
        shared.save(host.app, "audio_cache.dat", new SimpleCancelToken());
        new File(host.cacheService.getCacheDirectory()).mkdirs();
        Files.write(cached().toPath(), BODY);

        open();
        assertTrue(host.cacheService.hasCachedFile(URI));
        // Opening the screen merges the shared index into its own and removes the shared file, so
        // a second mergeCache starts no service.
        assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
        host.cacheService.mergeCache("audio_cache.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
