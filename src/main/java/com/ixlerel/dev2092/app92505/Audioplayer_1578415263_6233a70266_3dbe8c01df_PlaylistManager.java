/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * result through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE intents one at a
 * time on the worker thread, while onStartCommand catches CANCEL on the main thread so it can stop
 * a request that is already running. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests read. Every status change goes through setStatus, which also
 * commits it to shared preferences so the static is* helpers can query progress from any context.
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

public class Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager extends IntentService
{

    /**
     * Static so the playlist outlives one service instance and can be reached through the static
     * accessors; LOAD and EXPAND replace it, and EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * This and the next three fields are volatile because the worker thread running onHandleIntent
     * and the main thread running onStartCommand and onDestroy both use them.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for loading or for saving, so cancellation and onDestroy
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager()
    {
        super("Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of zero turns off the staleness check in loadPlaylist, so a file from this
     * intent is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.LOAD", null, context, Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure after recording why in the status: CANCELLED_LOADING,
     * ERROR_LOADING, STALE or NOT_FOUND. The loader goes into the field first so a CANCEL can flag
     * it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try
        {
            // The clock is read before loading, so time spent inside load does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(!loader.isCancelled() && !loader.isFailed())
            {
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
                // now is STALE, while one stamped an hour earlier passes.
                long age = now - loader.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored, and needs no
     * service instance. Enum valueOf throws for a string that is not a constant name, but
     * storeStatus only writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix()
    {
        return "com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed save broadcasts PLAYLIST_SAVED. The writing loader is
     * stored in the field, where onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state the service recorded
     * rather than a live field.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = readStatus(contextwrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = readStatus(contextwrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this instance, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so shutdown does not cut off a write; an
        // active load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is committed before the filename is checked, so isLoadingOrExpanding reports
            // true as soon as the request starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME");
            // The maximum age defaults to one day.
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns because a CANCEL can arrive from the main thread
            // during the load; any of these signals turns the result into CANCELLED_LOADING and
            // drops a playlist that was built.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                resultIntent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
                resultIntent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(resultIntent);
                return;
            }
            // Reached when loadPlaylist returned null without cancellation, so the status extra
            // holds NOT_FOUND, STALE or ERROR_LOADING.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(resultIntent);
            return;
        }
        if("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.EXPAND".equals(action))
        {
            // Expansion works on whatever LOAD or an earlier EXPAND left in currentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // The four ids pick parallel string arrays of files, titles, descriptions and track
            // types; each defaults to 0 when the extra is missing.
            int filesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null one passes this test and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;
            } else
            if(sourcePlaylist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander takes the source id and title here and the rest of the metadata
                    // below; its tracks come from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = sourcePlaylist.description;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.author = sourcePlaylist.author;
                        expander.settings = sourcePlaylist.settings;
                        expander.name = sourcePlaylist.name;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
            } else
            {
                expandedPlaylist = null;
            }
            // Checked after expand returns, since onStartCommand may cancel the expander while it
            // runs; a result built before the cancel is dropped.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the order is EXPANDED status, AudioService notified, current playlist
            // replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which moves the
            // status on to SAVED or ERROR_SAVING.
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                resultIntent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcaster.sendBroadcast(resultIntent);
                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself; with no current playlist it ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME"));
            return;
        }
        if("com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * IntentService runs queued intents one after another, so a CANCEL queued behind a running
     * request would wait its turn; catching it here on the main thread flags and cancels the
     * running loader and expander at once. The intent still goes to super, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.ixlerel.dev2092.app92505.Audioplayer_1578415263_6233a70266_3dbe8c01df.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Asks the system to stop the service; its onDestroy cancels any loader or expander
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
