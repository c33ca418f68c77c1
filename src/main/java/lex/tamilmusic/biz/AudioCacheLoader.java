/*
 * Runs each cache-file read as a job on a single worker thread and hands the result back to the
 * main thread, which sends the broadcast and stops the matching start. The broadcast is limited to
 * this package and carries FILENAME, so a receiver can match it to its request.
 */
package lex.tamilmusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file named by FILENAME from the app's files off the main thread and broadcasts
 * LOADED with the cache (empty when the file is missing), CANCELLED when the service went away
 * first, or ERROR.
 */
public class AudioCacheLoader extends Service {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, because onDestroy sets it on the main thread and the worker reads it.
	 */
	private volatile boolean stopped;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fileName = intent.getStringExtra("lex.tamilmusic.biz.extra.FILENAME");
		final File file = new File(getFilesDir(), fileName);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Intent result = new Intent();
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Limits delivery to receivers in this app.
				result.setPackage(getPackageName());
				result.putExtra("lex.tamilmusic.biz.extra.FILENAME", fileName);
				if (stopped) {
					result.setAction("lex.tamilmusic.biz.AudioCacheLoader.broadcast.CANCELLED");
				} else {
					AudioCacheMap cache;
					try {
						cache = AudioCacheMap.fromJson(Audio51906_PlaylistManager.read(new FileInputStream(file)));
					} catch (final FileNotFoundException e) {
						cache = new AudioCacheMap();
					} catch (final Exception e) {
						cache = null;
					}
					result.setAction(cache != null ? "lex.tamilmusic.biz.AudioCacheLoader.broadcast.LOADED"
							: "lex.tamilmusic.biz.AudioCacheLoader.broadcast.ERROR");
					result.putExtra("lex.tamilmusic.biz.extra.AUDIO_CACHE", cache);
				}
				// The broadcast is sent and stopSelf(startId) is called on the main thread. A
				// newer start keeps the service running.
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(result);
						stopSelf(startId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		executor.shutdown();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
