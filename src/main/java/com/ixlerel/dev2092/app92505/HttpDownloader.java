package com.ixlerel.dev2092.app92505;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads the body of an HTTP GET into a file.
 */
final class HttpDownloader {

    /**
     * Follows a transfer: told the total size, asked for the chunk size, told the bytes done after each chunk.
     */
    interface TransferCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long bytesDone);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the body at {@code url} to {@code file} in chunks of the callback's buffer size, reporting the total
     * (-1 when the server does not say) and the bytes done after each chunk. When the callback asks to stop, the
     * partial file is deleted and the method returns.
     *
     * @throws IOException on an HTTP status other than 2xx, a content type in {@code unacceptableMimeTypes}, or a
     *                     failed transfer (the partial file is deleted)
     */
    static void download(final String url, final File file, final String accept,
                         final Collection<String> unacceptableMimeTypes, final TransferCallback callback)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Download failed: HTTP " + status + " " + connection.getResponseMessage() + " (" + url + ")");
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Download failed: unacceptable content type " + mimeType + " (" + url + ")");
                }
            }
            callback.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[callback.getBufferSize()];
                    long bytesDone = 0;
                    boolean end = false;
                    boolean stop = false;
                    while (!end && !stop) {
                        int filled = 0;
                        while (filled < buffer.length) {
                            final int read = in.read(buffer, filled, buffer.length - filled);
                            if (read < 0) {
                                end = true;
                                break;
                            }
                            filled += read;
                        }
                        out.write(buffer, 0, filled);
                        bytesDone += filled;
                        stop = callback.onProgress(bytesDone);
                    }
                    complete = !stop;
                }
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
