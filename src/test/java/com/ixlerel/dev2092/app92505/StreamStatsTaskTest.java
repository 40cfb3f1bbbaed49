/*
 * Tests StreamStatsTask against the TestHost's local server. Each case serves a page at /7.html,
 * runs the task on a stream address and waits for its first callback. It then checks either the
 * parsed statistics or the negative error code.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamStatsTaskTest {
    private static final String LIVE = "http://127.0.0.1:8089/live";

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Fetches the stream's statistics with a page served at /7.html: its first answer, the stats or the error code. */
    private Object resolve(final String uri, final int status, final String page) {
        host.serve("/7.html", status, "text/html", page);
        // A one-slot array lets the anonymous callback store its answer where the test thread,
        // polling through waitFor, can read it.
        final Object[] answer = new Object[1];
        new StreamStatsTask(new TrackResolver.PlaylistCallback() {
            @Override
            public void onResolved(final ResolvedTrack track) {
                // Only the first resolved track is kept. An error, by contrast, is written
                // unconditionally, and it must name the address that was asked for.
                if (answer[0] == null) answer[0] = track;
            }

            @Override
            public void onError(final String failed, final int code) {
                assertEquals(uri, failed);
                answer[0] = code;
            }
        }).execute(uri);
        // waitFor pumps the main looper while polling, and gives up after about 10 s, failing the
        // test.
        assertTrue(host.waitFor(() -> answer[0] != null));
        return answer[0];
    }

    @Test
    public void aPlainStatsPageIsParsedWithCommasInTheSong() {
        // Seven comma-separated fields are read in order: current, online, peak, max, unique,
        // bitrate and song. Everything after the sixth comma becomes the song, so "Song, with
        // comma" keeps its own comma.
        final ResolvedTrack track = (ResolvedTrack) resolve(LIVE, 200, "12, 0, 30, 200, 10, 64, Song, with comma\n");
        assertEquals(12, track.currentListeners);
        assertEquals(0, track.online);
        assertEquals(30, track.peakListeners);
        assertEquals(200, track.maxListeners);
        assertEquals(10, track.uniqueListeners);
        assertEquals(64, track.bitrate);
        assertEquals("Song, with comma", track.getDescription());
    }

    @Test
    public void badPagesGiveTheirErrorCodes() {
        // -3 is returned for HTML whose body is not a stats line: here it has three fields, and
        // the next page has seven non-numeric ones.
        assertEquals(-3, resolve(LIVE, 200, "<html><body>5,1,9</body></html>"));
        assertEquals(-3, resolve(LIVE, 200, "<html><body><h1>Error</h1><p>Sorry, the server is down, try later, "
                + "or ask us, or wait, or else</p></body></html>"));
        // A body of only whitespace gives -2, not -3.
        assertEquals(-2, resolve(LIVE, 200, "<html><body> </body></html>"));
        // A non-200 status gives -1 even when the body would parse, as does an address that cannot
        // be fetched.
        assertEquals(-1, resolve(LIVE, 404, "<html><body>5,1,9,100,4,128,Song</body></html>"));
        assertEquals(-1, resolve("not an address", 200, ""));
    }
}
