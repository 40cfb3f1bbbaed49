/*
 * Immutable track value that can also travel in Parcels; streamInfo decides between asset and
 * streamed handling, and matches compares two items by uri and title only.
 */
package com.ixlerel.dev2092.app92505;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: a bundled file, a remote file or a live stream.
public class AudioItem implements Parcelable {

    public enum StreamInfo {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Shared instance returned by empty(), so callers get the same object each time; it is an
     * ASSET item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final StreamInfo streamInfo;

    public AudioItem(final String uri, final String title, final String description, final StreamInfo streamInfo) {
        this(uri, title, description, streamInfo, "", "", "");
    }

    public AudioItem(final String uri, final String title, final String description, final StreamInfo streamInfo,
                     final String artist, final String album, final String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /**
     * REMOTE and LIVE both count as streams; only LIVE also answers true to isLive.
     */
    public boolean isStream() {
        return streamInfo != StreamInfo.ASSET;
    }

    /**
     * Only an http or https uri counts as valid; a null uri gives false.
     */
    public boolean isValid() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Description, stream kind and tags are not compared, so two items that differ only there
     * still match; a null field equals only null.
     */
    public boolean matches(final AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null on either side gives false: a null a fails here, and a null b fails inside matches.
     */
    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        return a != null && a.matches(b);
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must stay in step with createFromParcel: uri, title, description, stream
        // kind name, artist, album, year. streamInfo must not be null, because its name is
        // written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamInfo.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The stream kind is read back through valueOf, so renaming an enum constant breaks
            // reading items parcelled under the old name.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamInfo.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
