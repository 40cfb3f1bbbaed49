package com.ixlerel.dev2092.app92505;

// What a playlist manager is doing with its playlist, or how its last job ended.
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * Each job has in-progress, done, error and cancelled values; saving has no cancelled one.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
