package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: per track uri, its {@link CacheItem}. It holds at most {@code maxSize} items; when it grows
 * past that, the oldest items go and their downloaded files are deleted (reported to the {@link DeleteListener}).
 * Every change of an item is reported to the {@link StatusListener}. The index is kept as a JSON file in the app's
 * files directory; the downloaded files live in one directory for the whole app.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    @Nullable
    public DeleteListener deleteListener;
    @Nullable
    public StatusListener statusListener;

    private final int maxSize;
    // oldest first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, @Nullable final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev2092.app92505/files/audio_cache").getAbsolutePath();
    }

    public String getFileName(final String key) {
        return URLUtil.guessFileName(key, null, null);
    }

    public String getCachedPath(final String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    public String getTempPath(final String key) {
        return new File(System.getProperty("java.io.tmpdir"), getFileName(key)).getAbsolutePath();
    }

    // The downloaded copy of a track in the index of a screen (whose index file is named after it), if the file exists.
    @Nullable
    static String getDownloadedPath(final String screen, final String key) {
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(screen + "_cache.dat");
        if (cacheMap == null || !cacheMap.hasCachedFile(key)) return null;
        final String path = cacheMap.getCachedPath(key);
        return new File(path).exists() ? path : null;
    }

    public synchronized boolean containsItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasCachedFile(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setItemStatus(final String key, @Nullable final CacheItem.CacheState state) {
        final CacheItem.CacheState newState = state != null ? state : CacheItem.CacheState.NONE;
        final CacheItem.CacheState changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.state != newState ? newState : null;
            item.state = newState;
        }
        notifyChanged(key, changed);
    }

    public void setItemFlag(final String key, final boolean stored) {
        final CacheItem.CacheState changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.stored != stored ? item.state : null;
            item.stored = stored;
        }
        notifyChanged(key, changed);
    }

    public void setItemPath(final String key, @Nullable final String path) {
        final String newPath = path != null ? path : "";
        final CacheItem.CacheState changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = !item.path.equals(newPath) ? item.state : null;
            item.path = newPath;
        }
        notifyChanged(key, changed);
    }

    public void setItemProgress(final String key, final int progress) {
        final CacheItem.CacheState changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.progress != progress ? item.state : null;
            item.progress = progress;
        }
        notifyChanged(key, changed);
    }

    /**
     * Sets the stored flag (bit 1 of {@code flags}) and the state of an item.
     */
    public void setItem(final String key, final int flags, @Nullable final CacheItem.CacheState state) {
        final boolean stored = (flags & 1) != 0;
        final CacheItem.CacheState newState = state != null ? state : CacheItem.CacheState.NONE;
        final CacheItem.CacheState changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.stored != stored || item.state != newState ? newState : null;
            item.stored = stored;
            item.state = newState;
        }
        notifyChanged(key, changed);
    }

    /**
     * Adds the items of {@code other} to this map. For a track both know, the other's state, path and position win,
     * and the track stays stored if either map has it stored.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> otherItems = new ArrayList<>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
            }
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : otherItems) {
                final CacheItem mine = items.remove(entry.getKey());
                final CacheItem merged = entry.getValue();
                if (mine != null) {
                    merged.stored = merged.stored || mine.stored;
                    if (merged.path.length() <= 0) {
                        merged.path = mine.path;
                    }
                }
                items.put(entry.getKey(), merged);
            }
            evict();
        }
    }

    /**
     * Replaces the items of this map with those of the index file {@code filename} in the app's files directory.
     * Stops, leaving the map as it was, when {@code cancelToken} is cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such index file
     */
    public void load(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (cancelToken.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, read);
            }
        }
        final LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (cancelToken.isCancelled()) {
                    return;
                }
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.stored = object.getBoolean("stored");
                item.path = object.getString("path");
                item.progress = object.getInt("progress");
                loaded.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache index " + filename + ": " + e.getMessage(), e);
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
            evict();
        }
    }

    /**
     * Writes the items of this map to the index file {@code filename} in the app's files directory.
     * Writes nothing when {@code cancelToken} is cancelled before the file is written.
     */
    public void save(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                    final CacheItem item = entry.getValue();
                    final JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("state", item.state.name());
                    object.put("stored", item.stored);
                    object.put("path", item.path);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            final byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            if (cancelToken.isCancelled()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache index " + filename + ": " + e.getMessage(), e);
        }
    }

    // the item for key, added (as the newest) when missing; call holding the lock
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    // drops the oldest items beyond maxSize and deletes their stored files; call holding the lock
    private void evict() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            if (eldest.getValue().stored) {
                final String path = getCachedPath(eldest.getKey());
                final boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    private void notifyChanged(final String key, @Nullable final CacheItem.CacheState state) {
        final StatusListener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
