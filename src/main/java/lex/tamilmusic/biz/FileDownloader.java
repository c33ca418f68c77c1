/*
 * Each start queues a task on a single-thread executor, while a map of AtomicBoolean flags lets
 * the main thread cancel by URI. Broadcasts and the stop check are posted back to the main
 * looper's handler. The result intent carries FROM_URI and TO_PATH, gets its action only at the
 * end, and gets an ERROR_MESSAGE on failure. The service stops with the newest start id once the
 * map is empty.
 */
package lex.tamilmusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP off the main thread, one file after another, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The body goes to a ".part" file
 * that takes the target's name only when complete. The CANCEL action stops the download of
 * FROM_URI, queued or running.
 */
public class FileDownloader extends Service {

	/**
	 * A single thread runs one download at a time, in the order the starts arrived.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Cancel flags of the queued and running downloads, by URI */
	private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<String, AtomicBoolean>();
	/** The newest start, stopped with once no download is left */
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra("lex.tamilmusic.biz.extra.FROM_URI");
		// Updated on every start, CANCEL included, so stopSelf(lastStartId) stops the service only
		// when no newer start has come in since.
		lastStartId = startId;
		if ("lex.tamilmusic.biz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A queued task sees the flag before connecting and reports CANCELLED without
			// DOWNLOADING; a running task stops between buffer reads. An unknown URI changes
			// nothing beyond the idle check.
			final AtomicBoolean cancelled = downloads.get(fromUri);
			if (cancelled != null)
				cancelled.set(true);
			stopWhenIdle();
			return START_NOT_STICKY;
		}
		final String toPath = intent.getStringExtra("lex.tamilmusic.biz.extra.TO_PATH");
		final String accept = intent.getStringExtra("lex.tamilmusic.biz.extra.ACCEPT_HEADER");
		final ArrayList<String> refused = intent.getStringArrayListExtra(
				"lex.tamilmusic.biz.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean autoPlay = intent.getBooleanExtra("lex.tamilmusic.biz.extra.AUTOPLAY", false);
		final AtomicBoolean cancelled = new AtomicBoolean();
		// A second request for the same URI replaces the first one's flag, so a later CANCEL
		// reaches only the newest request.
		downloads.put(fromUri, cancelled);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Intent result = new Intent();
				result.putExtra("lex.tamilmusic.biz.extra.FROM_URI", fromUri);
				result.putExtra("lex.tamilmusic.biz.extra.TO_PATH", toPath);
				final File part = new File(toPath + ".part");
				// Starts as CANCELLED for a task cancelled before it began; it becomes ERROR once
				// work starts, and DOWNLOADED only after the rename succeeds.
				String action = "lex.tamilmusic.biz.FileDownloader.broadcast.CANCELLED";
				if (!cancelled.get()) {
					broadcast(new Intent(result).setAction("lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADING"));
					action = "lex.tamilmusic.biz.FileDownloader.broadcast.ERROR";
					try {
						final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
						try {
							connection.setConnectTimeout(15000);
							connection.setReadTimeout(30000);
							if (accept != null)
								connection.setRequestProperty("Accept", accept);
							// getResponseCode sends the request. code / 100 keeps only the class,
							// so 404 gives 4 and fails as "HTTP 404", while 206 gives 2 and
							// passes.
							final int code = connection.getResponseCode();
							final String type = connection.getContentType();
							if (code / 100 != 2) {
								result.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE",
										getString(R.string.cache_download_failed, "HTTP " + code));
							} else if (type != null && refused != null
									&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
								// Reached when the media type, cut at ';', trimmed and lowercased,
								// is in the refused list; "Text/HTML; charset=utf-8" is compared
								// as "text/html". The message shows the server's full type string.
								result.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE",
										getString(R.string.cache_unacceptable_type, type));
							} else {
								final InputStream in = connection.getInputStream();
								try {
									final OutputStream out = new FileOutputStream(part);
									try {
										final byte[] buffer = new byte[8192];
										int read;
										// The flag is checked before each read of up to 8192
										// bytes.
										while (!cancelled.get() && (read = in.read(buffer)) != -1)
											out.write(buffer, 0, read);
									} finally {
										out.close();
									}
								} finally {
									in.close();
								}
								// A cancel during the copy yields CANCELLED; a failed rename
								// leaves the action as ERROR with no ERROR_MESSAGE.
								if (cancelled.get())
									action = "lex.tamilmusic.biz.FileDownloader.broadcast.CANCELLED";
								else if (part.renameTo(new File(toPath))) {
									action = "lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADED";
									// AUTOPLAY is attached only to DOWNLOADED results.
									result.putExtra("lex.tamilmusic.biz.extra.AUTOPLAY", autoPlay);
								}
							}
						} finally {
							connection.disconnect();
						}
					} catch (final Exception e) {
						// Any exception ends up here with its message, including a timeout (15 s
						// to connect, 30 s per read).
						result.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE",
								getString(R.string.cache_download_failed, e.getMessage()));
					}
					// Runs after every attempt that started; after a successful rename the part
					// file no longer exists.
					part.delete();
				}
				// The two-argument remove drops only this task's own flag, not one from a newer
				// request for the same URI.
				downloads.remove(fromUri, cancelled);
				broadcast(result.setAction(action));
				// Posted after the result broadcast's post, so the handler sends the result before
				// the service may stop.
				handler.post(new Runnable() {
					@Override
					public void run() {
						stopWhenIdle();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	/** Stops the service once no download is queued or running */
	private void stopWhenIdle() {
		// Example: two downloads queued, with the first done; the map still holds one entry, so
		// the service keeps running.
		if (downloads.isEmpty())
			stopSelf(lastStartId);
	}

	/** Sends a result to this app's receivers from the main thread */
	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricts delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		// shutdown lets tasks already queued finish but accepts no new ones.
		executor.shutdown();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Not bindable; clients only start it.
		return null;
	}
}
