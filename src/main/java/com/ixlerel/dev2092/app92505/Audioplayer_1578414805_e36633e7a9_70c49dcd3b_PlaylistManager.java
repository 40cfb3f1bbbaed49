/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports every outcome as a local broadcast. A load reads a playlist file, rejects it as stale
 * when a positive max age is exceeded, and caches the result in a static playlist that later
 * expand and save requests work on. An expand rebuilds that cached playlist from four string-array
 * resources, hands it to AudioService, replaces the cache and can save it in the same request.
 * Each status change is kept in a volatile field and also committed to shared preferences, where
 * the static query methods read it. Cancel intents are caught in onStartCommand on the main
 * thread, so they can flag a loader or expander that is still busy.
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

public class Audioplayer_1578414805_e36633e7a9_70c49dcd3b_PlaylistManager extends IntentService {


    private static final String ACTION_PREFIX            =
        "com.ixlerel.dev2092.app92505.Audioplayer_1578414805_e36633e7a9_70c49dcd3b.PlaylistManager.action.";


    /**
     * Returns the class-qualified prefix without the action. segment that ACTION_PREFIX carries,
     * so an action name is not this string plus LOAD or SAVE.
     */
    public static String getActionPrefix(){
        return "com.ixlerel.dev2092.app92505.Audioplayer_1578414805_e36633e7a9_70c49dcd3b.PlaylistManager.";
    }


    private static final String BROADCAST_PREFIX         = "com.ixlerel.dev2092.app92505.Audioplayer_1578414805_e36633e7a9_70c49dcd3b.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX             = "com.ixlerel.dev2092.app92505.PlaylistManager.extra.";
    private static final String PREFS_NAME               = "com.ixlerel.dev2092.app92505.Audioplayer_1578414805_e36633e7a9_70c49dcd3b.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences; readStatus
     * reads the same key.
     */
    private static final String PREFS_STATUS             = "STATUS";
    public static  final String ACTION_LOAD              = ACTION_PREFIX + "LOAD";
    public static  final String ACTION_EXPAND            = ACTION_PREFIX + "EXPAND";
    public static  final String ACTION_SAVE              = ACTION_PREFIX + "SAVE";
    public static  final String ACTION_CANCEL            = ACTION_PREFIX + "CANCEL";
    public static  final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static  final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Sent after a playlist has been saved:
    public static  final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static  final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";
    // Sent when a playlist could not be loaded:
    public static  final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * The four resource-id extras name string arrays that an expand request reads with
     * Resources.getStringArray; an absent extra reads as 0.
     */
    public static  final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
    public static  final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
    public static  final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static  final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static  final String EXTRA_FILENAME                   = EXTRA_PREFIX + "FILENAME";
    public static  final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static  final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
    public static  final String EXTRA_STATUS                     = EXTRA_PREFIX + "STATUS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the expand branch.
     */
    public static  final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * Written on the worker thread and read by onDestroy on the main thread and by broadcastError;
     * volatile makes the latest value visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and expand and save requests read it.
     */
    private static Playlist currentPlaylist;


    /**
     * Holds the loader of the latest load or the saver of the latest save, so cancel handling
     * reaches whichever one is active.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent on the main thread and checked by the load and expand branches on the
     * worker thread.
     */
    private volatile boolean cancelled;


    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts are delivered only
     * within the app process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Builds an explicit ACTION_LOAD intent aimed at this service, carrying the filename.
     */
    static Intent createLoadIntent( Context context, String filename ){

        Intent intent =
            new Intent( ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1578414805_e36633e7a9_70c49dcd3b_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );

        // A max age of 0 disables the staleness check:
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;

    }


    /**
     * Replaces the static cache; the service calls this before announcing a loaded or expanded
     * playlist.
     */
    static void setCurrentPlaylist( Playlist playlist ){
        currentPlaylist = playlist;
    }


