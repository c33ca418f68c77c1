/*
 * Runs playlist jobs as a started service. onStartCommand turns each LOAD, EXPAND or SAVE intent
 * into a job, counts it under the class lock and queues it on a single worker thread, so jobs run
 * one at a time in the order they arrived. Each job sets the shared static status and then reports
 * its outcome by broadcast; callers and the worker both read and replace the static playlist
 * field. parseEntries and entry turn M3U or PLS text into tracks for EXPAND, read gathers a
 * stream's text, and toJson and fromJson map a Playlist to and from the saved file.
 */
package lex.tamilmusic.biz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads, expands and saves the screen's playlist, one job at a time on a worker thread. LOAD reads
 * the JSON file in the app's files (missing, unreadable, or expanded longer ago than
 * MAX_AGE_MILLISECS, 0 meaning any age: PLAYLIST_NOT_LOADED; later saves keep the time it was
 * expanded); EXPAND fills the playlist handed over through setPlaylist from the
 * four track arrays, a playlist-type entry (an M3U or PLS file in the asset folder or at an http
 * URL) giving its entries, and saves afterwards when SAVE_AFTER_EXPANDING; SAVE writes the file.
 * The playlist travels through getPlaylist and setPlaylist, not through intents.
 */
public class Audio51906_PlaylistManager extends Service {

