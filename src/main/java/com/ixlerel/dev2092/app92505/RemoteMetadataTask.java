/*
 * Opens the first given address with MediaMetadataRetriever, reads its tags through the inherited
 * readTags and hands the resulting TrackInfo to the callback. A runtime failure while opening or
 * reading yields null.
 */
package com.ixlerel.dev2092.app92505;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a remote audio file from its address.
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used, and an empty header map is sent with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The release failure is swallowed because an exception thrown from finally would
            // replace the value or null already being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