    public Audioplayer_1578414805_e36633e7a9_70c49dcd3b_PlaylistManager(){

        // IntentService uses this name for its worker thread.
        super( Audioplayer_1578414805_e36633e7a9_70c49dcd3b_PlaylistManager.class.getSimpleName() );

    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load,
     * expand or save is still running on the worker thread.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ){

        if( intent != null ){

            final String action = intent.getAction();

            // Cancelling sets the loader state directly and asks the expander to cancel; the
            // running request notices this through its isCancelled checks.
            if( ACTION_CANCEL.equals( action ) ){

                cancelled = true;

                if( playlistLoader != null ){

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if( playlistExpander != null ){

                    playlistExpander.cancel();

                }

                stopSelf();

            }

        }

        // Every intent, including a cancel, is still passed on and queued; a cancel then reaches
        // onHandleIntent, which has no branch for it and does nothing.
        return super.onStartCommand( intent, flags, startId );

    }


    @Override
    public void onCreate(){

        super.onCreate();

        // Needed before any intent is handled, since every broadcast path uses it; onCreate runs
        // before the first onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance( this );

    }


    @Override
    public void onDestroy(){

        // A loader is left alone while the status is SAVING so the file write can finish;
        // savePlaylist sets SAVING before it starts the saver.
        if( status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            ( playlistLoader.isRunning() || playlistLoader.isStarted() ) ){

            // Stop the loader unless a save is in progress:
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if( playlistExpander != null &&
            ( playlistExpander.isRunning() || playlistExpander.isStarted() ) ){

            // Stop a running expansion:
            playlistExpander.cancel();

        }

        super.onDestroy();

    }


    /**
     * This method is executed asynchronously.
     */
    @Override
    protected void onHandleIntent( Intent intent ){

        // Handles one queued intent at a time by action; each branch sets a status before it calls
        // broadcastError, which relies on that because it sends the current status.
        if( intent != null ){

            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) ){

                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Example: an intent from createLoadIntent gives 0 and skips the age check, while
                // an intent without the extra gets DateUtils.DAY_IN_MILLIS, which is 86,400,000
                // ms.
                final long maxAgeMillisecs =
                        intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                if( filename == null || "".equals( filename ) ){

                    // Without a filename there is nothing to load:
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    broadcastError( filename, null );

                    return;

                }

                // Returns null when the file is stale, missing, unreadable, failed or cancelled,
                // and leaves the reason in status.
                final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

                // Loading was cancelled by a cancel intent, the loader or the expander:
                if( cancelled ||
                    ( playlistLoader != null && playlistLoader.isCancelled() ) ||
                    ( playlistExpander != null && playlistExpander.isCancelled() ) ){

                    // The cancel check comes before the null check, so a playlist that did load is
                    // dropped, neither cached nor broadcast, when a cancel arrived meanwhile.
                    setStatus( PlaylistStatus.CANCELLED_LOADING );

                    broadcastError( filename, null );

                    return;

                }

                else if( playlist != null ){

                    // Fresh playlist: it is cached before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets this playlist.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );

                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // Cache the loaded playlist:
                    setCurrentPlaylist( playlist );

                    // Make following data available for intent filter handling by receivers:
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                    // Send a local broadcast:
                    broadcastManager.sendBroadcast( broadcastIntent );

                }

                else {

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );

                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // Make following data available for intent filter handling by receivers:
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    // The status here is one that loadPlaylist set, such as STALE or NOT_FOUND;
                    // receivers tell the cases apart by EXTRA_STATUS.
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                    // Send a local broadcast:
                    broadcastManager.sendBroadcast( broadcastIntent );

                }

            }

            else if( ACTION_EXPAND.equals( action ) ) {

                // Expand works on currentPlaylist, so it needs an earlier successful load or
                // expand, or a setCurrentPlaylist call.
                setStatus( PlaylistStatus.EXPANDING );

                // Read once into a local so the whole expansion and its error broadcasts use one
                // playlist even if the static field is replaced meanwhile.
                final Playlist currentPlaylistCopy = currentPlaylist;

                if(  currentPlaylistCopy == null ){

                    // No playlist has been loaded that could be expanded:
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );

                    return;

                }

                final String playlistId = currentPlaylistCopy.id;

                // Resource ids of the track arrays:
                int filePathsResId    = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Worked case: a null filename with the flag true gives true, because
                // "".equals(null) is false; savePlaylist then rejects the null name with
                // ERROR_SAVING. An empty filename always gives false.
                final boolean saveAfterExpanding =
                    ! "".equals( filename ) &&
                    intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist expandedPlaylist = null;

                // A cancel that has already arrived ends the request before any resources are
                // read.
                if( cancelled ){

                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, currentPlaylistCopy.id );

                    return;

                }

