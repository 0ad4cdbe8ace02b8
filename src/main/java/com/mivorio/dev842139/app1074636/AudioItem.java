package com.mivorio.dev842139.app1074636;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is an asset name inside the playlist's folder, an absolute
 * path of a local file, or an http(s) address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Track types as the screens' track arrays name them. */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_SHOUTCAST = "shoutcast";
    static final String TYPE_FEED = "feed";

    public enum StreamType {
        NONE,
        SHOUTCAST;

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }
    }

    /**
     * Returned to every caller of empty(), so a change to its fields is seen by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /**
     * Never null unless set so; writeToParcel writes it by name.
     */
    public StreamType stream = StreamType.NONE;

    public AudioItem() {
    }

    /** The track of one entry of a screen's track arrays, or null for a feed or an unknown type. */
    static AudioItem fromEntry(String file, String title, String description, String type) {
        // Feed entries and unknown types yield null, so callers must skip null items.
        if (!TYPE_ASSET.equals(type) && !TYPE_FILE.equals(type) && !TYPE_REMOTE.equals(type)
                && !TYPE_SHOUTCAST.equals(type)) {
            return null;
        }
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = title;
        item.description = description;
        if (TYPE_SHOUTCAST.equals(type)) {
            item.stream = StreamType.SHOUTCAST;
        }
        return item;
    }

    /** A shared item with nothing set, for comparing with "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return !TextUtils.isEmpty(uri);
    }

    public boolean isRemote() {
        return hasUri() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Any other uri that is not an absolute path is an asset; e.g. "intro.mp3" is,
        // "/music/intro.mp3" is not.
        return hasUri() && !isRemote() && !uri.startsWith("/");
    }

    /** A bundled track's path among the assets: its uri inside the playlist's folder, if any. */
    String assetPath(String folder) {
        // E.g. folder "rock" and uri "a.mp3" give "rock/a.mp3"; a null or empty folder leaves the
        // uri as it is.
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /** The same track: the same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and stream type are not compared.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSame(AudioItem first, AudioItem second) {
        // Two nulls are the same; null and an item never are.
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the name writeToParcel wrote; renaming a StreamType constant breaks
            // reading it.
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
