package com.ixlerel.dev2092.app92505;

public final class TrackResolver {

    // Answer of StreamStatsTask, on the main thread.
    public interface PlaylistCallback {
        void onResolved(ResolvedTrack track);

        // code: see StreamStatsTask
        void onError(String uri, int code);
    }
}
