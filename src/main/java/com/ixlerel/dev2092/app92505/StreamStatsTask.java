package com.ixlerel.dev2092.app92505;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Fetches the statistics page (/7.html) of a SHOUTcast live stream and parses its comma-separated body:
// current listeners, status (1 = online), peak listeners, max listeners, unique listeners, bitrate, song title.
// Reports onResolved(track), or onError(uri, code) with
//   -1: the page could not be fetched (bad address, I/O error, HTTP status other than 200);
//   -2: the page came back empty (no data now; worth asking again later);
//   -3: the page is not a 7.html (too few fields or fields that are not numbers, e.g. an HTML error page).
// The screens remember the uri for -1 and -3 and do not ask again. After an error onResolved(ResolvedTrack.empty())
// follows, so that a lookup always ends (the screens then show the track without statistics).
// Nothing is reported once cancelled.
public class StreamStatsTask extends MetadataTask<String, ResolvedTrack> {
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static final int ERROR_FETCH = -1;
    static final int ERROR_NO_DATA = -2;
    static final int ERROR_NOT_STATS = -3;

    private final TrackResolver.PlaylistCallback callback;
    private String uri;
    private int errorCode;

    public StreamStatsTask(final TrackResolver.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedTrack doInBackground(final String... uris) {
        uri = uris[0];
        final String page;
        try {
            page = fetch(uri);
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        final String body = bodyText(page).trim();
        if (body.length() == 0) {
            errorCode = ERROR_NO_DATA;
            return null;
        }
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_NOT_STATS;
            return null;
        }
        try {
            return new ResolvedTrack(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ResolvedTrack track) {
        if (track != null) {
            callback.onResolved(track);
        } else {
            callback.onError(uri, errorCode);
            callback.onResolved(ResolvedTrack.empty());
        }
    }

    private static String fetch(final String streamUri) throws IOException {
        final URL stream = new URL(streamUri);
        final URL statsPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) statsPage.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // The text inside <body ...>...</body>, or the whole page when it has no body element.
    private static String bodyText(final String page) {
        final Matcher matcher = BODY.matcher(page);
        return matcher.find() ? matcher.group(1) : page;
    }
}
