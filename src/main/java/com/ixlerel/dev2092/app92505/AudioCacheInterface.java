/*
 * Each track call takes the track's uri string as its key; only setCurrentFile and mergeCache take
 * a file name instead.
 */
package com.ixlerel.dev2092.app92505;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to the screens bound to it.
 */
public interface AudioCacheInterface {

    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getCachedPath(String fromUri);

    String getFileName(String fromUri);

    void setCurrentFile(String filename);

    void mergeCache(String filename);
}
