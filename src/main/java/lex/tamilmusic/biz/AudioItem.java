package lex.tamilmusic.biz;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's URI is a file name relative to the playlist's asset folder.
 * Artist, album and year are null unless the saved playlist holds them.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String artist;
	private final String album;
	private final String year;

	public AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this(uri, title, description, type, null, null, null);
	}

	public AudioItem(final String uri, final String title, final String description, final TrackType type,
			final String artist, final String album, final String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public TrackType getType() {
		return type;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Not remote, no scheme and not an absolute path: a file in the playlist's asset folder.
	 */
	public boolean isAsset() {
		return uri != null && !isRemote() && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
	}

	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	/**
	 * Same URI, title and type; two nulls are the same, a null and an item are not.
	 */
	public static boolean isSame(final AudioItem a, final AudioItem b) {
		if (a == null || b == null) return a == b;
		return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title) && a.type == b.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
