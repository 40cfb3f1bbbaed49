/*
 * Turns the first asset file descriptor given to the task into a TrackInfo through readTags and
 * hands that result, or null on failure, to the callback in onPostExecute.
 */
package com.ixlerel.dev2092.app92505;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a bundled audio file from its asset file descriptor (which it closes).
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further ones are ignored and not closed here.
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
