/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported to in-process listeners through LocalBroadcastManager. Every step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through getStatus and the is-helpers. A loaded or expanded playlist is
 * kept in a static field, which later expand and save requests read. Cancel requests are acted on
 * in onStartCommand, before the queue, by flagging the running loader or expander.
 */
package com.ixlerel.dev2092.app92505;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Read and written from both the worker thread and the main thread, hence volatile.
     * broadcastError and broadcastPlaylistNotLoaded copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears the flag again once a cancel request sets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Shared across service instances and callers. It is set when a load or expand succeeds, or
     * directly through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1578414959_fdb8949f42_6373df1b4b_PlaylistManager");
    }

    /**
     * Broadcast actions sent to listeners. Each is built from the shared prefix, so receivers must
     * register with the same strings.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Request actions routed in onHandleIntent. Cancel is instead routed in onStartCommand.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private SharedPreferences file holding the persisted status.
     */
    private static final String NAME = "com.ixlerel.dev2092.app92505.Audioplayer_1578414959_fdb8949f42_6373df1b4b.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.ixlerel.dev2092.app92505.Audioplayer_1578414959_fdb8949f42_6373df1b4b.PlaylistManager.";
    }

    /**
     * Sets the max age to 0L, which turns off the staleness check in loadPlaylist. Intents without
     * this extra would default to one day instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set by loadPlaylist, savePlaylist and the expand branch. They are volatile so that cancel
     * and onDestroy on the main thread see the current instances.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent, so a playlist older than 24 hours
            // counts as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading, so a cancelled load is reported as
            // CANCELLED_LOADING even if it returned a playlist.
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist stored by an earlier load or expand. With none
            // stored it fails with ERROR_EXPANDING.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Resource ids default to 0 when absent, and the four arrays are passed to the
            // expander together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A missing (null) filename still passes this test,
            // and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                // If resources are null, expandedPlaylist stays null and the request ends below
                // with ERROR_EXPANDING.
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descs = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.artwork = playlist.artwork;
                    expandedPlaylist = expander.expand(files, titles, descs, types)
                            .build();
                }
            }
            // A cancel arriving during expand() marks the expander, and that is detected here
            // before any success is reported.
            if (((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;

            }
            // The order matters: status becomes EXPANDED and AudioService is told first. Then the
            // broadcast stores the expanded playlist as current. Only then is it optionally saved.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
            return;
        }
        // Saves the current playlist. Null or empty inputs are rejected inside savePlaylist.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        // Cancel is handled here, before the queue, so work in progress can be stopped.
        if (ACTION_CANCEL.equals(action)) {
            // Marks the live loader and expander so that their running work can see the cancel,
            // then asks the service to stop.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass. onHandleIntent matches no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, because savePlaylist reuses the loader
        // field for the save in progress.
        if ((status != PlaylistStatus.SAVING) &&
                ((loader != null) && ((loader.isStarted()) || (loader.isRunning())))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (((expander != null) && ((expander.isStarted()) || (expander.isRunning())))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so the stored status is current when the next step or a
     * poller reads it.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sp_editor = sp.edit();
            if (sp_editor != null) {
                sp_editor.putString(name, status.name());
                sp_editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. Callers set the status before
     * broadcasting, because broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status is stored. Enum valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status name. The filename and playlist id are added only when they are
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename,
                                String expandingPlaylistId) {
        Intent intent = new Intent(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The playlist is stored as current before the broadcast, so receivers calling
     * getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current time is taken before load(), so the time spent loading does not count toward the
     * age. Example: maxAgeMillis 86,400,000 and a timestamp two days old give an age of
     * 172,800,000, which is over the limit, so the status becomes STALE and the result is null. A
     * cancelled or failed loader returns null without changing the status. FileNotFoundException
     * must be caught before IOException because it is a subclass, and it maps to NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (!(loader.isCancelled()) &&
                    !(loader.isFailed())
                    ) {
                long playlistAge = currentTimeMillis - loader.timestamp;
                // A positive maxAgeMillis rejects playlists that are too old or dated in the future.
                if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    newPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a fresh loader and writes it, broadcasting SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
