/*
 * Runs download requests on the IntentService worker thread and reports each stage through
 * LocalBroadcastManager. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands a
 * ProgressListener to HttpDownloader.download, whose callbacks become PROGRESS broadcasts. Cancel
 * requests arrive through onStartCommand on the main thread and set the volatile cancelled flags
 * on the service and the current listener, which the worker thread reads; onDestroy sets the same
 * flags. broadcastManager is set in onCreate and must exist before any broadcast is sent. Every
 * broadcast copies the source intent's extras so receivers can match it to their request.
 */
package com.ixlerel.dev2092.app92505;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads files in a background thread and
 * reports start, progress, completion, errors and cancellation through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * to decide whether a cancel request targets the running download.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Once set, this flag is not cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that a cancel reaches the transfer in progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file from URL and stores it on device
     *
     * @return File on disk if successful, or the existing file when not overwriting
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent sourceIntent) {
        File toFile = null;
        // With a null source or target, nothing is downloaded and null is returned, so no
        // DOWNLOADED broadcast follows.
        if (null != fromUri && null != toPath) {
            File downloadPath = new File(toPath);
            // A directory target gets a file name guessed from the URL; the
            // IllegalArgumentException below is not caught in this class.
            if (downloadPath.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (null == fileName)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                downloadPath = new File(downloadPath, fileName);
            }
            toFile = downloadPath;
            // When overwrite is false and the file already exists, the existing file is returned
            // without any transfer, and the caller still reports it as downloaded.
            if (overwrite || !downloadPath.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (null != wl) {
                        // Not reference-counted, so the single release in the finally block frees
                        // the lock no matter how often it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException uox) {
                            // A failed acquire is only logged; the download still goes ahead
                            // without the lock.
                            uox.printStackTrace();
                        }
                    }

                    final String toPathValidated = downloadPath.getAbsolutePath();

                    // announce that the download has started
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADING");
                    progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != sourceIntent) {
                        progressIntent.putExtras(sourceIntent.getExtras());
                    }
                    progressIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
                    progressIntent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", toPathValidated);
                    broadcastManager.sendBroadcast(progressIntent);

                    // The listener gets its own copy of the source intent for building progress
                    // broadcasts.
                    progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    HttpDownloader.download(fromUri, downloadPath, acceptHeader,
                            unacceptableMimeTypes, progressListener);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), sourceIntent);
                    toFile = null;
                } finally {
                    // isHeld guards the release, since the lock may never have been acquired.
                    if (null != wl && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }
        return toFile;
    }

    private void broadcastError(final String fromUri, final String msg, final Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE", msg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(final String fromUri, final Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (null != progressListener) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        currentUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev2092.app92505.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev2092.app92505.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.OVERWRITE", true);
        if (null != currentUri && null != toPath) {
            final File downloaded = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel is checked first, so a transfer that stopped early is reported as cancelled
            // rather than as downloaded.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (null != downloaded) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (null != intent) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", currentUri);
                downloadedIntent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", downloaded.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else if (null == intent.getAction()) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (null != action) {
                // This runs on the main thread, so it can flag the download that the worker thread
                // is busy with.
                if (action.equals("com.ixlerel.dev2092.app92505.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                    final long cancelTimeStamp = intent.getLongExtra("com.ixlerel.dev2092.app92505.extra.TIMESTAMP", 0);
                    // A zero timestamp on either side matches anything; otherwise only a cancel at
                    // least as new as the running request applies, e.g. running 100 and cancel 50
                    // gives false, cancel 100 or 150 gives true.
                    final boolean cancelThis = 0 == cancelTimeStamp || 0 == timestamp || cancelTimeStamp >= timestamp;
                    // && binds tighter than ||, so a null URI cancels whatever is running, while a
                    // non-null URI must be non-empty, equal currentUri and pass the timestamp
                    // check.
                    if (null == fromUri || 0 < fromUri.length() && fromUri.equals(currentUri) && cancelThis) {
                        cancelled = true;
                        if (null != progressListener) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(currentUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still handed on, so it is queued and later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader's transfer callbacks to PROGRESS broadcasts and reports the cancelled
     * flag back to the transfer.
     */
    final class ProgressListener implements HttpDownloader.TransferCallback {

        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker reads it in
         * onProgress.
         */
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor: 100 MiB gives 5 MiB, 10 MiB gives
            // 0.5 MiB and so 2 MiB, and an unknown total of 0 also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long bytesDone) {
            // No PROGRESS broadcast is sent after a cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytesDone, totalBytes, sourceIntent);
            }
            // Returns true once the download has been cancelled.
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, final long bytesDone,
                                   final long totalBytes, final Intent sourceIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != sourceIntent) {
            progressIntent.putExtras(sourceIntent.getExtras());
        }
        progressIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PROGRESS_BYTES", bytesDone);
        progressIntent.putExtra("com.ixlerel.dev2092.app92505.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
