package com.ixlerel.dev2092.app92505;

/**
 * The audio cache settings of this app: the cache is on, tracks are downloaded only when asked.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean autoDownload() {
        return false;
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
