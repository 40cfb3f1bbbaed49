package com.ixlerel.dev2092.app92505;

// Statistics of a SHOUTcast live stream, as its /7.html page gives them, with the song now playing.
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ResolvedTrack(final int currentListeners, final int online, final int peakListeners,
                         final int maxListeners, final int uniqueListeners, final int bitrate,
                         final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    // The shared instance meaning "no statistics"; compare by identity.
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    // The current song title, "" if none.
    public String getDescription() {
        return songTitle;
    }
}
