/*
 * Holds one playlist track, with its url, display texts, tag metadata and type, and passes it
 * between components as a Parcelable. The Builder sets only url, title, description and type,
 * leaving artist, album and year null. isSameTrack compares tracks by url alone, ignoring query,
 * fragment and letter case, while equals compares every field.
 */
package com.nordelio.camillapp.freemusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The type names are the strings of R.array.Audio587775_track_types.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public static class Builder
	{
		public String url;
		public String title;
		public String description;
		public Type type;

		public AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.url = url;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The type travels as its name, with null kept as null; the read order must match
			// writeToParcel field for field.
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	/**
	 * One shared instance is returned by empty(), so a change to its fields is seen by every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * The url without its query and fragment.
	 */
	public static String getBaseUrl(String url)
	{
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0)
			end = query;
		int fragment = url.indexOf('#');
		if (fragment >= 0 && fragment < end)
			end = fragment;
		return url.substring(0, end);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.url != null && b.url != null
				&& getBaseUrl(a.url).equalsIgnoreCase(getBaseUrl(b.url));
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * Played from its url rather than from the app's assets.
	 */
	public boolean isStream()
	{
		// A null type counts as neither an asset nor a stream.
		return type != null && type != Type.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == Type.REMOTE_FILE;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return Objects.equals(url, other.url) && Objects.equals(title, other.title) && Objects.equals(description, other.description)
				&& Objects.equals(artist, other.artist) && Objects.equals(album, other.album) && Objects.equals(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(url, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type != null ? type.name() : null);
	}
}
