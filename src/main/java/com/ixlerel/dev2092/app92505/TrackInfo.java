/*
 * Holds four tag strings read from an audio file, storing each exactly as the caller passes it,
 * with no checks or defaults.
 */
package com.ixlerel.dev2092.app92505;

// The tags read from an audio file.
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(final String artist, final String album, final String year, final String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
