package com.ixlerel.dev2092.app92505;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the current track of the playlist a screen gave it, in the foreground while playing, and tells the
// screens what it does through local broadcasts. Started with the actions below and bound by the screens.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stored in the playlist and broadcast by name in EXTRA_STATE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.ixlerel.dev2092.app92505.audio.action.START";
    static final String ACTION_PLAY = "com.ixlerel.dev2092.app92505.audio.action.PLAY";
    static final String ACTION_PAUSE_IF_PLAYING = "com.ixlerel.dev2092.app92505.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.ixlerel.dev2092.app92505.audio.action.PLAY_IF_PAUSED";
    static final String ACTION_PLAY_TRACK = "com.ixlerel.dev2092.app92505.audio.action.PLAY_TRACK";
    static final String ACTION_PAUSE = "com.ixlerel.dev2092.app92505.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev2092.app92505.audio.action.STOP";
    static final String ACTION_NEXT = "com.ixlerel.dev2092.app92505.audio.action.NEXT";
    static final String ACTION_PREV = "com.ixlerel.dev2092.app92505.audio.action.PREV";

    static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev2092.app92505.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app92505.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev2092.app92505.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.ixlerel.dev2092.app92505.extra.TITLE";
    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev2092.app92505.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.ixlerel.dev2092.app92505.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev2092.app92505.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev2092.app92505.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ixlerel.dev2092.app92505.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev2092.app92505.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev2092.app92505.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev2092.app92505.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running service, to which the playlist managers hand the playlists they load
    private static volatile AudioService running;

    // Index to play in the playlist a PLAY action waits for, while autoPlay is set
    public int startIndex;
    /**
     * autoPlay, pendingPlaylistId, pendingTitle and startIndex are set together by
     * playFromPlaylist and used once by takePlaylist.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private String pendingTitle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    // The track in the player
    private AudioItem currentItem;
    /**
     * True only from onPrepared until releasePlayer; hasTrack, resume and the position getters
     * depend on it.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Tracks startForeground so leaveForeground stops it only when started.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Notification channels exist only from Android O; creating one that exists does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder for each bind, holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // No action: nothing to do. START_NOT_STICKY keeps the system from restarting the service
        // after its process is killed.
        if (action == null) return START_NOT_STICKY;

        switch (action) {
            case ACTION_START:
                // The screens start the service to bind it: nothing to play yet
                break;

            case ACTION_PLAY_TRACK:
                if (playlist != null) {
                    // Without an index the current track plays; if it is paused, play resumes it.
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
                }
                break;

            case ACTION_PAUSE:
            // Both pause only while playing or preparing; pause ignores other states.
            case ACTION_PAUSE_IF_PLAYING:
                pause();
                break;

            case ACTION_PLAY_IF_PAUSED:
                final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Resumes only when the paused track is the one the sender names.
                if (state == PlaybackState.Paused && AudioItem.isSameItem(currentItem, item)) {
                    resume();
                }
                break;

            case ACTION_STOP:
                stop();
                break;

            case ACTION_NEXT:
                // At the end of the list advance returns false and the current track keeps
                // playing.
                if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                    playCurrent();
                }
                break;

            case ACTION_PREV:
                // At the start of the list the current track plays again
                if (playlist != null) {
                    playlist.previous();
                    playCurrent();
                }
                break;

            case ACTION_PLAY:
                playFromPlaylist(intent);
                break;

            default:
                break;
        }
        return START_NOT_STICKY;
    }

    // PLAY: plays a track of the given playlist; when the service holds another playlist, it has the playlist
    // manager load that one first (onPlaylistLoaded hands it over).
    private void playFromPlaylist(final Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        // A PLAY without a playlist id is taken as meaning the playlist already held.
        if (playlist != null && (playlistId == null || playlistId.equals(playlist.id))) {
            play(index);
            return;
        }

        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent, a PLAY for another playlist is dropped.
        if (loadIntent == null) return;
        // Saved before send so the playlist handed back through onPlaylistLoaded finds the
        // request; a cancelled send forgets it.
        startIndex = index;
        pendingPlaylistId = playlistId;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        autoPlay = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    // Called by the playlist managers (on their worker thread) with a playlist they loaded.
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the service's state is kept; the service is looked up
        // when the post runs, so one destroyed meanwhile gets nothing.
        new Handler(Looper.getMainLooper()).post(new PlaylistHandover(loaded, false));
    }

    // Called by the playlist managers (on their worker thread) with the playlist they expanded.
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new PlaylistHandover(expanded, true));
    }

    private static final class PlaylistHandover implements Runnable {
        private final Playlist playlist;
        private final boolean expanded;

        PlaylistHandover(final Playlist playlist, final boolean expanded) {
            this.playlist = playlist;
            this.expanded = expanded;
        }

        @Override
        public void run() {
            final AudioService service = running;
            if (service != null) {
                service.takePlaylist(playlist, expanded);
            }
        }
    }

    // Plays the track a PLAY action asked for once its playlist arrives; with no such request, an expanded
    // playlist replaces the one it was expanded from, at the track in the player.
    private void takePlaylist(final Playlist loaded, final boolean expanded) {
        // Only a playlist with the waiting id answers a PLAY; any other is taken only when it is
        // an expansion of the held playlist.
        if (!autoPlay || loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            if (expanded && loaded != null && loaded.isSameAs(playlist)) {
                final int index = loaded.indexOf(currentItem);
                // Keeps the current index on the track in the player; if that track is not found,
                // the loaded playlist keeps its own index.
                if (loaded.isValid(index)) loaded.setCurrentIndex(index);
                loaded.playbackState = state;
                setPlaylist(loaded);
            }
            return;
        }
        // Cleared before playing so a later load of the same playlist does not start playback
        // again.
        autoPlay = false;
        pendingPlaylistId = null;

        int index = startIndex;
        final AudioItem item = loaded.getItem(index);
        // The index may point at another track in the loaded list, so the track is sought by
        // title; the first match wins, and with none startIndex stays.
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        setPlaylist(loaded);
        play(index);
    }

    // Plays the track at index; the paused track at that index resumes.
    private void play(final int index) {
        if (playlist == null || !playlist.isValid(index)) return;
        // The same paused track resumes from its position instead of restarting.
        if (state == PlaybackState.Paused && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) return;

        // Releasing clears prepared; callbacks check their player against this field, so a
        // released player's late callbacks are ignored.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            final String downloadedPath = getDownloadedPath(item);
            if (item.isAsset()) {
                // Bundled files sit under the playlist's folder: folder "screen/audio" and uri
                // "a.mp3" open "screen/audio/a.mp3".
                final String assetPath = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor fd = getAssets().openFd(assetPath);
                try {
                    // MediaPlayer keeps its own copy of the descriptor, so closing it right after
                    // is allowed.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else if (downloadedPath != null) {
                player.setDataSource(downloadedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparation ends in onPrepared or onError; a failure to set the source stops at once
            // and reports the error.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
            return;
        }

        // Set only after the source was accepted, so a failure leaves the state Stopped from
        // failed().
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();

        // Live streams fetch their statistics page for the current song title.
        if (item.streamInfo.isLive()) {
            new StreamStatsTask(new StreamTitleCallback(item)).execute(item.uri);
        }
    }

    // The downloaded copy of a remote file, from the audio cache of the screen that owns the playlist
    // (its cache file is named after the screen); null when there is none.
    private String getDownloadedPath(final AudioItem item) {
        if (item.isAsset() || item.streamInfo.isLive() || playlist.id == null) return null;
        // The screen name is the id after its last dot: "com.example.MusicScreen" gives
        // "MusicScreen"; an id without a dot is used whole.
        return AudioCacheMap.getDownloadedPath(playlist.id.substring(playlist.id.lastIndexOf('.') + 1), item.uri);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) return;
        prepared = true;
        // A pause while preparing holds the track until play
        if (state != PlaybackState.Paused) resume();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) return;
        // Automatic advance ends playback when it returns false.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (mediaPlayer == player) {
            failed();
        }
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    // The source cannot be played: playback stops and the screens show the error.
    private void failed() {
        stop();
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play));
        broadcast(intent);
    }

    private void resume() {
        if (player == null) return;
        if (!prepared) {
            // Paused while preparing: it plays once prepared
            setState(PlaybackState.Preparing);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        // Foreground only while playing, with the notification; pause and stop leave it.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private void pause() {
        // Preparing: only the state changes, and onPrepared then does not start playback.
        if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            return;
        }
        if (state != PlaybackState.Playing) return;
        player.pause();
        leaveForeground();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        leaveForeground();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void leaveForeground() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    // Shows the song now playing on a live stream (posted by StreamTitleCallback through SongTitleUpdate).
    void showSongTitle(final String songTitle) {
        // Null or empty titles are ignored, so the previous text stays.
        if (songTitle == null || songTitle.length() == 0) return;
        nowPlayingText = songTitle;
        broadcastNowPlayingText();
        // The notification is updated only while it is shown.
        if (foreground) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    // Takes the current song title of a live stream from its statistics page.
    private final class StreamTitleCallback implements TrackResolver.PlaylistCallback {
        private final AudioItem item;

        StreamTitleCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResolved(final ResolvedTrack track) {
            // Results for a track no longer in the player, or after stop, are dropped; the update
            // is posted to the main thread.
            if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
                handler.post(new SongTitleUpdate(AudioService.this, track.getDescription()));
            }
        }

        @Override
        public void onError(final String uri, final int code) {
            // No song title: the track's own title stays
        }
    }

    private static final class SongTitleUpdate implements Runnable {
        final AudioService service;
        final String songTitle;

        SongTitleUpdate(final AudioService service, final String songTitle) {
            this.service = service;
            this.songTitle = songTitle;
        }

        @Override
        public final void run() {
            this.service.showSongTitle(this.songTitle);
        }
    }

    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A tap reopens the screen that owns the playlist (its id is the screen's class name)
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT: one pending intent, its extras replaced
            // each time.
            final Intent intent = new Intent(this, Class.forName(playlist.id));
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (ClassNotFoundException e) {
            // No screen to reopen
        }
        return builder.build();
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // A paused state carries its track, which screens can pass back with PLAY_IF_PAUSED.
        if (newState == PlaybackState.Paused) {
            intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        }
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, as every category of an intent has to be
        // in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the track plays from its address, false for a bundled file or a downloaded copy.
    public boolean isStreaming() {
        return streaming;
    }

    // True when a track is loaded in the player (playing or paused).
    public boolean hasTrack() {
        // Duration and position are -1 while this is false, including while preparing.
        return player != null && prepared;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (!hasTrack()) return;
        player.seekTo(position);
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    // The now-playing text: the track's title, or the song a live stream plays.
    public String getTitle() {
        return nowPlayingText;
    }

    // The track in the player, or, when stopped, the playlist's current track.
    public AudioItem getCurrentItem() {
        if (state != PlaybackState.Stopped && currentItem != null) return currentItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    // Whether a PLAY action waiting for its playlist plays it when it arrives; false forgets that request.
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist: repeat off and sequential order.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY_TRACK;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
