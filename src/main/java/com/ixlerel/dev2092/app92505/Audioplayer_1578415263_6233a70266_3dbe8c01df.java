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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audioplayer_1578415263_6233a70266_3dbe8c01df extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackLongClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the theme key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then painted on the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Several places compare it with the no_track string to decide whether the
     * title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Filled from the LocalBinder in onServiceConnected and set back to null only in onDestroy;
     * code paths below check it for null before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its onServiceDisconnected or
     * the unbind in onStop; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is restored from saved state, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the content of the track info dialog. fillTrackInfo writes
     * them, onSaveInstanceState persists them, and onPrepareDialog hides any section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Set from the context menu before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared when the result arrives or the progress dialog
     * is cancelled, and saved as "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption and clear it.
     */
    MetadataTask infoTask;
    /**
     * URI compared by differsFromLastHtml: when a live stream's URI equals it, the stream
     * statistics request is skipped and empty info is shown at once. It is restored from and
     * written to instance state.
     */
    volatile String lastHtml;
    /**
     * Result of Playlist.isSaved for this screen's resource arrays. When true, the list goes
     * through the PlaylistManager (load on create, reload or expand on restart, save on stop) and
     * the refresh menu action is kept.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; onCreate clears it,
     * and refreshPlaylistView and onServiceConnected consume it only when no explicit
     * autoPlayTrack is set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, null until the options menu is created or when the refresh action is
     * removed; the spinner methods tolerate null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before refreshItem existed.
     * startRefreshSpinner sets it and clears it once the action view is applied,
     * onCreateOptionsMenu replays it, and it is saved so a rotation during expansion keeps the
     * spinner.
     */
    private boolean startProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true once the playlist is known to be
     * loadable through the PlaylistManager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected it may be the very instance held by the
     * service, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    private AudioCacheInterface audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate looks the title resource up once and the share actions
     * use it when no track text is available.
     */
    int appTitleRes = -1;
    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 for
     * none. Together with pendingTrackIndex it survives the rationale dialog, the write-settings
     * screen and the permission request, and every exit path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors before the controls are tinted; activeColor is
     * used for buttons and text, inactiveColor for shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once connected; serviceBinding marks a bind call in flight so onStart
     * does not bind a second time before the connection callback arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; each is true here and no shown
     * code changes it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the paused-time blink: each blink step shows the time when it is true, hides it
     * when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread; used to
     * move track info results onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed once by
     * refreshPlaylistView or onServiceConnected, whichever gets both a list and a service first,
     * and reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect, takes the AudioService from the LocalBinder, refreshes the controls, then
        // reconciles playlists: a non-empty service list that isSameAs ours replaces our instance
        // so both share one object, and an empty service gets our list. A service already holding
        // a different, non-empty list is left alone and keeps playing it. A pending autoplay is
        // then started, an explicit track index taking precedence over the play-from-start
        // request.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.serviceBound = true;
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlaybackUi();
            // A service already paused on our list starts the blinking time display right away, as
            // the Paused broadcast would have done.
            if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.isPlayingOurPlaylist() && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startTimeBlink();
            }
            if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist != null && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null) {
                Playlist sp = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist.isSameAs(sp)) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist = sp;
                        // Resetting startIndex and turning autoplay off accompanies every
                        // hand-over of a list to the service in this activity.
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.startIndex = 0;
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter) Audioplayer_1578415263_6233a70266_3dbe8c01df.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.setPlaylist(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.startIndex = 0;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.setAutoPlay(false);
                }
                if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayTrack >= 0) {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playTrackAt(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayTrack);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayTrack = -1;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayPending = false;
                } else if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayPending) {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playTrackAt(0);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.autoPlayPending = false;
                }
            }
            // Runs last because the shuffle and repeat fallbacks may read the now-bound service.
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, merges "audio_cache.dat" into the cache service, points it at this screen's
        // own cache file and only then starts a sync, so the sync reads the merged state. The sync
        // cannot run earlier because CacheSyncTask does nothing while cacheService is null.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.cacheBound = true;
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.cacheService.mergeCache("audio_cache.dat");
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.cacheService.setCurrentFile("Audioplayer_1578415263_6233a70266_3dbe8c01df_cache.dat");
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCache is cleared together with the flag; cacheService keeps its last reference.
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.cacheBound = false;
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioCache = null;
        }
    };
    // Toggles the visibility of the current time view while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.currentTimeView != null) {
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.currentTimeView.setVisibility(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.blinkOn = !Audioplayer_1578415263_6233a70266_3dbe8c01df.this.blinkOn;
            }
        }
    });
    // Updates the seek bar once a second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null) {
                if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar != null) {
                    int position = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPosition();
                    if (position != -1) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar.setProgress(position);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar.setProgress(position);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setCurrentTimeText("0:00");
                    }
                    if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.isPlaying()) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar.postDelayed(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, any artist, album and year are appended in
     * brackets, in that order and comma-separated: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" and year "2001" without artist give "Song (B, 2001)"; year
     * only gives "Song (1999)". If the item isValid, a space and its URI follow. Without a title
     * the URI alone is used, and with neither the label is empty. The result is always wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String trackDesc = title + " (";
                    if (hasArtist) {
                        trackDesc = trackDesc + artist;
                        if (hasAlbum) {
                            trackDesc = trackDesc + ", " + album;
                        }
                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            trackDesc = trackDesc + year;
                        }
                    } else {
                        trackDesc = trackDesc + album;
                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    }
                    title = trackDesc + ")";
                }
                label = item.isValid() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * First step that needs external storage: records the action and track so the asynchronous
     * paths can finish them later. Without permission it shows the rationale dialog when Android
     * asks for one, or requests the permission directly with actionType as request code, which
     * onRequestPermissionsResult maps back to a sound type. With permission it maps 1 to ringtone,
     * 2 to notification and 3 to alarm and clears the pending state.
     */
    private void setSoundWithPermission(int actionType, int trackIndex) {
        this.permissionRequestCode = actionType;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons: positive requests the
                        // permission using the recorded action as request code, negative or any
                        // other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1578415263_6233a70266_3dbe8c01df.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode);
                                return;
                            default:
                                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            }
            // The request code carries the action type, so the result handler knows whether to set
            // a ringtone, notification or alarm sound.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
            return;
        }
        switch (actionType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager to load this screen's saved JSON playlist, passing the age limit
     * through unchanged; onCreate uses one day, or 0 while the track info dialog is showing or
     * pending, and onRestart uses one day. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.LOAD", null, this, Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", "Audioplayer_1578415263_6233a70266_3dbe8c01df_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task state at once, then posts the UI work to the main-thread handler: remove the
     * progress dialog, fill the info fields, reset the scroll, and set showingTrackInfo before
     * showDialog(2), because onPrepareDialog fills the info dialog only while that flag is true.
     */
    private void onTrackInfoReady(final AudioItem audioItem, final ResolvedTrack info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.removeDialog(3);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.fillTrackInfo(audioItem, info);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.trackInfoScrollY = 0;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.showingTrackInfo = true;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.showDialog(2);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info (not null and not the ResolvedTrack.empty() instance, compared by
     * reference) the title gets two line separators and the description appended, and the stream
     * text becomes five lines: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Otherwise the title alone is used and the stream text is empty. Artist, album and
     * year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, ResolvedTrack info) {
        String desc;
        if (info != null && info != ResolvedTrack.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = info.getDescription().length() > 0 ? audioItem.title + nl + nl + info.getDescription() : audioItem.title;
            desc = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            desc = "";
        }
        this.trackInfoShoutcast = desc;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the inactive color, SHUFFLE only recolors
     * the current drawable with the active color, and any other value falls back to the inactive
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list, shuffling it for SHUFFLE, and to the service's list. The
     * service list is shuffled only when its order differs from ours or we have none, so a list
     * shared with ours, already shuffled above, is not shuffled a second time. The mode is stored
     * under PLAYLIST_MODE with a synchronous commit, and a toast is shown only for a non-empty
     * message; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable in the
     * active color, ALL_TRACKS the repeat drawable in the active color; anything else falls back
     * to the inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on our list, updates the icon and stores the name
     * under REPEAT_MODE, which getRepeatMode reads back. A null message, as from the options menu,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Uses the same click listener for OK and Cancel, so that listener must tell the buttons apart
     * by their which value; dismissing by back or outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the caller reports activity and the service is playing
     * our list; exactly one of play and pause is visible afterwards. The buttons are looked up
     * lazily, so this also works after onCreate cached nothing.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showPause;
        if (active && isPlayingOurPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks for the
     * file at the path the cache service maps it to. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * A null URI counts as not different, so such a live item goes straight to empty info in
     * onPrepareDialog.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Used when the system setting write permission is missing. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there; any
     * other choice drops the pending request. The pending action and track are recorded before the
     * dialog is shown so they survive the trip to settings.
     */
    private void showWriteSettingsDialog(int actionType, int trackIndex) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app92505"));
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.permissionRequestCode = -1;
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingTrackIndex = -1;
            }
        };
        this.permissionRequestCode = actionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    static void showTrackInfo(Audioplayer_1578415263_6233a70266_3dbe8c01df activity, AudioItem item, ResolvedTrack info) {
        // These static helpers let code outside an instance, such as the result listeners created
        // in onPrepareDialog, reach the activity's private track info state.
        activity.onTrackInfoReady(item, info);
    }

    static void resetTrackInfoScroll(Audioplayer_1578415263_6233a70266_3dbe8c01df activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audioplayer_1578415263_6233a70266_3dbe8c01df activity) {
        activity.pendingItem = null;
    }

    static void clearMetadataTask(Audioplayer_1578415263_6233a70266_3dbe8c01df activity) {
        activity.infoTask = null;
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds a list that neither equals ours nor isSameAs the new one,
        // the method returns without handing anything over, so another screen's playback is left
        // untouched. For the same list, the service's current item is located in the new list: its
        // index is kept when the item there still matches, otherwise the item is searched by
        // object and then by URI. Example: the service list is at index 3, but that slot now holds
        // another track and the URI is found at 5, so the new list becomes current at 5. Only a
        // valid index is applied, and the service's playback state is copied before the hand-over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created on first use and reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means take the active color from the toolbar theme; if that theme attribute is missing,
     * activeColor keeps its previous value. The inactive color is a tint of the active one derived
     * from the same theme, or equal to it when there is no toolbar theme. Play, pause, previous,
     * next and both time labels get the active color, shuffle and repeat the inactive one.
     * onCreate calls this with -1 and onToolbarSwatchReady with the body text color.
     */
    private void applyThemeColors(int rgb) {
        if (rgb == -1) {
            int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                rgb = ThemeAttrs.getThemeBaseColor(ThemeAttrs.resolveTheme(this, toolbarThemeResId));
                this.activeColor = rgb;
            }
        } else {
            this.activeColor = rgb;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarThemeResId), this.activeColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, a track that
     * is not a live stream, and phone service when a ringtone is requested; each failure shows its
     * own toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back by broadcast. The type must be one of the three
     * RingtoneManager types, since getSoundTypeName throws for others.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValid(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setIntent.putExtra("com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves our list's current index first, even if the track cannot be played. Only when the
     * adapter has an item at the index and a service reference exists is the list handed to the
     * service and the play intent, carrying the index, sent with startService, so playback does
     * not depend on the binding. The cached title view is dropped so the next title update looks
     * it up again. If the binding was lost, it is renewed with the same intent and the UI refresh
     * happens in onServiceConnected; otherwise the controls update now.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ALARM, RINGTONE and NOTIFICATION to their display names for toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Stores the text before touching the view so it is kept and saved even while the title view
     * does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Registers a fresh playlist with this screen's name, automatic source, current shuffle and
     * repeat modes and the class name as id as the manager's current list, then asks the manager
     * to expand it from the four resource arrays and save the result to the JSON file. The refresh
     * spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING,
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1578415263_6233a70266_3dbe8c01df/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_files);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_titles);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_descriptions);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_types);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", "Audioplayer_1578415263_6233a70266_3dbe8c01df_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, with this activity as click and long-click listener, and
     * afterwards only swaps the list, then scrolls back to the saved position. An explicit
     * autoPlayTrack starts only when the service is stopped, or paused on a different list, so an
     * ongoing or paused session of our own list is not restarted; the request is cleared either
     * way. Example: launched with AutoPlayTrack 2 while the service is paused on this list,
     * nothing plays and the index is discarded.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1578415263_6233a70266_3dbe8c01df));
        } else {
            TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app92505.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref falls back to OFF whenever the preferences object exists, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference (defaulting to SEQUENTIAL), then our list,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant, so only names written by setRepeatMode may be stored under this key.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same rule as loadRepeatPref: the stored value must be the name of a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to the first row, and
     * scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     * When a list exists, its playback state name and current index are written in the same
     * commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and resets the current time text to "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False whenever the service or our list is missing; otherwise delegates to isSameAs against
     * the service's list. Most playback UI updates and every broadcast from the service are gated
     * on this.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no separate write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, startProgress stays true so onCreateOptionsMenu applies
     * the spinner later.
     */
    private void startRefreshSpinner() {
        this.startProgress = true;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
            this.startProgress = false;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu creation does not show
     * it again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgress = false;
    }

    /**
     * Central refresh of the controls. When the service plays our list, the seek bar is enabled
     * with the track duration as maximum, the title is set only if none or the no_track text is
     * shown, position and total time are shown ("0:00" for -1), and the once-a-second updater is
     * restarted while playing. The drag listener seeks only while our list is still playing.
     * Otherwise everything is disabled and reset, the title becomes no_track, blinking stops and
     * the list is redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int length = this.audioService.getDuration();
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null) {
                            if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.isPlayingOurPlaylist()) {
                                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.seekTo(progress);
                            }
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself is handed to the manager through
     * setCurrentPlaylist before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.SAVE", null, this, Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", "Audioplayer_1578415263_6233a70266_3dbe8c01df_playlist.json");
        Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Forces the time view visible after stopping, so blinking never leaves it hidden; nothing is
     * done until the view has been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts a CacheSyncTask so the list follows the cache, cancelling a running one.
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValid(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1578415263_6233a70266_3dbe8c01df_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        showWriteSettingsDialog(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        showWriteSettingsDialog(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        showWriteSettingsDialog(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // buildTrackLabel always wraps the label in listening_to, so the app
                            // title fallback here applies only if that formatted string is empty.
                            String text = label.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleRes)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isStream() && !audioItem.streamInfo.isLive()) {
                        // Two separate request codes from RequestCodes.next keep the play and
                        // reload PendingIntents distinct, since PendingIntents with equal intents
                        // and equal codes would be merged.
                        int requestId = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev2092.app92505.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads this screen's
                        // playlist file, so whoever fires the autoplay after the download can
                        // restore the list.
                        Intent loadIntent = Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.buildLoadIntent(this, "Audioplayer_1578415263_6233a70266_3dbe8c01df_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The cache service downloads the URI and fires the autoplay intent;
                            // when it is not bound, the same request is sent as a DOWNLOAD intent
                            // with the autoplay extras.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isStream() && !audioItem.streamInfo.isLive()) {
                        if (this.cacheService == null) {
                            // Non-live streams only; without a bound cache service the download is
                            // requested by intent with autoplay off.
                            Intent downloadIntent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop from the menu apply only when the service is playing our list and
                // the list is positioned at this track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAtPosition(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAtPosition(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // If the track is the one playing, playback seeks to 0 and its stored progress
                    // is reset; for any other track only the stored progress is reset, which
                    // requires the cache service. The rows are redrawn only when something
                    // changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAtPosition(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent to the cache service.
                            Intent deleteIntent = new Intent("com.ixlerel.dev2092.app92505.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1578415263_6233a70266_3dbe8c01df_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // Hides the stub when inflation yields no view.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleRes == -1) {
            this.appTitleRes = AppTitles.getTitleRes(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isSaved(this, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_types, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An age limit of 0 is passed while track info is showing or pending, one day
                // otherwise.
                loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1578415263_6233a70266_3dbe8c01df/playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.withTrackResources(this, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_files, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_titles, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_descriptions, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags come from the saved state.
                this.needRefreshAction = this.playlistExpandable = Playlist.isSaved(this, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_types, R.array.Audioplayer_1578415263_6233a70266_3dbe8c01df_track_files);
            }
            if (Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.infoTask != null) {
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.infoTask.cancel(true);
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.infoTask = null;
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.pendingItem = null;
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Example: title "Song" and a valid item give "listening_to(Song) <uri>"; a title
                // equal to no_track is skipped and only the URI remains.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isValid()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleRes)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would have no effect.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audioplayer_1578415263_6233a70266_3dbe8c01df.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    if (differsFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        Audioplayer15784152636233a702663dbe8c01dfClosure16 listener = new Audioplayer15784152636233a702663dbe8c01dfClosure16(this, item);
                        StreamStatsTask shoutcastTask = new StreamStatsTask(listener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, ResolvedTrack.empty());
                    return;
                }
                this.pendingItem = item;
                Audioplayer15784152636233a702663dbe8c01dfClosure17 listener = new Audioplayer15784152636233a702663dbe8c01dfClosure17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open asset "audio/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the task state is cleared before a
                        // follow-up is posted to the main thread.
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audioplayer15784152636233a702663dbe8c01dfClosure18(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audioplayer15784152636233a702663dbe8c01dfClosure19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev2092.app92505.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.SAVED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev2092.app92505.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev2092.app92505.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev2092.app92505.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev2092.app92505.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioReceiver, serviceFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev2092.app92505.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, managerFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopTimeBlink();
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout barBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (barBackground != null) {
                barBackground.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app92505.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * For LOADED and EXPANDED, playerActive is computed against the old list before it is
         * replaced: true when the service had no list or one that isSameAs ours. The stored
         * shuffle and repeat modes override those read with the new list, which is then synced
         * with the service, shown and, for LOADED, saved again. NOT_LOADED falls back to expanding
         * from the resources. EXPANDED always stops the spinner, and an ERROR whose status is
         * ERROR_EXPANDING stops it too.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerActive = true;
                if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService == null || (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaylist() != null && !Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaylist().isSameAs(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist))) {
                    playerActive = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getShuffleMode();
                Playlist loadedList = Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist = loadedList;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.syncServicePlaylist(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.refreshPlaylistView();
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updateModeIcons();
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.savePlaylist();
                    if (playerActive) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.setPlaylist(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.startIndex = 0;
                    }
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlaybackUi();
                    if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.isPlayingOurPlaylist() && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerActive = true;
                if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService == null || (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaylist() != null && !Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaylist().isSameAs(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist))) {
                    playerActive = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getShuffleMode();
                Playlist loadedList = Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist = loadedList;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.syncServicePlaylist(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.refreshPlaylistView();
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updateModeIcons();
                    if (playerActive) {
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.setPlaylist(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.playlist);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.startIndex = 0;
                    }
                }
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.stopRefreshSpinner();
                return;
            }
            if (!"com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, since valueOf throws for any
                // other name.
                String statusName = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every cache broadcast restarts the sync task, which cancels the one already running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing our list. A state change updates
         * the title, buttons, seek bar and blinking for that state and then redraws the rows; the
         * STATE extra must name a PlaybackState constant. A position change moves the seek bar,
         * and a text change sets the title, using no_track for empty text and blanking the title
         * once playback has stopped. An error shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audioplayer_1578415263_6233a70266_3dbe8c01df.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app92505.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause, stops blinking and rewinds the progress display to
                    // 0:00.
                    case Preparing:
                        if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null) {
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setTrackTitle(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getTitle());
                        }
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlayPauseButtons(true);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.stopTimeBlink();
                        if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar != null) {
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.resetSeekBar();
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlayPauseButtons(false);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.stopTimeBlink();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.statusText != null && !Audioplayer_1578415263_6233a70266_3dbe8c01df.this.statusText.equals(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getString(R.string.no_track))) {
                            Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh here also restarts the once-a-second progress updater.
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlaybackUi();
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlayPauseButtons(true);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.updatePlayPauseButtons(false);
                        Audioplayer_1578415263_6233a70266_3dbe8c01df.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev2092.app92505.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app92505.extra.SEEK_POSITION", 0);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.seekBar.setProgress(position);
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev2092.app92505.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService != null && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audioplayer_1578415263_6233a70266_3dbe8c01df.this.statusText != null && !Audioplayer_1578415263_6233a70266_3dbe8c01df.this.statusText.equals(Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audioplayer_1578415263_6233a70266_3dbe8c01df.this.getString(R.string.no_track);
                }
                Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.ixlerel.dev2092.app92505.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app92505.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audioplayer_1578415263_6233a70266_3dbe8c01df.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field access in the task goes through this
         * reference.
         */
        Audioplayer_1578415263_6233a70266_3dbe8c01df activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = this.activity.playlist;
            boolean changed = false;
            if (list != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.autoDownload();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = list.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and isCurrent is also combined with samePlaylist wherever it
                    // decides a state.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.stored) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.path))) {
                                        this.activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isStream() && !item.streamInfo.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = list.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.stored) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
