package com.ixlerel.dev2092.app92505;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Background lookup of a track's details; the screens keep the running one to cancel it.
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // The tags the retriever has been given a source for; "" for missing ones.
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        return new TrackInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