	private static final String TAG = "PlaylistManager";
	/**
	 * Group 1 is the length, which may be negative, and group 2 is the text after the comma. For
	 * example, "#EXTINF:-1,Radio" gives "-1" and "Radio".
	 */
	private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?\\d+)[^,]*,?(.*)");
	/**
	 * The match ignores case. For example, "File2=song.mp3" gives "File", "2" and "song.mp3"; the
	 * value keeps any leading space until parseEntries trims it.
	 */
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)\\s*=(.*)");

	/**
	 * Volatile, so that a playlist published by the worker thread can be seen by main-thread
	 * callers of getPlaylist without a lock.
	 */
	private static volatile Playlist playlist;
	/**
	 * The application (the process) whose jobs the status and count below describe; another
	 * application's questions get NONE and false.
	 */
	private static Context owner;
	/**
	 * status and jobs are guarded by the class lock, because every static synchronized method and
	 * the synchronized block in onStartCommand lock on the class.
	 */
	private static PlaylistStatus status = PlaylistStatus.NONE;
	private static int jobs;

	/**
	 * A single thread, so a LOAD queued behind an EXPAND sees the expanded result, and two jobs
	 * never touch the playlist at the same time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * Compares application contexts by identity, so a caller from a newer process than the one
	 * that last started a job gets NONE.
	 */
	public static synchronized PlaylistStatus getStatus(final Context context) {
		return owner == context.getApplicationContext() ? status : PlaylistStatus.NONE;
	}

	/** True while a job is queued or running. */
	public static synchronized boolean isStarted(final Context context) {
		return owner == context.getApplicationContext() && jobs > 0;
	}

	public static boolean isExpanding(final Context context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static boolean isSaving(final Context context) {
		return getStatus(context) == PlaylistStatus.SAVING;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		final File file = new File(getFilesDir(), intent.getStringExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILENAME"));
		// Captured when the command arrives, so EXPAND and SAVE work on the playlist set before
		// startService, even if setPlaylist replaces it while the job waits in the queue.
		final Playlist target = playlist;
		final Runnable job;
		if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.LOAD".equals(action)) {
			// A missing extra gives 0, which load treats as any age.
			final long maxAge = intent.getLongExtra("lex.tamilmusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0);
			job = new Runnable() {
				@Override
				public void run() {
					load(file, maxAge);
				}
			};
		} else if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.EXPAND".equals(action)) {
			// Kept in the order expand reads them: files, titles, descriptions, types. A missing
			// extra gives resource id 0, which makes getStringArray fail and the job report
			// ERROR_EXPANDING.
			final int[] arrays = { intent.getIntExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILES_RES_ID", 0),
					intent.getIntExtra("lex.tamilmusic.biz.PlaylistManager.extra.TITLES_RES_ID", 0),
					intent.getIntExtra("lex.tamilmusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					intent.getIntExtra("lex.tamilmusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0) };
			// A null saveTo tells expand not to save afterwards.
			final File saveTo = intent.getBooleanExtra("lex.tamilmusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					? file : null;
			job = new Runnable() {
				@Override
				public void run() {
					expand(target, arrays, saveTo);
				}
			};
		} else if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.SAVE".equals(action)) {
			job = new Runnable() {
				@Override
				public void run() {
					save(target, file);
				}
			};
		} else {
			// An unknown action queues nothing and leaves the job count unchanged.
			return START_NOT_STICKY;
		}
		synchronized (Audio51906_PlaylistManager.class) {
			// A different application context means a new process owns the counters, so the
			// previous owner's status and count are dropped before this job is counted.
			if (owner != getApplicationContext()) {
				owner = getApplicationContext();
				status = PlaylistStatus.NONE;
				jobs = 0;
			}
			// The count rises before the job is queued, so isStarted is already true when
			// startService returns.
			jobs++;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The finally block makes sure the count drops even when a job throws.
				// stopSelf(startId) stops the service only when this is the newest start, so jobs
				// queued later keep it alive.
				try {
					job.run();
				} finally {
					synchronized (Audio51906_PlaylistManager.class) {
						jobs--;
					}
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown takes no new jobs but still runs the ones already queued.
		worker.shutdown();
		super.onDestroy();
	}

	private static synchronized void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
	}

	/** Sets the status and broadcasts it as the given action, with the STATUS extra. */
	private void report(final PlaylistStatus newStatus, final String broadcast) {
		// The status is set before the broadcast goes out, so a receiver that calls getStatus sees
		// the new value. Expanding and saving errors share the ERROR action, and the STATUS extra
		// tells them apart.
		setStatus(newStatus);
		final Intent intent = new Intent(broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.STATUS", newStatus.name());
		sendBroadcast(intent);
	}

	private void load(final File file, final long maxAge) {
		setStatus(PlaylistStatus.LOADING);
		try {
			// read closes the file stream. A missing file throws FileNotFoundException, which is
			// an IOException and is caught below.
			final Playlist loaded = fromJson(new JSONObject(read(new FileInputStream(file))));
			// The saved playlist is fresh when its age is at most maxAge. For example, with maxAge
			// 3600000 and a playlist expanded 7200000 ms ago, 7200000 > 3600000, so the code falls
			// through to NOT_LOADED and leaves the static playlist unchanged.
			if (maxAge == 0 || System.currentTimeMillis() - loaded.expandedAt <= maxAge) {
				playlist = loaded;
				report(PlaylistStatus.LOADED, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_LOADED");
				return;
			}
		} catch (final IOException e) {
			Log.w(TAG, "Saved playlist not read: " + e);
		} catch (final JSONException e) {
			Log.w(TAG, "Saved playlist not read: " + e);
		} catch (final IllegalArgumentException e) {
			Log.w(TAG, "Saved playlist not read: " + e);
		}
		// Reached both when reading fails and when the saved playlist is too old.
		report(PlaylistStatus.NOT_LOADED, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	}

	private void expand(final Playlist target, final int[] arrays, final File saveTo) {
		setStatus(PlaylistStatus.EXPANDING);
		try {
			final Resources resources = getResources();
			// The four arrays are read in parallel by index. A titles, descriptions or types array
			// shorter than files throws ArrayIndexOutOfBoundsException, which the catch below
			// turns into ERROR_EXPANDING.
			final String[] files = resources.getStringArray(arrays[0]);
			final String[] titles = resources.getStringArray(arrays[1]);
			final String[] descriptions = resources.getStringArray(arrays[2]);
			final String[] types = resources.getStringArray(arrays[3]);
			for (int i = 0; i < files.length; i++) {
				final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromName(types[i]));
				if (item.getType() == TrackType.PLAYLIST) {
					// A remote playlist file is fetched from its URL. Any other file opens from
					// the assets under the target's folder.
					final InputStream in = item.isRemote() ? new URL(item.getUri()).openStream()
							: getAssets().open(target.getFolder() + "/" + item.getUri());
					for (final AudioItem entry : parseEntries(read(in), item)) {
						target.add(entry);
					}
				} else {
					target.add(item);
				}
			}
			// The time is stamped only after every item has been added, and LOAD compares it with
			// maxAge later.
			target.expandedAt = System.currentTimeMillis();
		} catch (final Exception e) {
			Log.w(TAG, "Playlist not expanded: " + e);
			report(PlaylistStatus.ERROR_EXPANDING, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR");
			return;
		}
		playlist = target;
		report(PlaylistStatus.EXPANDED, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		// The save runs in the same job on the worker, so the status goes from EXPANDED to SAVING
		// before the next queued job starts.
		if (saveTo != null) save(target, saveTo);
	}

	private void save(final Playlist target, final File file) {
		setStatus(PlaylistStatus.SAVING);
		try {
			// With no playlist set through setPlaylist, SAVE reports ERROR_SAVING.
			if (target == null) throw new IOException("No playlist to save");
			// The file is overwritten from the start each time.
			final OutputStream out = new FileOutputStream(file);
			try {
				out.write(toJson(target).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			report(PlaylistStatus.SAVED, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_SAVED");
		} catch (final IOException e) {
			Log.w(TAG, "Playlist not saved: " + e);
			report(PlaylistStatus.ERROR_SAVING, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR");
		} catch (final JSONException e) {
			Log.w(TAG, "Playlist not saved: " + e);
			report(PlaylistStatus.ERROR_SAVING, "lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR");
		}
	}

	/**
	 * The entries of an M3U (titles from #EXTINF) or PLS (FileN, TitleN, LengthN) playlist's text.
	 * Relative entries resolve against the playlist file's own URI; an entry without a title takes
	 * its file name, and a remote one of length -1 is a live stream. Each gets the playlist entry's
	 * description.
	 */
	static List<AudioItem> parseEntries(final String text, final AudioItem list) throws IOException {
		final List<AudioItem> entries = new ArrayList<AudioItem>();
		// Trims the text and splits on runs of CR/LF together with the whitespace around them, so
		// blank lines disappear. For example, "[playlist]\r\n\r\nFile1=a.mp3" gives ["[playlist]",
		// "File1=a.mp3"]. Empty text gives a single empty line.
		final String[] lines = text.trim().split("\\s*[\r\n]+\\s*");
		// The PLS format is recognised only by its header on the first line; anything else is read
		// as M3U.
		if (lines[0].equalsIgnoreCase("[playlist]")) {
			// "file1", "title1", "length1", ... and the entry numbers in order.
			final Map<String, String> values = new HashMap<String, String>();
			// A TreeSet keeps the numbers in numeric order, so File10 comes after File2. A number
			// that has only a Title or a Length is skipped below.
			final Set<Integer> numbers = new TreeSet<Integer>();
			for (final String line : lines) {
				final Matcher matcher = PLS_LINE.matcher(line);
				if (matcher.matches()) {
					// A run of digits beyond the int range throws NumberFormatException, which
					// expand catches as a failure.
					final int number = Integer.parseInt(matcher.group(2));
					// The key is lowercased, so "FILE1" and "file1" count as the same key, and a
					// later duplicate overwrites an earlier one.
					values.put(matcher.group(1).toLowerCase(Locale.US) + number, matcher.group(3).trim());
					numbers.add(number);
				}
			}
			for (final Integer number : numbers) {
				if (values.containsKey("file" + number)) {
					entries.add(entry(list, values.get("file" + number), values.get("title" + number),
							values.get("length" + number)));
				}
			}
		} else {
			// Holds the last matching #EXTINF until the next entry line uses it up. An #EXTINF
			// that does not match clears it, while other "#" lines such as #EXTM3U leave it alone.
			Matcher info = null;
			for (final String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					info = EXTINF.matcher(line);
					if (!info.matches()) info = null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					// For example, "#EXTINF:123,Artist - Song" followed by "song.mp3" gives the
					// title "Artist - Song" and the length "123".
					entries.add(entry(list, line, info != null ? info.group(2).trim() : null,
							info != null ? info.group(1) : null));
					info = null;
				}
			}
		}
		return entries;
	}

	private static AudioItem entry(final AudioItem list, final String file, final String title, final String length)
			throws IOException {
		String uri = file;
		if (list.isRemote()) {
			uri = new URL(new URL(list.getUri()), file).toString();
		} else if (new AudioItem(file, null, null, TrackType.AUDIO).isAsset()) {
			// Relative to the playlist file's place in the asset folder.
			uri = list.getUri().substring(0, list.getUri().lastIndexOf('/') + 1) + file;
		}
		final String name = title != null && title.length() > 0 ? title : uri.substring(uri.lastIndexOf('/') + 1);
		final AudioItem item = new AudioItem(uri, name, list.getDescription(), TrackType.AUDIO);
		// An item becomes a live stream only when it is remote and its length is exactly "-1".
		return item.isRemote() && "-1".equals(length)
				? new AudioItem(uri, name, list.getDescription(), TrackType.LIVE_STREAM) : item;
	}

	/** The stream's whole text, read as UTF-8; closes the stream. */
	static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
			// character that is split across two 8192-byte reads still decodes correctly.
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static JSONObject toJson(final Playlist source) throws JSONException {
		final JSONArray items = new JSONArray();
		for (int i = 0; i < source.size(); i++) {
			final AudioItem item = source.getItem(i);
			items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("description", item.getDescription()).put("type", item.getType().name())
					.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
		}
		// The key names must match the ones fromJson reads. The playlist and repeat modes are not
		// stored.
		return new JSONObject().put("folder", source.getFolder()).put("activity", source.getActivityClassName())
				.put("refreshMode", source.refreshMode.name()).put("expanded", source.expandedAt)
				.put("currentIndex", source.getCurrentIndex()).put("items", items);
	}

	private static Playlist fromJson(final JSONObject json) throws JSONException {
		// Every loaded playlist starts in SEQUENTIAL order with repeat OFF, whatever it had when
		// it was saved.
		final Playlist loaded = new Playlist(json.getString("folder"), json.getString("activity"),
				PlaylistRefreshMode.valueOf(json.getString("refreshMode")), PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
		final JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			final JSONObject item = items.getJSONObject(i);
			// The optional fields come back as null when their keys are absent, while a missing
			// "uri" or "type" throws JSONException and LOAD reports NOT_LOADED.
			loaded.add(new AudioItem(item.getString("uri"), item.optString("title", null),
					item.optString("description", null), TrackType.fromName(item.getString("type")),
					item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
		}
		// "expanded" is required, because LOAD's maxAge check depends on it.
		loaded.expandedAt = json.getLong("expanded");
		// An absent "currentIndex" gives -1.
		loaded.setCurrentIndex(json.optInt("currentIndex", -1));
		return loaded;
	}
}