                else if( currentPlaylistCopy != null ){

                    // If getResources returns null, expandedPlaylist stays null and the request
                    // falls through to the failure handling below.
                    Resources resources = getResources();

                    if( resources != null ){

                        // Stored in the field before expanding so that a cancel intent or
                        // onDestroy can reach this expander while expand runs.
                        playlistExpander =
                            new Playlist.PlaylistExpander( currentPlaylistCopy.id,
                                                           currentPlaylistCopy.name );


                        String[] filePaths    = resources.getStringArray( filePathsResId );
                        String[] titles       = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes   = resources.getStringArray( trackTypesResId );

                        Playlist.PlaylistExpander expander = playlistExpander;

                        // Copies the cached playlist's type, order and language settings, since
                        // the expander is built from only the id and name.
                        expander.isFolderPlaylistType = currentPlaylistCopy.isFolderPlaylistType;
                        expander.orderType            = currentPlaylistCopy.orderType;
                        expander.origLanguage         = currentPlaylistCopy.origLanguage;
                        expander.wantedLanguage       = currentPlaylistCopy.wantedLanguage;

                        expandedPlaylist =
                            expander.expand( filePaths,
                                             titles,
                                             descriptions,
                                             trackTypes )
                                    .build();


                    }

                }

                // Checked after expand returns, so a cancel during expansion discards the result
                // even when one was built.
                if( playlistExpander != null && playlistExpander.isCancelled() ){

                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, playlistId );

