package com.ixlerel.dev2092.app92505;

// Answer of AssetMetadataTask and RemoteMetadataTask, on the main thread: the tags, or null when they can't be read.
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
