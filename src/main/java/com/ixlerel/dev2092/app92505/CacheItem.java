package com.ixlerel.dev2092.app92505;

/**
 * What the audio cache knows about one track (keyed by its uri in {@link AudioCacheMap}).
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    // true when the downloaded file is kept in the cache directory
    public boolean stored;
    public String path = "";
    // saved playback position
    public int progress;

    CacheItem() {
    }

    CacheItem(final CacheItem other) {
        state = other.state;
        stored = other.stored;
        path = other.path;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
