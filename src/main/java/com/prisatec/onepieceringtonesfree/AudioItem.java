/*
 * Carries a track's texts and its source between screens and the player as a Parcelable. Two items
 * are equal only when every field matches, while isSameTrack compares just the normalized address,
 * ignoring case, to find one track under differing texts. The source decides what can be
 * downloaded and what address can be shown.
 */
package com.prisatec.onepieceringtonesfree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is a file name in the playlist's asset folder for an asset, a
 * remote file for a url item, or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from; the names are the track types of the resource arrays in lower
     * case.
     */
    public enum Source
    {
        ASSET, URL, STREAM;

        public boolean isStream()
        {
            return this == STREAM;
        }

        /**
         * An unknown or missing type is read as an asset.
         */
        static Source fromType(String type)
        {
            for (Source source : values())
            {
                // equalsIgnoreCase gives false for null, so a missing type falls through to ASSET.
                if (source.name().equalsIgnoreCase(type)) return source;
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Source source = Source.ASSET;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A null url makes it neither downloadable nor shown, and never the same track as another.
     */
    static AudioItem placeholder()
    {
        return new AudioItem(null, "", "", Source.ASSET);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isDownloadable()
    {
        return source == Source.URL && url != null && url.length() > 0;
    }

    /**
     * Remote tracks show their address in shared text; an asset's file name means nothing to
     * others.
     */
    public boolean showsUrl()
    {
        return source != Source.ASSET && url != null && url.length() > 0;
    }

    /**
     * Drops surrounding blanks and trailing slashes, so "http://a/b/" and "http://a/b" are one
     * address.
     */
    static String normalizeUrl(String url)
    {
        String normalized = url.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Two null urls do not count as one track.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && source == other.source;
    }

    @Override
    public int hashCode()
    {
        // Only the url is hashed, which agrees with equals since equal items share a url.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The first three strings go straight to the constructor as url, title and
            // description, in written order; the source is set after, from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that is not a Source, which writeToParcel never writes.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
