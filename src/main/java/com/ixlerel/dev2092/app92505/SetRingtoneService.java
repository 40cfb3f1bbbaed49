/*
 * onHandleIntent reads the item, asset folder and tone type from the intent and runs setTone. It
 * turns the boolean result into one of two local broadcasts. setTone picks a public directory for
 * the type, gets a stream from openTrack and fills the media store columns. It then writes the
 * file through one of two storage paths, by SDK level, before setting the default. copy and
 * mimeType are helpers it uses.
 */
package com.ixlerel.dev2092.app92505;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Makes a track the default ringtone, notification sound or alarm sound: copies the bundled file (or the
// downloaded copy of a remote file) to shared storage, registers it with the media store and sets it as
// the default of the type. Broadcasts RINGTONE_SET or ERROR locally when done.
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev2092.app92505.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.ixlerel.dev2092.app92505.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ixlerel.dev2092.app92505.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Stays false unless setTone returns true, so a caught IOException or RuntimeException
        // also ends in ACTION_ERROR.
        boolean done = false;
        try {
            // A missing ringtone type extra falls back to TYPE_RINGTONE.
            done = setTone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Every category of an intent must be in a receiver's filter, so listeners have to list
        // CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setTone(final AudioItem item, final String folder, final int type) throws IOException {
        // A live stream has no file to copy, so it fails at once, as does a missing item.
        if (item == null || item.streamInfo.isLive()) return false;

        final String directoryName;
        // Each supported type maps to its public directory, for example TYPE_NOTIFICATION to
        // DIRECTORY_NOTIFICATIONS; any other type fails before a stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        final InputStream in = openTrack(item, folder);
        if (in == null) return false;

        // The name is the uri's last path segment, so "tones/bell.mp3" gives "bell.mp3". With no
        // segment there is nothing to name the file, so the input is closed and the call fails.
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            in.close();
            return false;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // Exactly one of the three flags is true, the one matching the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        final Uri toneUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the shared file, and the track is written through its uri
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            toneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert closes the input itself, since no copy will run to do it.
            if (toneUri == null) {
                in.close();
                return false;
            }
            try {
                // copy closes the media store output, and the finally closes the input even when
                // writing throws.
                copy(in, getContentResolver().openOutputStream(toneUri));
            } finally {
                in.close();
            }
        } else {
            final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The mkdirs result is not checked; if the directory cannot be made, the
            // FileOutputStream below throws and onHandleIntent catches it.
            directory.mkdirs();
            final File file = new File(directory, fileName);
            try {
                copy(in, new FileOutputStream(file));
            } finally {
                in.close();
            }
            final String path = file.getAbsolutePath();
            // DATA and SIZE are set only on this path, after the copy, so the length is that of
            // the written file.
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());

            // Replace an earlier entry of the same file
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // getContentUriForPath picks the internal or external audio table from the path, and
            // the delete and insert both use that table.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            toneUri = getContentResolver().insert(contentUri, values);
            if (toneUri == null) return false;
        }

        // Reached only with a non-null toneUri from either branch.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
        return true;
    }

    // The bundled file from the assets, or the downloaded copy of a remote file; null when there is none.
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or empty folder
            // opens the uri as it is.
            final String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        // The screen's cache file is named after the screen, which the asset folder starts with.
        if (folder == null || folder.length() == 0) return null;
        final int slash = folder.indexOf('/');
        // Folder "main/sounds" gives screen "main"; a folder without a slash is used whole.
        final String screen = slash != -1 ? folder.substring(0, slash) : folder;
        final String cached = AudioCacheMap.getDownloadedPath(screen, item.uri);
        return cached != null ? new FileInputStream(cached) : null;
    }

    // Closes the output; the caller, which opened the input, closes that.
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so the last partial buffer is written
            // with its true count.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String mimeType(final String fileName) {
        final String name = fileName.toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".m4a") || name.endsWith(".aac")) return "audio/mp4";
        return "audio/*";
    }
}
