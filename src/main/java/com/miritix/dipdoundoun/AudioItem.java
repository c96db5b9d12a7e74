/*
 * Parcelable value for one playlist entry. The constructor fixes uri, title, description and the
 * final type; artist, album and year are set afterwards and travel through writeToParcel and
 * CREATOR in the same order. sameAs ignores those three tag fields, so an item keeps its identity
 * after its tags are filled in. isRemote decides by type and by an http or https uri, and
 * hasShareableUri follows it.
 */
package com.miritix.dipdoundoun;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (uri = file name inside the playlist's asset folder), a remote
 * file, a live stream, or a feed not yet expanded into its episodes.
 */
public class AudioItem implements Parcelable {

    /** Kind of track; the resource arrays name them in lower case. */
    public enum Type {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track types array entry; an unknown or empty name is an asset. */
        public static Type fromString(String name) {
            for (Type t : values()) {
                // equalsIgnoreCase with a null name matches nothing, so null also falls through to
                // ASSET.
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no other item. */
    public static AudioItem empty() {
        // Its null uri makes sameAs false even when the item is compared with itself.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a remote file or a live stream with an http(s) uri. */
    public boolean isRemote() {
        return (type == Type.REMOTE || type == Type.STREAM) && uri != null && uri.matches("(?i)https?://.+");
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** Same track: same uri, type, title and description. */
    public boolean sameAs(AudioItem other) {
        // The uri must be non-null and equal, while title and description may both be null and
        // still match.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && equal(title, other.title) && equal(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The first item gets its own null check here, so areSame(null, x) is false rather than
        // throwing.
        return a != null && a.sameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type is written by name and read back with valueOf; the read order in CREATOR must
        // mirror this write order field for field.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor takes only four values, so the three tag fields are assigned after
            // it.
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
