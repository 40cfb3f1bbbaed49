/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle, repeat and per-track cache and tone actions to a bound
 * AudioService and AudioCacheService, either by direct calls or by start-service intents. onStart
 * binds both services and registers four local broadcast receivers, and onStop undoes each of
 * them, so every binding and listener lives only between those two callbacks. A separate playlist
 * manager service loads, expands and saves the playlist and answers by broadcast. Its result is
 * read back through its static current playlist and handed to the audio service when both hold the
 * same list. A background task keeps the cache service's per-track states in line with the
 * playlist and player, and the track info dialogs keep their fetched fields in the saved instance
 * state across recreation.
 */
package com.ixlerel.dev2092.app92505;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for the controller buttons and as the adapter's click
 * and long-click listener, so taps on rows and on buttons all arrive at this one object and act on
 * its shared playlist and service fields.
 */
public class Audioplayer_1578415109_048adf41f8_f9d26ca59f extends AndromoActivity
    implements View.OnClickListener, TrackAdapter.TrackClickListener,
        TrackAdapter.TrackLongClickListener {
    /**
     * A value of -1 means not yet resolved. onCreate looks it up once through AppTitles, and the
     * share paths use it for their fallback text when a track gives no text of its own.
     */
    int appTitleRes = -1;

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * under StatusText, and it is compared with the no_track string to decide whether a title from
     * the service should replace it.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is set to null again in onDestroy, so every
     * use first checks it for null. Disconnection clears only serviceBound, not this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService and set again on connection. onStop unbinds only
     * when it is true, so a failed bind is simply tried again on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting a new one. onStop also cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. onSaveInstanceState
     * reads its scroll view to save how far the user scrolled.
     */
    private View trackInfoView;

    /**
     * Fields backing the track info dialog. They are copied into the saved state and read back in
     * onCreate, so dialog 2 can be filled again after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose metadata is being fetched. It is non-null from the context menu's info action
     * until showTrackInfo or a cancel clears it, and it is saved under GettingTrackInfo so
     * onCreate knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The fetch task that is running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it and set it to null.
     */
    MetadataTask metadataTask;

    private int toolbarColor;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Together with the next field, records a tone request that is waiting on a permission: 1
     * ringtone, 2 notification, 3 alarm, plus the track index. The value -1 means nothing is
     * pending, and every outcome path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once on first use and then reused, so a new message replaces the text of the toast
     * already showing instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting values only. applyTheme overwrites both colours in onCreate and again when the
     * toolbar swatch arrives, and the shuffle and repeat indicators are tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true while the audio connection is live. serviceBinding is true from the
     * moment a bind is requested, and together they stop onStart from binding twice before the
     * first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The screen's playlist. It may be swapped for the service's own instance when both are the
     * same list, so that the index and playback state are shared by both.
     */
    private Playlist playlist;
    private AudioCacheInterface audioCache;
    boolean showingTrackInfo; // Whether the track info dialog is showing
    volatile String lastBadHtml; // Uri of the last bad shoutcast info page

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when Playlist.isSaved reports a saved playlist for these resource arrays. It routes
     * loading through the playlist manager, keeps the refresh action, and makes onStop save the
     * playlist and onRestart reload it.
     */
    private boolean playlistIsExpandable;

    /**
     * When set, track 0 is played once both the playlist and the service are ready.
     * onServiceConnected and refreshList clear it after acting on it, and onCreate starts it as
     * false.
     */
    private boolean refreshPending;
    /**
     * Set to true when the activity hands over a non-configuration instance for a configuration
     * change, and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * The refresh menu item, set only while needRefreshAction keeps that item in the menu. It is
     * null before the menu is created, which is why startProgress can defer the animation.
     */
    private MenuItem refreshItem;
    /**
     * startProgress remembers that a refresh animation was asked for before the menu existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. Both are saved
     * in the instance state.
     */
    private boolean startProgress;
    private boolean needRefreshAction;

    /**
     * Switches for the context menu and share entries. onTrackContextMenu adds entries and
     * onContextItemSelected acts on them only when the matching switch is on.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    // Tracks list
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Flipped on every blink tick to decide whether the current time view is shown or hidden next.
     */
    private boolean blinkOn = false;
    /**
     * Created on the activity's thread. Dialog and track info work is posted here so that it runs
     * back on that thread after background callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Taken from the AutoPlayTrack intent extra, where -1 means no request. It is played once, by
     * whichever of onServiceConnected or refreshList finds both playlist and service ready first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. Its get() result is null-checked
            // in the steps below, while serviceBound is set to true regardless.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh the seek bar, times, title and buttons first, now that the service is known.
            updateTrackUi();

            // If the service is already paused on this same playlist, restart the blink so that
            // the paused state shows after reconnecting, for example after rotation or a return
            // from another screen.
            if (audioService != null && isPlaylistPlaying()) {
                final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Work out which playlist is used. An empty or missing service playlist receives ours,
            // with no autoplay. A service already holding the same list keeps its instance, and we
            // adopt it and give it to the adapter so the list rows and the player share index and
            // state. A different list in the service is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Update our playlist with service playlist
                    // but only if same playlist was loaded.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit autoplay request wins over a pending refresh. Both are cleared here,
                // so a later refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // The indicators are drawn last because getShuffleMode and getRepeatMode can fall back
            // to the playlist or the service that were settled just above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference, so the null checks
            // elsewhere do not detect the disconnect.
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so the blink does nothing
            // until a time has been shown at least once.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A static entry point that forwards to the private instance method, so code holding only an
     * activity reference can show the track info dialog with fetched stats. The stats may be
     * ResolvedTrack.empty() when none were fetched.
     */
    static void showTrackInfo(Audioplayer_1578415109_048adf41f8_f9d26ca59f activity, AudioItem item, ResolvedTrack stats) {
        activity.showTrackInfo(item, stats);
    }

    /**
     * Static helper that ends a pending track info request by dropping the item, so
     * onSaveInstanceState stops saving it.
     */
    static void clearPendingItem(Audioplayer_1578415109_048adf41f8_f9d26ca59f activity) {
        activity.pendingItem = null;
    }

    /**
     * Static helper that resets the saved scroll offset, so the next track info dialog opens at
     * the top.
     */
    static void resetTrackInfoScroll(Audioplayer_1578415109_048adf41f8_f9d26ca59f activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Static helper that forgets the running fetch task, so the progress dialog's cancel listener
     * no longer finds a task to cancel.
     */
    static void clearMetadataTask(Audioplayer_1578415109_048adf41f8_f9d26ca59f activity) {
        activity.metadataTask = null;
    }

    /**
     * Cancels any sync still running before starting a fresh one, so several cache broadcasts in a
     * row leave only the latest pass. cancel(true) may interrupt the worker, and the task's loops
     * check isCancelled between items.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both service references straight from this activity
        // while on its worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If audio is not being played by service and we are not binding already
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives skips binding. playTrack also checks serviceBound before it binds.
            serviceBinding = true;

            Intent intent = new Intent("com.ixlerel.dev2092.app92505.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. Playlist handover and
            // autoplay wait for audioConnection's onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create audio service receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app92505.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app92505.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app92505.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app92505.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Create set ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app92505.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Bind the audio cache service
        if (!cacheBound) {
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again. cacheConnection then merges the cache files and starts a
            // sync.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create audio cache service receiver
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // On a first start audioService is still null here, so this shows the no-track state until
        // the connection callback refreshes the UI.
        updateTrackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so refreshList can scroll back to
        // it after a reload or recreation.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist on stop, but skip it while the manager reports a save or
        // expansion in progress, so two requests are not sent to the manager at the same time.
        if (playlistIsExpandable) {
            if (!Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Stop the sync before the cache service is unbound below, because the task reads
        // audioCacheService and the playlist from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again from scratch.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Stop the paused blink and leave the time view visible, so it is not stuck hidden when
        // the screen comes back.
        resetBlink();

        // Don't keep any views
        titleView = null;
        seekBar = null;

        // Clears the refresh action view and the deferred flag, so a menu created later does not
        // start a stale animation.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
        // -1 means no swatch colour was found, so the controller background is left as it is. The
        // text colour is still passed on, and applyTheme treats -1 as "take the colour from the
        // theme".
        if (toolbarColor != -1) {

            this.toolbarColor = toolbarColor;

            final LinearLayout musicControllerView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControllerView != null) {
                musicControllerView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1578415109_048adf41f8_f9d26ca59f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void startRefreshAnimation() {
        // Without a refresh item yet, remember to start once the menu is ready
        boolean startLater = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startLater = false;
        }
        // startProgress ends up true only when the animation had to be deferred.
        // onCreateOptionsMenu starts it once refreshItem exists, and the flag is also saved across
        // recreation.
        startProgress = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgress = false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The threshold is passed
     * as the maximum age in milliseconds: onCreate sends 0 while track info is showing or pending
     * and a day otherwise, and onRestart sends a day. The reply is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(final long lastUpdateThreshold) {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", "Audioplayer_1578415109_048adf41f8_f9d26ca59f_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", lastUpdateThreshold);
        startService(intent);
    }

    /**
     * Builds a playlist template with the current shuffle and repeat modes and stores it as the
     * manager's current playlist before sending the EXPAND request. The request names the four
     * track resource arrays and asks for a save afterwards. The expanded list comes back through
     * PLAYLIST_EXPANDED and getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1578415109_048adf41f8_f9d26ca59f/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses the same name, source and class-name id as the resource-built playlist in onCreate.
        expander.id = getClass().getName();

        Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_files);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_titles);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_descriptions);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_types);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578415109_048adf41f8_f9d26ca59f_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is stopped again by the PLAYLIST_EXPANDED broadcast, or by an ERROR
        // broadcast whose status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Before onCreate has found the RecyclerView there is nothing to fill.
        if (trackList == null) return;

        // The first call creates the adapter, with this activity as both listeners. Later calls
        // only swap the playlist into the existing adapter, so its rows update in place.
        final RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            final TrackAdapter trackAdapter = new TrackAdapter(this,
                    this, // TrackClickListener
                    this, // TrackLongClickListener
                    playlist,
                    R.layout.audio_list_row_audioplayer_1578415109_048adf41f8_f9d26ca59f
            );
            trackList.setAdapter(trackAdapter);
        } else {

            final TrackAdapter trackAdapter = (TrackAdapter)adapter;
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        // Scroll back to the row saved by saveListPosition, or row 0 when nothing was saved.
        restoreListPosition();

        // Autoplay starts only when the service is stopped, or is paused on some other playlist.
        // For example, with autoPlayTrack 2 and the service paused on a different list, track 2
        // plays. If the service is paused on this same list, nothing plays, but the request is
        // still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh this returns before the clear below, leaving nothing
                // else to do.
                if (!refreshPending) return;
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app92505.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An absent key gives OFF. valueOf throws IllegalArgumentException if the stored text is not
     * the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The fallback order is the stored value, then the playlist's mode, then the service's mode,
     * then OFF. The later steps apply only when the stored lookup returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the PLAYLIST_MODE key, with SEQUENTIAL when it is absent. valueOf throws if the stored
     * name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same fallback order as getRepeatMode: stored value, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Activity-private preferences, written by saveListPosition. The index defaults to 0.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which happens for example with an empty list or a row taller than the
            // screen, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state and current index are saved alongside the scroll position
                    // whenever a playlist exists. commit writes them synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Despite its name, this only checks that the service holds the same playlist as this
        // screen. It says nothing about whether audio is actually playing, so a paused or stopped
        // service on this list also returns true.
        if (audioService == null || playlist == null) return false;

        final Playlist audioServicePlaylist = audioService.getPlaylist();
        return (playlist.isSameAs(audioServicePlaylist));
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system tones needs the write-settings grant. Older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
        // that there is none.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private boolean cachedFileExists(final String path) {
        // Needs a bound cache service and a non-empty path. The path is mapped through
        // getCachedPath before checking the file, so both an unbound service and an empty path
        // give false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id carries the track index and the group id picks the action, matching how
        // onTrackContextMenu builds its entries. An index of -1 goes straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {

                // Tone groups 1 to 3 first check for the write-settings grant. Without it the user
                // is sent to the settings screen, and onActivityResult then resumes the same
                // request.
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(1, index);
                        } else {
                            requestWriteSettingsWithPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(2, index);
                        } else {
                            requestWriteSettingsWithPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(3, index);
                        } else {
                            requestWriteSettingsWithPermission(3, index);
                        }
                    }
                    break;

                // The item is kept in pendingItem before showDialog(3), because onPrepareDialog
                // reads it to choose and start the matching metadata fetch.
                case 6:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    if (showShare) {
                        // errMsgId stays 0 on success. Otherwise it names the error to show as a
                        // toast instead of sharing.
                        int errMsgId = 0;

                        // Get the current track item
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String line = getNowPlayingText(audioItem);
                                if (line.length() == 0) {
                                    line = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleRes));
                                }

                                // Share the track
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType ("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, line);

                            } else {
                                errMsgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errMsgId = R.string.error_no_playlist;
                        }

                        if (errMsgId == 0) {
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service plays this same playlist and the playlist
                // sits at the chosen row. startIndex and autoplay are reset first, matching every
                // other play path.
                case 16:
                    if (audioService != null && playlist != null) {
                        final Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)
                                && playlist.isAtPosition(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)
                                && playlist.isAtPosition(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a track's saved progress. If the track is current, playback also seeks to
                // 0. Otherwise only the cache service's stored progress is cleared, and that needs
                // the cache binding. The list is redrawn only when something was actually reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        final Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)
                                && playlist.isAtPosition(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else {
                            // Not playing the current track
                            // Record a priority change
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                progressReset = true;
                            }
                        }

                        if (progressReset) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // When bound, the cached copy is deleted with a direct call. Otherwise a DELETE
                // intent is sent through the application context, so the request is still made
                // without a binding.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);

                            } else {
                                intent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service. With no binding this action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 11:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only non-live streams can be downloaded, so live streams and local
                            // items skip this action.
                            if (audioItem.isStream() && !audioItem.streamInfo.isLive()) {
                                // Download, then play. A PLAY intent carrying the track index,
                                // player type, playlist id, manager prefix and title is wrapped in
                                // a PendingIntent for the cache service to fire once the download
                                // finishes. A second PendingIntent that reloads the saved playlist
                                // is attached, and each PendingIntent gets its own request code
                                // from RequestCodes.next().
                                final int requestCode = RequestCodes.next();

                                // Autoplay when download completes
                                final Playlist currentPlaylist = playlist;
                                final String trackTitle = audioItem.title;

                                intent = new Intent("com.ixlerel.dev2092.app92505.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", index);
                                intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.TITLE", trackTitle);
                                }

                                // Create pending intent that starts a playlist manager service to load the current playlist.
                                Intent playlistIntent = Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.createLoadIntent(this, "Audioplayer_1578415109_048adf41f8_f9d26ca59f_playlist.json");
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                                intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                                // Create pending intent that starts the player
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                // A null PendingIntent means nothing can be queued, so a toast
                                // replaces the download.
                                if (pendingIntent != null) {

                                    // Queue the download with the service
                                    if (audioCacheService != null) {
                                        // When bound, the play PendingIntent goes straight to the
                                        // cache service. Otherwise the same request is sent as a
                                        // DOWNLOAD intent with the AUTOPLAY and AUTOPLAY_INTENT
                                        // extras.
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent cacheIntent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A plain download with AUTOPLAY false, again only for non-live
                            // streams, by direct call or by intent depending on the cache binding.
                            if (audioItem.isStream() && !audioItem.streamInfo.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Any group listed above counts as handled, even when an inner check skipped the
            // action. Unknown groups fall to the base class.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a fetch runs. Its presence tells onCreate to reload
        // the playlist with no age limit.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key text must stay exactly as onCreate reads it back, or the value is lost on
        // recreation.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog, so onPrepareDialog can restore the
        // same position after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgress);

        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Discard any background tasks

        if (metadataTask != null) {
            // Cancelling the fetch stops it from delivering into this instance once it is being
            // destroyed.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Created first, because onStart registers every receiver with this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578415109_048adf41f8_f9d26ca59f_activity_title);

        // Swaps the stub for the music controls layout. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility often. The other buttons are only looked up to attach this listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Tracks
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // The layout manager is kept in a field so the list position can be saved and restored.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppTitles.getTitleRes(this);
        }

        // True when a track info fetch was running at save time, so the playlist is reloaded
        // without an age limit.
        boolean needCachedPlaylist = false;

        if (state != null) {
            // Track info
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            needCachedPlaylist = (pendingItem != null);

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");

            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Put the saved title back right away, before the service reconnects and updateTrackUi
            // may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");

        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        final boolean trackInfoIsVisible = (showingTrackInfo || needCachedPlaylist);

        // Cleared on every create, so only an explicit request later can trigger the track 0
        // start.
        refreshPending = false;

        // With the manager idle: a saved playlist is loaded through the manager and arrives by
        // broadcast, otherwise a playlist is built from the resource arrays and shown at once.
        // With the manager busy, its running job will broadcast the result, so only the flags are
        // worked out again, and only on a fresh start.
        if (!Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isSaved(this,
                    R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_types,
                    R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Reload without age limit while track info is being shown or obtained.
                if (trackInfoIsVisible || needCachedPlaylist) {
                    loadPlaylist(0);

                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }

            } else {

                // The resource-built list gets the same name and class-name id as the template in
                // expandPlaylist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1578415109_048adf41f8_f9d26ca59f/playlist_2";
                final Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(
                        this,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_files,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_titles,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_descriptions,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // Restored values win after recreation. Only a fresh start works out the expandable
            // flag again.
            if (state == null) {
                playlistIsExpandable = Playlist.isSaved(this,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_types,
                        R.array.Audioplayer_1578415109_048adf41f8_f9d26ca59f_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // If currently expanding then show progress now.
            if (Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        final WindowManager wmgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is recorded.
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colours from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // This is called when a controller button is pressed.
    @Override
    public void onClick(View button) {
        if (button == null) return;

        final int id = button.getId();

        // Hands this playlist to the service and plays its current index, or 0 when there is no
        // playlist. Unlike playTrack, autoplay is not touched here.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // If the service plays this list, it changes tracks and reports back by broadcast.
            // Otherwise only the screen's own playlist moves and the rows are redrawn. Without a
            // playlist a toast is shown.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Mirrors prev: the service advances when it plays this list, otherwise the playlist
            // advances with MANUAL and the rows are redrawn.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and any other mode. A non-sequential mode becomes
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast at
            // each step.
            switch (repeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Looks the view up lazily, so this works both before and after the controls are inflated.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetBlink() {
        // Only acts once the time view is known. It stops the blink and leaves the time visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // OK and cancel share one listener that tells them apart by `which`. The cancel listener
        // covers back presses and taps outside the dialog, which click listeners do not see.
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestToneWithPermission(final int actionType, final int trackIndex) {
        // The pending action is stored first so the permission result, which arrives later, knows
        // which tone and track to set.
        permissionRequestCode = actionType;
        permissionTrackIndex = trackIndex;
        final String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, writeExternalStorage);
        // If storage writing is already granted, the tone is set at once. If not, the user sees a
        // rationale dialog when the system advises it, or the permission is requested directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {
                //
                // Show dialog explaining why we need permission
                //
                final String rationale = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action type is used as the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 to the tone types.
                                ActivityCompat.requestPermissions(Audioplayer_1578415109_048adf41f8_f9d26ca59f.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, onClickListener, onCancelListener);

            } else {
                //
                // No explanation needed, we can request the permission.
                //
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
            }

        } else {

            // Map the action type to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (actionType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action has run, so the pending state is cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsWithPermission(final int actionType, final int trackIndex) {
        permissionRequestCode = actionType;
        permissionTrackIndex = trackIndex;

        // Opens the system write-settings screen for this package with request code 50.
        // onActivityResult checks the grant and goes on with the stored action.
        final String rationale = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app92505"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array, as when the request is interrupted, counts as denied.
                final boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                final boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                final boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, whether granted or denied, so a stale track index is never
        // reused.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The grant is checked again instead of trusting the result code. When it is
                // granted, the stored tone request resumes, and it may still ask for storage
                // permission next.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestToneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio connection. Unlike there, the service reference is
            // used without a null check.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // Merge the shared cache file into the service, then point the service at this
            // screen's own cache file, then run a sync against the playlist.
            audioCacheService.mergeCache("audio_cache.dat");

            audioCacheService.setCurrentFile("Audioplayer_1578415109_048adf41f8_f9d26ca59f_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection resets only these two fields. audioCacheService keeps its reference.
            audioCache = null;
        }
    };

    private void updateTrackUi() {
        // The seek bar is looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // When the service plays this list, enable seeking and show its duration, position and
            // title. Otherwise everything is reset to the no-track state and the rows are redrawn.
            if (audioService != null && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces ours only when we have none yet, or show the
                    // no-track text, so that a newer broadcast title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    final int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known yet, and 0:00 is shown. Otherwise the
                    // position is formatted by TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress ticks. progressRunnable posts itself
                        // again for as long as the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the user's drags seek. Programmatic setProgress calls from the
                        // ticks and broadcasts pass fromUser false, so they never seek the player.
                        if (fromUser) if (audioService != null) {

                            // If this service is playing our playlist.
                            if (isPlaylistPlaying()) {
                                // Let's change playback position.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // Refresh UI
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = activeColor;
            // SEQUENTIAL gets the inactive colour. SHUFFLE keeps the current drawable with the
            // active colour. Any other value is drawn inactive and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        // Update our list
        if (playlist != null) {
            // The local list is shuffled when shuffle is turned on. Turning it off only changes
            // the mode flag.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service if not the same
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled separately only when we have no playlist or its order
        // differs from ours. When the service holds our own instance, the shuffle above has
        // already reordered it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(shuffleMode);

        // Update shared preferences
        final SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, so getShuffleMode returns it on later visits.
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // The options menu passes null for the text, so only taps on the controller show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            int color = activeColor;

            // OFF shows the plain icon in the inactive colour, and ONE_TRACK shows the repeat-one
            // icon. Unknown values return early in the inactive colour.
            switch (repeatMode) {

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // Update service if running
        if (audioService != null) {
            // The service is updated first so the current track follows the new mode right away.
            // Then the local list, the indicator and the REPEAT_MODE preference follow.
            audioService.setRepeatMode(repeatMode);
        }

        // Update our list
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIndicator(repeatMode);

        // Update shared preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(final boolean active) {
        // Pause is shown only when the caller reports activity and the service holds this list.
        // Otherwise play is shown, so exactly one of the two is visible when both views exist.
        final boolean isPlaying = (active && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        // Looks the view up lazily. Once it is set, the blink controller can also work on it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(final String title) {
        // The text is recorded before the view lookup, so it is still saved when the controls are
        // missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick chain ends when the service is gone, when the seek bar was dropped in
            // onStop, or when playback stops, because none of those cases post the next tick.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // A position of -1 is passed to the seek bar as it is, and the time shows
                    // 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private String getToneLabel(int ringtoneType) {
        int toneLabelId;
        // Only the three RingtoneManager types used here have labels. Any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                toneLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                toneLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                toneLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(toneLabelId);
    }

    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Checks in order: external storage, playlist, valid index, not a live stream, and phone
        // service when the target is the ringtone. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValid(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // TrackClickListener

    @Override
    public void onTrackClick(final int trackIndex) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The playlist moves first, so the adapter and the service both see the chosen index.
            playlist.setCurrentIndex(trackIndex);
        }

        final TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
        // If the adapter has no item at this index, nothing more happens, although the playlist
        // index has already changed.
        final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem == null) return;

        // Setup shared playlist and play the track
        if (audioService != null) {
            // Give the service this playlist and request the track by index. The same intent is
            // reused to bind when the connection is not live yet, and onServiceConnected then
            // refreshes the UI.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view forces setTrackTitle to look it up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);

            } else {
                updateTrackUi();
            }
        }
    }

    // TrackLongClickListener

    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            // Invalid indexes get no menu entries at all. The track info entry is added only when
            // the item exists.
            if (!playlist.isValid(trackIndex)) return;

            final AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setRingtone.
            if (showRingtone && hasPhoneService()) {
                menu.add(1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry that matches the current mode each time the menu is shown, so it
        // tracks changes made with the controller buttons.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Update repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                MenuItem subItem;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the toolbar with an icon or removed from the menu.
        if (showShareAction) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A deferred animation starts here
        // once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The service's title is used when it has a track, with the item's uri added when
                // the item is valid. Otherwise the playlist's current item is used. Empty text
                // falls back to the app title.
                String line = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        line = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isValid()) {
                        if (line.length() > 0) line += " ";
                        line += audioItem.uri;
                    }

                } else if (playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track.
                    if (trackIndex != -1) {
                        line = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (line.length() == 0) {
                    line = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleRes));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, line);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat changes need a loaded playlist. Without one they are left to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The position is saved first, so the expanded list can scroll back to the same
                // row.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Repeats the last finished manager step: an EXPANDED status expands again, and a SAVED
        // status loads with a one-day age limit. Any other status does nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylistState() {
        // The manager reads the list from its static current playlist, so it is set before the
        // SAVE intent names the target file.
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", "Audioplayer_1578415109_048adf41f8_f9d26ca59f_playlist.json");
        Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancel also removes the dialog, so the next showDialog(3) creates a fresh one.
                // It acts only while a fetch task exists.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // Live streams fetch stream stats. Other items fetch asset metadata, or remote
                // metadata from the uri. Without a pending item a handler callback is posted
                // instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.streamInfo.isLive()) {

                        // Fetch stream stats unless this uri last gave a bad page,
                        // in which case show the track info without stats.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            final StreamStatsTask statsTask = new StreamStatsTask(
                                    new Audioplayer1578415109048adf41f8F9d26ca59fClosure16(this, item));
                            metadataTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                            break;
                        }

                        showTrackInfo(item, ResolvedTrack.empty());

                    } else {
                        pendingItem = item;

                        final Audioplayer1578415109048adf41f8F9d26ca59fClosure17 listener =
                                new Audioplayer1578415109048adf41f8F9d26ca59fClosure17(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            metadataTask = assetMetadataTask;
                            AssetFileDescriptor afd = null;

                            try {

                                String trackUri = item.uri;
                                // Assets sit under the playlist folder when it is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    trackUri = playlist.folder + "/" + trackUri;
                                }

                                afd = getAssets().openFd(trackUri);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audioplayer1578415109048adf41f8F9d26ca59fClosure18(this, item));
                                }
                            }

                        } else {
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        break;
                    }
                } else if (handler != null) {
                    handler.post(new Audioplayer1578415109048adf41f8F9d26ca59fClosure19(this));
                }
                break;

            case 2:
                // Each section, whether artist, album, year, stream stats or description, is shown
                // only when its text is non-empty. Its heading and divider line are shown or
                // hidden with it.
                if (showingTrackInfo && trackInfoView != null) {

                    final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                                trackInfoTitle == null || trackInfoTitle.length() == 0
                                        ? getString(R.string.track_has_no_title) : trackInfoTitle
                        );
                    }

                    View field;
                    View line;
                    TextView text;

                    field = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    field = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    field = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    field = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    field = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // because an earlier scrollTo could be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    private boolean isDifferentFromLastBad(final String uri) {
        // A null uri never counts as different, so live items without a uri skip the stats fetch.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Known details follow the title in parentheses. Title "Song" with artist "A" and
                // album "B" gives "Song (A, B)". A valid item adds a space and its uri, and an
                // item without a title uses the uri alone.
                final boolean hasArtist = item.artist != null && item.artist.length() > 0;
                final boolean hasAlbum = item.album != null && item.album.length() > 0;
                final boolean hasYear = item.year != null && item.year.length() > 0;

                // Title followed by the known details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    final StringBuilder details = new StringBuilder();
                    if (hasArtist) {
                        details.append(item.artist);
                    }
                    if (hasAlbum) {
                        if (details.length() > 0) details.append(", ");
                        details.append(item.album);
                    }
                    if (hasYear) {
                        if (details.length() > 0) details.append(", ");
                        details.append(item.year);
                    }
                    title = title + " (" + details + ")";
                }

                text = item.isValid() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The text is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    private void showTrackInfo(final AudioItem item, final ResolvedTrack stats) {

        // The request is finished, so the task and pending item are cleared before the dialog work
        // is posted.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog, fill the info fields from the item and any stats,
                    // and open dialog 2.
                    removeDialog(3);

                    String stats_text = "";
                    // Identity comparison with the shared empty instance, so an empty result
                    // passed in by ResolvedTrack.empty() means no stats.
                    if (stats != null && stats != ResolvedTrack.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        if (stats.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value shows the online status. The listener counts and
                        // bitrate follow, one per line.
                        stats_text += getString( stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSep;

                        stats_text += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep;
                        stats_text += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep;
                        stats_text += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep;
                        stats_text += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = stats_text;
                    // Artist, album and year are cleared, so details from an earlier track are not
                    // shown again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void applyTheme(final int toolbarTextColor) {
        // -1 means no swatch colour, so the active colour comes from the toolbar theme's base
        // colour, when that theme attribute resolves.
        if (toolbarTextColor == -1) {
            final int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeAttrs.getThemeBaseColor(ThemeAttrs.resolveTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        // Inactive starts equal to active and becomes a tinted version of it when the toolbar
        // theme resolves.
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarThemeId), activeColor);
        }

        // Playback buttons, title and times use the active colour. The shuffle and repeat
        // indicators start with the inactive colour until their update methods tint them.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Returns a Boolean saying whether any cache state changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1578415109_048adf41f8_f9d26ca59f activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsRefresh = false;
            // The activity's playlist is read once, so a playlist swapped in while the task runs
            // does not change this pass.
            final Playlist list = activity.playlist;

            if (list != null && activity.audioCacheService != null) {
                // Check each item in cache against the current playlist
                // to update its state.
                final boolean cacheEnabled = CachePrefs.isEnabled();
                final boolean autoDownload = CachePrefs.autoDownload();

                // If we're playing a track
                if (activity.audioService != null) {
                    final boolean samePlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = list.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = list.getItem(i);
                        if (item == null) continue;

                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A stored entry loses its flag when caching is off or its file is
                            // gone.
                            if (cacheItem.stored) {
                                // Clear the stored flag if the downloaded file is gone
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needsRefresh = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A download without the stored flag gains it if the file exists,
                                // and is reset to NONE if not.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued non-live streams start downloading.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download the item automatically
                                if (item.isStream() && !item.streamInfo.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentTrack)) {
                                // Mark stopped if it was playing but isn't any longer
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The current track receives its live state, STREAMING, PLAYING or PAUSED.
                        // A service that is neither playing nor paused leaves the entry untouched.
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, cacheState);
                            needsRefresh = true;
                        }
                    }

                } else {
                    // Service is inactive
                    final int size = list.size();
                    // Without a service only the stored and downloaded entries are checked.
                    // Playing states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = list.getItem(i);
                        if (item == null) continue;

                        final String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.stored) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean refreshList = (Boolean)result;
            // Nothing is drawn when the task was cancelled, nothing changed, or the list is gone.
            if (!isCancelled() && refreshList && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's playlist.
            if (!isPlaylistPlaying()) return;

            if ("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);

                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the position.
                    // Playing refreshes the whole UI. Paused starts the blink. Stopped resets the
                    // position and clears a real title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Update play and pause buttons
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start the blink controller
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev2092.app92505.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev2092.app92505.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ixlerel.dev2092.app92505.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a real title is
                // replaced by an empty one instead.
                String text = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while stopped
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.ixlerel.dev2092.app92505.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.ixlerel.dev2092.app92505.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast starts a fresh sync pass, which cancels the one running.
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in
            // onStart.
            final String action = intent.getAction();

            if (!"com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app92505.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares the service
                // with the list shown before the load.
                final boolean playerActive = (
                        audioService != null
                                && (
                                audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist)
                        ));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Adopt the loaded list with the saved modes, line it up with the service's
                // position, redraw, and save it. Then hand it to an active player and refresh the
                // UI and blink.
                final Playlist storedList = Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.getCurrentPlaylist();
                if (storedList != null) {
                    playlist = storedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setStartPosition();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistState();

                    if (playerActive) {
                        // Try to restart at current position
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateTrackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {

                            // Start the blink controller
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving or the UI and blink refresh, and it ends
                // the refresh animation.
                final boolean playerActive = (
                        audioService != null
                                && (
                                audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist)
                        ));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist storedList = Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.getCurrentPlaylist();
                if (storedList != null) {
                    playlist = storedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setStartPosition();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerActive) {
                        // Try to restart at current position
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING needs action here: it stops the animation that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        private void setStartPosition() {
            // If the service holds a different list, this returns without handing ours over. When
            // an equal list exists, only the playback state is copied.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {

                    Playlist.prepare();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        // The service's own index is trusted only if its item matches the
                        // service's current item. Otherwise the current item is searched for in
                        // our list, first as an item and then by uri. For example, if the item is
                        // found at 5 and 5 is valid, our index becomes 5.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOf(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (playlist.isValid(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    playlist.playbackState = audioService.getPlaybackState();
                }

                // Reached when the service had no playlist or holds the same list. Either way the
                // service takes our instance, starting from index 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

}
