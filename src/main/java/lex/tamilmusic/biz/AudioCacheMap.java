/*
 * Keeps one CacheItem per URI in insertion order. The setters create an item on first use, while
 * the getters answer with CacheItem.empty() without storing it, so reading never adds an entry.
 * Status changes reach the single listener, which is neither parcelled nor saved, so a map rebuilt
 * by fromJson or CREATOR has no listener until setListener is called. toJson and fromJson, like
 * writeToParcel and CREATOR, write and read the same four fields for each item.
 */
package lex.tamilmusic.biz;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an item per URI, with its files in a folder under the external storage.
 * Travels in intents as a Parcelable and is kept in a file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The cache folder, relative to the external storage */
	private static final String CACHE_DIR = "Android/data/lex.tamilmusic.biz/cache";

	/**
	 * A LinkedHashMap, so JSON and parcels list the items in the order they were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** The item for a URI, added when missing */
	private CacheItem item(final String path) {
		// Only the setters and the two readers call this, so a lookup through getItem never grows
		// the map.
		CacheItem item = items.get(path);
		if (item == null) {
			item = CacheItem.empty();
			items.put(path, item);
		}
		return item;
	}

	@Override
	public void setFilePath(final String path, final String cachePath) {
		item(path).filePath = cachePath;
	}

	@Override
	public void setStatus(final String path, final CacheStatus status) {
		final CacheItem item = item(path);
		// The listener hears only real changes; setting the same status again is silent.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChange(path, status);
		}
	}

	@Override
	public void setComplete(final String path, final boolean complete) {
		item(path).complete = complete;
	}

	@Override
	public boolean contains(final String path) {
		return items.containsKey(path);
	}

	@Override
	@SuppressWarnings("deprecation")
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
	}

	@Override
	public boolean isDownloaded(final String path) {
		return getItem(path).complete;
	}

	@Override
	public CacheStatus getStatus(final String path) {
		return getItem(path).status;
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(final String path) {
		final CacheItem item = items.get(path);
		// An unknown URI gets an empty item that is not stored, so changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getFilePath(final String path) {
		return getItem(path).filePath;
	}

	@Override
	public String getFileName(final String path) {
		return new File(getFilePath(path)).getName();
	}

	/** A file in the cache folder named after the URI's last segment, prefixed by the URI's hash */
	@Override
	public String createFilePath(final String path) {
		// The hash prefix keeps apart URIs whose last segments are equal. Characters other than
		// word characters, '.' and '-' become '_', so "my song!.mp3" becomes "my_song_.mp3". A URI
		// with no last segment uses "audio".
		final String name = Uri.parse(path).getLastPathSegment();
		return new File(getCacheDirPath(), Integer.toHexString(path.hashCode()) + "_"
				+ (name == null ? "audio" : name.replaceAll("[^\\w.-]", "_"))).getPath();
	}

	@Override
	public void setProgress(final String path, final int progress) {
		item(path).progress = progress;
	}

	@Override
	public void setProgressStatus(final String path, final int progress, final CacheStatus status) {
		// Progress is set before the status, so a listener told about the status change already
		// sees the new progress.
		item(path).progress = progress;
		setStatus(path, status);
	}

	/** The items as JSON, for AudioCacheSaver */
	String toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("path", item.filePath)
					.put("status", item.status.name()).put("complete", item.complete)
					.put("progress", item.progress));
		}
		return json.toString();
	}

	/** A cache read from JSON, for AudioCacheLoader */
	static AudioCacheMap fromJson(final String text) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		final JSONObject json = new JSONObject(text);
		// Each key is a URI, and its object holds the fields that toJson writes. A missing field
		// throws JSONException.
		for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
			final String uri = keys.next();
			final JSONObject entry = json.getJSONObject(uri);
			final CacheItem item = map.item(uri);
			item.filePath = entry.getString("path");
			item.status = CacheStatus.valueOf(entry.getString("status"));
			item.complete = entry.getBoolean("complete");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The count comes first, and each item follows as URI, path, status name, complete as 1 or
		// 0, and progress. CREATOR reads them back in this exact order.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.complete ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// The loop runs count times. A count of 0 or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.complete = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