                    return;

                }

                if( expandedPlaylist != null ){

                    // Order matters: AudioService gets the playlist first, the cache is replaced
                    // before the broadcast, and only then does the optional save run, which
                    // overwrites this status with SAVING and then SAVED or ERROR_SAVING.
                    setStatus( PlaylistStatus.EXPANDED );

                    AudioService.onPlaylistExpanded( expandedPlaylist );

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );

                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // Cache the expanded playlist:
                    setCurrentPlaylist( expandedPlaylist );

                    // Make following playlist id available for intent filter handling by receivers:
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                    // Send a local broadcast.
                    broadcastManager.sendBroadcast( broadcastIntent );

                    // Save the expanded playlist if requested:
                    if( saveAfterExpanding ){

                        savePlaylist( expandedPlaylist, filename );

                    }

                }

                else {

                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, playlistId );

                }

            }

            else if( ACTION_SAVE.equals( action ) ){

                // Saves whatever currentPlaylist holds; with no cached playlist or no filename the
                // save ends as ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                savePlaylist( currentPlaylist,
                              intent.getStringExtra( EXTRA_FILENAME ) );

            }

        }

    }


    /**
     * Loads the file, then judges it by age; the playlist is returned only on the FRESH path, and
     * every other outcome returns null with the reason in status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ){

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        try {

            // Taken before load, so the time spent loading does not add to the computed age.
            long currentTimeMillisecs = System.currentTimeMillis();

            playlistLoader.load( this, filename );

            if( playlistLoader.isCancelled() ||
                playlistLoader.isFailed() ){

                // Loading was cancelled or failed:
                setStatus( playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                                                        : PlaylistStatus.ERROR_LOADING );

                return playlist;

            }

            final long filesMillisecsAge =
                currentTimeMillisecs - playlistLoader.timestamp;

            // Worked case: a max age of 86,400,000 and a timestamp 90,000,000 ms old give STALE; a
            // timestamp later than now gives a negative age and is also STALE.
            if( maxAgeMillisecs > 0 &&

                ( filesMillisecsAge < 0 ||
                  filesMillisecsAge > maxAgeMillisecs ) ){

                // The playlist file isn't young enough to be used:
                setStatus( PlaylistStatus.STALE );

            }

            else {

                // Only a fresh playlist reaches AudioService; stale, missing or failed files leave
                // it untouched.
                playlist = playlistLoader.getPlaylist( this );

                // The playlist file exists and is young enough:

                setStatus( PlaylistStatus.FRESH );

                // Hand the loaded playlist to the audio service:
                AudioService.onPlaylistLoaded( playlist );

            }

        }

        catch( FileNotFoundException e ){

            // This catch must stay above the IOException one, since FileNotFoundException is its
            // subclass; a missing file gets its own NOT_FOUND status.
            setStatus( PlaylistStatus.NOT_FOUND );

        }

        catch( IOException e ){

            e.printStackTrace();

            setStatus( PlaylistStatus.ERROR_LOADING );

        }

        return playlist;

    }


    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED on success or ERROR on
     * failure; a null playlist or a null or empty name is rejected before any saver is made.
     */
    private void savePlaylist( Playlist playlist, String filename ){

        if( playlist == null ||
            filename == null ||
            "".equals( filename ) ) {

            setStatus( PlaylistStatus.ERROR_SAVING );

            broadcastError( filename, null );

            return;

        }

        // Set again here because the expand path arrives with EXPANDED; onDestroy reads SAVING and
        // leaves the saver running.
        setStatus( PlaylistStatus.SAVING );

        // Keep the saver in the loader field so that a cancel intent reaches it:
        Playlist.PlaylistLoader loader =
            playlistLoader =
                new Playlist.PlaylistLoader( playlist );

        try {

            loader.save( this, filename );

            setStatus( PlaylistStatus.SAVED );

            broadcastPlaylistSaved( filename );

        }

        catch( IOException e ){

            e.printStackTrace();

            setStatus( PlaylistStatus.ERROR_SAVING );

            broadcastError( filename, null );

        }

    }


    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus( PlaylistStatus status ){

        this.status = status;

        saveStatusPref( PREFS_STATUS, status );

    }


    private void saveStatusPref( String key, PlaylistStatus status ){

        final SharedPreferences prefs =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE );

        if( prefs != null ){

                final SharedPreferences.Editor prefsEdit = prefs.edit();

            if( prefsEdit != null ){

                prefsEdit.putString( key, status.name() );

                // commit blocks until the value is written, so the stored status is on disk before
                // the request goes on.
                prefsEdit.commit();

            }

        }

    }


    /**
     * Reads the stored status through any ContextWrapper, so callers need no service instance;
     * with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper ){

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE );

        if( prefs != null &&
            prefs.contains( PREFS_STATUS ) ){

            status =
                PlaylistStatus.valueOf(
                    prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );

        }

        return status;

    }


    private void broadcastPlaylistSaved( String filename ){

        Intent broadcastIntent = new Intent();

        // Playlist is saved
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );

        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // Make following data available for intent filter handling by receivers:
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );

        // Send a local broadcast.
        broadcastManager.sendBroadcast( broadcastIntent );

    }


    /**
     * Sends the current status plus the filename and playlist id, each added only when not null,
     * so receivers must allow either one to be absent.
     */
    private void broadcastError( String filename, String playlistId ){

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction( BROADCAST_ERROR );

        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // Make following data available for intent filter handling by receivers:
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

        if( filename != null ){

            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

        }

        if( playlistId != null ){

            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        }

        // Send a local broadcast.
        broadcastManager.sendBroadcast( broadcastIntent );

    }


    /**
     * Returns the static cache, which is null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist(){

        return currentPlaylist;
    }


    /**
     * This query and the two below read the stored status, so they report the last status written,
     * even after the service has stopped.
     */
    static boolean isExpanding( ContextWrapper contextWrapper ){

        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;

    }


    /**
     * True from the start of a load or expand request until it reaches a final status.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ){

        PlaylistStatus status = readStatus( contextWrapper );

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;

    }


    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ){

        PlaylistStatus status = readStatus( contextWrapper );

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;

    }

}
