/*
 * Drives the track list screens' context menus and options menu through TestHost and checks what
 * each action does. The actions covered are track info (tags, stream stats, cancelling and screen
 * rotation), sharing, setting a tone with the permission flow, and the playback and download
 * items. Each test opens the first screen in setUp, long-presses a row, picks the menu item by its
 * group id, then settles or waits. It checks dialogs, started intents, the services' state or the
 * system default tones. The field current names the screen being driven; it changes after a
 * rotation or when the second screen is opened.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    private static final String REMOTE = "http://127.0.0.1:8089/remote.mp3";
    private static final String LIVE = "http://127.0.0.1:8089/live";
    /**
     * The seven fields parse as 5 current, 1 online, 9 peak, 100 maximum, 4 unique and 128
     * bitrate, with song "Night Song"; the live-stream test expects exactly these.
     */
    private static final String STATS = "<html><body>5,1,9,100,4,128,Night Song</body></html>";
    private static final String BELL_FILE = "Audioplayer_1578415109_048adf41f8_f9d26ca59f/playlist_2/morning_bell.ogg";
    private static final String TONE_FILE = "Audioplayer_1578415263_6233a70266_3dbe8c01df/playlist_3/first_tone.ogg";
    /**
     * Row positions in the first screen's list.
     */
    private static final int BELL = 0, REMOTE_ROW = 2, LIVE_ROW = 3;
    /**
     * Menu group ids. Groups 1, 2 and 3 set the ringtone, notification and alarm tone
     * respectively.
     */
    private static final int INFO = 6, RINGTONE = 1, SHARE = 4;

    private TestHost host;
    private ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> controller;
    private Audioplayer_1578415109_048adf41f8_f9d26ca59f screen;
    /**
     * Rows and started activities are read from this screen, not always from the one made in
     * setUp.
     */
    private Activity current;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        controller = host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class);
        screen = controller.get();
        current = screen;
    }

    private void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        DataSource.reset();
    }

    private View row(final int row) {
        final RecyclerView list = (RecyclerView) current.findViewById(R.id.recycler);
        // A row not laid out yet has no holder. Scrolling and moving the clock on 100 ms makes the
        // list bind it, which the lookup below needs.
        if (list.findViewHolderForAdapterPosition(row) == null) {
            list.scrollToPosition(row);
            host.idleFor(100);
        }
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses a row; the items of the context menu the screen shows. */
    private List<MenuItem> menu(final int row) {
        row(row).performLongClick();
        // The context menu is shown as an AlertDialog whose adapter holds the MenuItems, in the
        // order they are drawn.
        final Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        final List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((MenuItem) adapter.getItem(i));
        return items;
    }

    private static List<Integer> groups(final List<MenuItem> items) {
        final List<Integer> groups = new ArrayList<>();
        for (MenuItem item : items) groups.add(item.getGroupId());
        return groups;
    }

    /** Chooses the menu item of a group in a row's context menu. */
    private void choose(final int row, final int group) {
        // indexOf finds the first item of the group; its index in the list is its position in the
        // dialog.
        final int position = groups(menu(row)).indexOf(group);
        assertTrue("no item of group " + group, position >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    /** Waits for the track info dialog: the text of each field, "" when hidden. */
    private String[] trackInfo() {
        // The progress dialog is the latest dialog first. Waiting for a view with title_text tells
        // the info dialog apart from it.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        final String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final TextView view = (TextView) dialog.findViewById(ids[i]);
            // Hidden fields read as "" so that whole arrays can be compared.
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
        }
        return texts;
    }

    private static DataSource asset(final String path) throws IOException {
        // Maps every file descriptor to "asset@" plus its start offset. A source made from the
        // asset's descriptor therefore equals the one returned here, and both share the metadata
        // registered on it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets().openFd(path)
                .getStartOffset());
    }

    private static void tags(final DataSource source, final String artist, final String album, final String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndDescription() throws Exception {
        // The tags are registered on the bundled file's data source before the menu is used.
        tags(asset(BELL_FILE), "Bell Ringer", "Chimes", "2001");
        choose(BELL, INFO);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The lookup first shows a progress dialog with the getting-track-info message.
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        assertArrayEquals(new String[]{"Morning Bell", "Bell Ringer", "Chimes", "2001", "", "A short spoken bell"},
                trackInfo());
        // Dialog id 3, the progress dialog, is gone once the info appears.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void turningTheDeviceWhileTrackInfoIsObtainedStillShowsIt() {
        choose(BELL, INFO);
        // recreate stands in for rotating the device: the lookup started on the old instance must
        // still deliver to the new one.
        current = controller.recreate().get();
        // Android restores the open progress dialog, which Robolectric's activities don't keep
        current.showDialog(3);
        final String[] info = trackInfo();
        assertEquals("Morning Bell", info[0]);
        assertEquals("A short spoken bell", info[5]);
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // For a remote file, the metadata is keyed by its URL.
        tags(DataSource.toDataSource(REMOTE), "Far Artist", "Far Album", "1999");
        choose(REMOTE_ROW, INFO);
        assertArrayEquals(new String[]{"Remote Track", "Far Artist", "Far Album", "1999", "",
                "A file played from the local server"}, trackInfo());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatisticsAndSong() {
        host.serve("/7.html", 200, "text/html", STATS);
        choose(LIVE_ROW, INFO);
        final String nl = System.getProperty("line.separator");
        // The song follows the title after a blank line. The stats become five lines: online 1
        // gives "Server is online", and 5 current with 4 unique gives "Listeners: 5 (4 unique)". A
        // stream shows no artist, album or year.
        assertArrayEquals(new String[]{"Live Stream" + nl + nl + "Night Song", "", "", "",
                String.join(nl, "Server is online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream from the local server"}, trackInfo());
    }

    @Test
    public void unreadableTagsStillShowTheTitle() {
        // The retriever throws for this source, yet the dialog still appears with the title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        choose(REMOTE_ROW, INFO);
        assertArrayEquals(new String[]{"Remote Track", "", "", "", "", "A file played from the local server"},
                trackInfo());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // A 600 ms delay keeps the stats request in flight, so the cancel comes before its result.
        host.serve("/7.html", 200, "text/html", STATS.getBytes(StandardCharsets.UTF_8), 600);
        choose(LIVE_ROW, INFO);
        final MetadataTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        // Idling runs the dialog's cancel listener, which cancels the task and clears the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        // Waits past the server's delay so the request ends. Settling then runs anything the task
        // posts; neither the info flag nor dialog id 2 may appear.
        TestHost.pause(800);
        host.settle();
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void aBadStatsPageIsRememberedAndNotFetchedAgainButAnEmptyOneIs() {
        // The empty body is not remembered, so lastBadHtml stays null. The error page is
        // remembered as bad. After that even the valid stats page is not fetched, so no stats
        // show.
        final String[] pages = {"<html><body></body></html>", "<html><body><h1>Server Error</h1></body></html>", STATS};
        for (String page : pages) {
            host.serve("/7.html", 200, "text/html", page);
            choose(LIVE_ROW, INFO);
            assertArrayEquals(new String[]{"Live Stream", "", "", "", "", "A live stream from the local server"},
                    trackInfo());
            assertEquals(page == pages[0] ? null : LIVE, screen.lastBadHtml);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            assertFalse(screen.showingTrackInfo);
        }
    }

    @Test
    public void shareFromTheMenuAndFromATrackSendsTheListeningToText() {
        // For a remote track the text is "Listening to ", the title, a space and the URL.
        final String text = "Listening to Remote Track " + REMOTE;
        choose(REMOTE_ROW, SHARE);
        assertEquals(text, sent());
        // Clicking the row plays the track, which the options menu's share action then shares.
        row(REMOTE_ROW).performClick();
        host.settle();
        shadowOf(screen).getOptionsMenu().findItem(R.id.share).getActionView().performClick();
        assertEquals(text, sent());
    }

    private String sent() {
        final Intent intent = shadowOf(current).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSetsTheDefaultTone() throws Exception {
        mountStorage();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The asset's bytes are what the new default tone must read back as.
        final byte[] bell = read(host.app.getAssets().open(BELL_FILE));
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g sets tone type types[g - 1]: 1 for ringtone, 2 for notification, 3 for alarm.
        for (int group = 1; group <= 3; group++) {
            choose(BELL, group);
            host.settle();
            final Uri tone = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            assertArrayEquals(bell, read(host.app.getContentResolver().openInputStream(tone)));
        }
    }

    private static byte[] read(final InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void withoutPermissionTheScreenAsksFirst() {
        mountStorage();
        final AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op refused, the screen must ask before setting a tone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(BELL, RINGTONE);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Agreeing opens the system's manage-write-settings screen for a result.
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The op is allowed before the result comes back. The screen then asks for storage
        // permission, and no tone is set while that is pending.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stands in for the user granting the request, after which the ringtone is set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamCannotBeSetAsATone() {
        mountStorage();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(LIVE_ROW, RINGTONE);
        host.settle();
        // A live stream is refused with a toast, and the ringtone stays unset.
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuPlaybackActionsPlayPauseRestartAndStop() {
        // Rows 1 and LIVE_ROW show the base six groups. The remote row adds 11, 12, 13 and 19 for
        // downloading. A playing row adds 16, 17 and 18.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), groups(menu(1)));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12, 13, 19), groups(menu(REMOTE_ROW)));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), groups(menu(LIVE_ROW)));
        choose(1, 14);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Evening Chime", host.audioService.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18), groups(menu(1)));
        // Playing for 800 ms first makes the restart visible as a position back under 100.
        host.idleFor(800);
        choose(1, 18);
        host.settle();
        assertTrue(host.audioService.getPosition() < 100);
        choose(1, 16);
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        choose(1, 17);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
    }

    @Test
    public void contextMenuDownloadActionsDownloadDeleteCancelAndDownloadToPlay() {
        host.serve("/remote.mp3", 200, "audio/mpeg", "ID3 remote audio");
        choose(REMOTE_ROW, 12);
        // Group 12 caches the file without starting playback.
        assertTrue(host.waitFor(() -> host.cacheService.hasCachedFile(REMOTE)));
        assertFalse(host.audioService.isPlaying());
        choose(REMOTE_ROW, 19);
        assertTrue(host.waitFor(() -> !host.cacheService.hasCachedFile(REMOTE)));
        choose(REMOTE_ROW, 11);
        // Group 11 downloads and also plays the track.
        assertTrue(host.waitFor(() -> host.audioService.isPlaying() && host.cacheService.hasCachedFile(REMOTE)));
        assertEquals("Remote Track", host.audioService.getCurrentItem().title);
        choose(REMOTE_ROW, 19);
        assertTrue(host.waitFor(() -> !host.cacheService.hasCachedFile(REMOTE)));
        choose(REMOTE_ROW, 12);
        // Download and cancel are chosen without settling, so both intents are still queued. The
        // loop drains them undelivered and only checks that a cancel was sent.
        choose(REMOTE_ROW, 13);
        Intent intent;
        boolean cancel = false;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            cancel |= "com.ixlerel.dev2092.app92505.FileDownloader.action.CANCEL".equals(intent.getAction());
        }
        assertTrue(cancel);
    }

    @Test
    public void theOtherScreenGivesTrackInfoSharesAndSetsAnAlarmFromItsMenu() throws Exception {
        mountStorage();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        current = host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class).get();
        // The second screen's first row already offers pause, stop and restart when the screen
        // opens.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18), groups(menu(0)));
        tags(asset(TONE_FILE), "Tone Maker", "Tones", "2020");
        choose(0, INFO);
        assertArrayEquals(new String[]{"First Tone", "Tone Maker", "Tones", "2020", "", "The first spoken tone"},
                trackInfo());
        // Dismissing the info dialog makes the next context menu the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        choose(0, SHARE);
        assertEquals("Listening to First Tone", sent());
        // Group 3 sets the first track of the second screen as the alarm tone.
        choose(0, 3);
        host.settle();
        assertArrayEquals(read(host.app.getAssets().open(TONE_FILE)), read(host.app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM))));
    }
}
