/*
 * Holds an ordered list of audio tracks, the current one and a play order, and steps through them
 * by the repeat and shuffle modes. The expander builds such a list from a screen's string arrays;
 * for entries of type playlist it fetches an M3U or PLS playlist over HTTP. build() then hands
 * over a Playlist with the settings copied and, in shuffle mode, a shuffled order. The loader
 * writes a Playlist as JSON into a private app file and reads it back. Both helpers keep a state
 * that, once set to CANCELLED from any thread, no later step overwrites.
 */
package com.ixlerel.dev2092.app92505;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

// The tracks of a screen, the one being played and the order they are played in.
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by prepare(); shuffle() calls prepare() itself,
     * so callers need not.
     */
    private static Random random;

    public String id;
    public String title;
    public String name;
    public String folder;
    public String description;
    public String imageUrl;
    public String creator;
    public String infoUrl;
    public String artwork;
    public String author;
    public String settings;
    public String orderType;
    public String origLanguage;
    public String wantedLanguage;
    public boolean isFolderPlaylistType;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A private copy of the list given to the constructor, so later adds or removes on the
     * caller's list do not reach it; getItems() hands out a read-only view.
     */
    private final List<AudioItem> items;
    // Item indices in play order
    private int[] order;
    /**
     * Index into items, not a position in order; the constructor sets -1 only for an empty list,
     * and setCurrentIndex never stores an invalid index.
     */
    private int currentIndex;

    Playlist(final String id, final String title, final List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        // Starts as the identity order {0, 1, 2, ...}, which shuffle() permutes; sequential mode
        // never reads this array.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    // Makes ready the random source that shuffled orders are drawn from.
    public static synchronized void prepare() {
        // Synchronized so that two threads calling at once create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    // True when the screen's arrays hold an address of a playlist, so that the list is expanded and saved.
    public static boolean isSaved(final Context context, final int typesRes, final int filesRes) {
        // Only the types array decides; files just bounds the loop, so types past the shorter
        // array's length are not looked at. Types {"file", "playlist"} with a one-entry files
        // array give false.
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistExpander.TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indices, including -1 of an empty list, give null instead of throwing, so
        // getCurrentItem() and getUri() need no checks of their own.
        return isValid(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValid(final int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An invalid index is ignored silently, and the previous track stays current.
        if (isValid(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isAtPosition(final int index) {
        // The -1 guard keeps an empty playlist from reporting any position as current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate tracks the later ones are never found;
            // matches() decides what counts as the same track.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string equality of the address, so the same track under a differently written
            // address is not found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(final Playlist other) {
        // Identity by id alone: two playlists with null ids are never the same, even when their
        // tracks are equal.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(final Object object) {
        if (!(object instanceof Playlist)) return false;
        final Playlist other = (Playlist) object;
        // Compares id, length, current index and then each track pair by pair; play order, modes
        // and the other fields are not compared.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean isSameOrder(final Playlist other) {
        // Compares the order arrays even in sequential mode, where playback does not use them.
        return other != null && Arrays.equals(order, other.order);
    }

    // A new random play order that starts with the current track.
    public void shuffle() {
        prepare();
        // Fisher-Yates: each position from the end swaps with a random one at or before it, so
        // every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is then swapped to position 0, so playback carries on from it. Order
        // {2,0,1} with current 0 at position 1 becomes {0,2,1}. In an empty list positionOf gives
        // -1 and nothing moves.
        final int position = positionOf(currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    // Steps back in play order; false at the start, where the current track stays.
    public boolean previous() {
        // In sequential mode the position is the index itself; for an empty list it is -1, so this
        // returns false just as at position 0.
        final int position = playPosition(currentIndex);
        if (position <= 0) return false;
        currentIndex = at(position - 1);
        return true;
    }

    // Steps on in play order; false when playback has to stop (repeat off, automatic, last track).
    public boolean advance(final TrackAdvance trackAdvance) {
        if (items.isEmpty()) return false;
        // Repeat of one track holds only for automatic advance: the index stays and true makes the
        // same track play again, while a manual skip moves on as usual.
        if (trackAdvance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
        final int position = playPosition(currentIndex);
        // Three tracks in sequential mode, current 1: position 1, 2 < 3, so index 2 becomes
        // current.
        if (position + 1 < order.length) {
            currentIndex = at(position + 1);
            return true;
        }
        // At the last position, repeat off stops an automatic advance; a manual skip, or repeat of
        // all tracks, wraps to the first position in play order.
        if (trackAdvance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
        currentIndex = at(0);
        return true;
    }

    // The play order is the shuffled one only in shuffle mode; sequential mode plays the list's own order.
    private int playPosition(final int index) {
        // Maps a track index to its play position; in shuffle mode by searching order, giving -1
        // when absent. With order {2,0,1}, index 0 is at position 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? positionOf(index) : index;
    }

    private int at(final int position) {
        // The inverse of playPosition: with order {2,0,1}, position 2 holds index 1; in sequential
        // mode position and index are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(final int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // Builds a playlist from a screen's track arrays; entries of type playlist are fetched and
    // each of their entries becomes a track.
    public static class PlaylistExpander {

        /**
         * The type values recognised in a screen's types array; an entry with any other value adds
         * no track.
         */
        public static final String TYPE_FILE = "file";
        public static final String TYPE_REMOTE = "remote";
        public static final String TYPE_STREAM = "stream";
        public static final String TYPE_PLAYLIST = "playlist";

        private static final String TAG = "PlaylistExpander";
        /**
         * Applied to both connecting and reading for each fetched playlist.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String title;
        // The screen's asset folder: the built playlist's name and folder
        public String name;
        public String description;
        public String imageUrl;
        public String creator;
        public String infoUrl;
        public String artwork;
        public String author;
        public String settings;
        public String orderType;
        public String origLanguage;
        public String wantedLanguage;
        public boolean isFolderPlaylistType;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in expand() and
         * fetch(), which check it between entries and between lines.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;
        /**
         * Set by the first fetch that fails and never cleared, so later expand() calls on this
         * object add no tracks and build() gives null.
         */
        private boolean failed;

        // From a screen: the playlist takes the screen's title.
        public PlaylistExpander(final Context context) {
            // Any other Context leaves title null; id stays null in both cases here, so the built
            // playlist is never isSameAs another.
            if (context instanceof Activity) {
                final CharSequence activityTitle = ((Activity) context).getTitle();
                title = activityTitle != null ? activityTitle.toString() : null;
            }
        }

        // From a playlist manager, for the playlist it expands.
        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withTrackResources(final Context context, final int filesRes, final int titlesRes,
                                                   final int descriptionsRes, final int typesRes) {
            // The four arrays are read together by index, so titles, descriptions and types each
            // need at least as many entries as files.
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        // Adds a track for each entry; an entry of type playlist adds the tracks its address lists.
        // Stops at the first playlist that cannot be fetched: build() then gives null.
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            // Passes through STARTED into RUNNING; moveTo leaves an earlier cancel in place, so a
            // cancelled expander adds nothing.
            moveTo(PlaylistLoader.LoaderState.STARTED);
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // Tracks added before a cancel or failure stay in items, though build() then returns
            // null; items also pile up over repeated calls.
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                final String type = types[i];
                if (TYPE_FILE.equals(type)) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamInfo.ASSET));
                } else if (TYPE_REMOTE.equals(type)) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamInfo.REMOTE));
                } else if (TYPE_STREAM.equals(type)) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamInfo.LIVE));
                } else if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        // The entries of a fetched playlist are played as remote files (REMOTE); their title is
                        // the entry's own title or else its file name, their description the array's entry.
                        for (final String[] entry : fetch(files[i])) {
                            final String entryTitle = entry[1] != null && entry[1].length() > 0
                                    ? entry[1] : fileName(entry[0]);
                            items.add(new AudioItem(entry[0], entryTitle, descriptions[i],
                                    AudioItem.StreamInfo.REMOTE));
                        }
                    } catch (final IOException e) {
                        // fetch either returns all entries or throws, so a failed address adds
                        // none of its tracks; the exception is logged, not rethrown, and failed
                        // ends the loop.
                        Log.w(TAG, "Cannot expand " + files[i], e);
                        failed = true;
                    }
                }
            }
            // A cancel made meanwhile stays in place of DONE or FAILED.
            moveTo(failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.DONE);
            return this;
        }

        // The playlist of the tracks so far; null when a playlist could not be fetched or expanding was cancelled.
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, items);
            playlist.name = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.creator = creator;
            playlist.infoUrl = infoUrl;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.settings = settings;
            playlist.orderType = orderType;
            playlist.origLanguage = origLanguage;
            playlist.wantedLanguage = wantedLanguage;
            playlist.isFolderPlaylistType = isFolderPlaylistType;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled after shuffleMode is copied, so the order starts with the current track,
            // index 0 for a non-empty list.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Written directly rather than through moveTo, so it always takes effect and no later
            // moveTo can undo it.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void moveTo(final PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        // Fetches an M3U or PLS playlist: its entries as {address, title or null}, addresses resolved against it.
        private List<String[]> fetch(final String address) throws IOException {
            // Each call opens its own connection, disconnected in the outer finally whatever
            // happens.
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final int code = connection.getResponseCode();
                // Only 200 is accepted; any other status, other 2xx codes included, fails the
                // whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                final List<String> lines = new ArrayList<>();
                final BufferedReader reader =
                        new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // A cancel stops reading early; the lines read so far are still parsed, but
                    // expand() then stops and build() gives null.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
                // Relative entry addresses are resolved against the connection's URL.
                final URL base = connection.getURL();
                return isPls(base, lines) ? parsePls(base, lines) : parseM3u(base, lines);
            } finally {
                connection.disconnect();
            }
        }

        // PLS when the address names a .pls file or the content starts with "[playlist]"; M3U otherwise.
        static boolean isPls(final URL base, final List<String> lines) {
            // Only the path is checked, so a query string after the .pls name does not hide it.
            if (base.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
                return true;
            }
            for (final String line : lines) {
                // Only the first non-blank line is inspected; fetch trimmed the lines, so leading
                // spaces do not matter.
                if (line.length() > 0) {
                    return line.equalsIgnoreCase("[playlist]");
                }
            }
            return false;
        }

        // M3U: one address a line; "#EXTINF:length,Title" names the next entry, other "#" lines are comments.
        static List<String[]> parseM3u(final URL base, final List<String> lines) throws IOException {
            final List<String[]> entries = new ArrayList<>();
            String entryTitle = null;
            for (final String line : lines) {
                if (line.length() == 0) {
                    continue;
                }
                // Everything after the first comma is the title, so commas inside titles survive.
                // "#EXTINF:215,Song A" followed by "a.mp3" gives one entry: a.mp3 resolved against
                // the base, titled "Song A".
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // An #EXTINF line without a comma clears the pending title.
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    // An address that cannot be resolved throws MalformedURLException, an
                    // IOException, which fails the expansion. The pending title applies to this
                    // entry only and is then cleared.
                    entries.add(new String[] { new URL(base, line).toString(), entryTitle });
                    entryTitle = null;
                }
            }
            return entries;
        }

        // PLS: "FileN=address" and "TitleN=title" lines, entries in the order of N.
        static List<String[]> parsePls(final URL base, final List<String> lines) throws IOException {
            final Map<Integer, String> files = new TreeMap<>();
            final Map<Integer, String> titles = new TreeMap<>();
            for (final String line : lines) {
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are lower-cased, so File1 and FILE1 both match; the digits after the prefix
                // give the entry's number.
                final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                final String value = line.substring(equals + 1).trim();
                if (key.matches("file\\d+")) {
                    // TreeMap sorts by number, not text, so File10 comes after File2; a repeated
                    // FileN keeps its last value.
                    files.put(Integer.valueOf(key.substring(4)), value);
                } else if (key.matches("title\\d+")) {
                    titles.put(Integer.valueOf(key.substring(5)), value);
                }
            }
            final List<String[]> entries = new ArrayList<>();
            for (final Map.Entry<Integer, String> file : files.entrySet()) {
                // Each file takes the title with the same number, or null when there is none;
                // titles without a file are dropped.
                entries.add(new String[] { new URL(base, file.getValue()).toString(), titles.get(file.getKey()) });
            }
            return entries;
        }

        private static String fileName(final String address) {
            // Falls back to the whole address when it has no path segment, so a parsed entry
            // always gets a title.
            final String segment = Uri.parse(address).getLastPathSegment();
            return segment != null ? segment : address;
        }
    }

    // Saves a playlist as JSON into the app's files and loads it back.
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED; moveTo never overwrites
         * it, and load stops at its next line.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // When the loaded (or last saved) playlist was saved, in milliseconds since the epoch
        public long timestamp;

        /**
         * Given by the one-argument constructor for save(), or set by a successful load(); save()
         * needs it non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(final Context context, final String file) throws IOException {
            moveTo(LoaderState.STARTED);
            try {
                // Taken before writing, but timestamp changes only after the bytes are written and
                // closed, so a failed save keeps the previous value.
                final long savedAt = System.currentTimeMillis();
                final byte[] bytes = toJson(playlist, savedAt).toString().getBytes("UTF-8");
                moveTo(LoaderState.RUNNING);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = savedAt;
                moveTo(LoaderState.DONE);
            } catch (final JSONException e) {
                // JSON errors come out as IOException, so callers handle one exception type; state
                // is FAILED unless cancelled.
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + file, e);
            } catch (final IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        // Reads a saved playlist: FileNotFoundException when there is none, IOException when it is unreadable.
        // When cancelled meanwhile it returns with nothing loaded.
        public void load(final Context context, final String file) throws IOException {
            moveTo(LoaderState.STARTED);
            try {
                final BufferedReader reader =
                        new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                final StringBuilder text = new StringBuilder();
                try {
                    moveTo(LoaderState.RUNNING);
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancel leaves playlist and timestamp as they were, state stays CANCELLED, and
                // no exception is thrown.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text.toString());
                playlist = fromJson(json);
                timestamp = json.getLong("savedAt");
                moveTo(LoaderState.DONE);
            } catch (final JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Corrupt playlist file " + file, e);
            } catch (final IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        // The loaded playlist (null unless load succeeded).
        public Playlist getPlaylist(final Context context) {
            // The context is not used.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void moveTo(final LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long savedAt) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json removes a key whose value is null, so null fields are saved absent, and
            // string() reads them back as null.
            json.put("savedAt", savedAt);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("creator", playlist.creator);
            json.put("infoUrl", playlist.infoUrl);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("settings", playlist.settings);
            json.put("orderType", playlist.orderType);
            json.put("origLanguage", playlist.origLanguage);
            json.put("wantedLanguage", playlist.wantedLanguage);
            json.put("isFolderPlaylistType", playlist.isFolderPlaylistType);
            // Enums are stored by constant name, so renaming a constant makes files saved earlier
            // fail to load as corrupt.
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // The current index and the order array are stored as they are, so a shuffled order
            // survives the round trip; playbackState is not saved.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray order = new JSONArray();
            for (final int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("streamInfo", item.streamInfo.name());
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final JSONArray itemsJson = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                final JSONObject itemJson = itemsJson.getJSONObject(i);
                // streamInfo must be present and name a known constant; the other item strings may
                // be absent.
                items.add(new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.StreamInfo.valueOf(itemJson.getString("streamInfo")),
                        string(itemJson, "artist"), string(itemJson, "album"), string(itemJson, "year")));
            }
            // The constructor's identity order and current index are replaced below with the saved
            // ones.
            final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.creator = string(json, "creator");
            playlist.infoUrl = string(json, "infoUrl");
            playlist.artwork = string(json, "artwork");
            playlist.author = string(json, "author");
            playlist.settings = string(json, "settings");
            playlist.orderType = string(json, "orderType");
            playlist.origLanguage = string(json, "origLanguage");
            playlist.wantedLanguage = string(json, "wantedLanguage");
            playlist.isFolderPlaylistType = json.getBoolean("isFolderPlaylistType");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray order = json.getJSONArray("order");
            // The order needs exactly one entry per track, else the file counts as corrupt; its
            // values are copied as saved.
            if (order.length() != items.size()) {
                throw new JSONException("Play order does not match the tracks");
            }
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        // A string member; null when it was saved as null (absent).
        private static String string(final JSONObject json, final String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
