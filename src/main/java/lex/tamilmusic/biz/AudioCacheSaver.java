package lex.tamilmusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AUDIO_CACHE extra to the cache file named by FILENAME in the app's files off the
 * main thread and broadcasts SAVED, CANCELLED when the service went away first, or ERROR.
 */
public class AudioCacheSaver extends Service {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean stopped;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fileName = intent.getStringExtra("lex.tamilmusic.biz.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("lex.tamilmusic.biz.extra.AUDIO_CACHE");
		final File file = new File(getFilesDir(), fileName);
		String json;
		try {
			// taken here, on the main thread, where the cache is changed
			json = cache.toJson();
		} catch (final JSONException e) {
			json = null;
		}
		final String text = json;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String action = "lex.tamilmusic.biz.AudioCacheSaver.broadcast.ERROR";
				if (stopped) {
					action = "lex.tamilmusic.biz.AudioCacheSaver.broadcast.CANCELLED";
				} else if (text != null) {
					try {
						final FileOutputStream out = new FileOutputStream(file);
						try {
							out.write(text.getBytes("UTF-8"));
						} finally {
							out.close();
						}
						action = "lex.tamilmusic.biz.AudioCacheSaver.broadcast.SAVED";
					} catch (final IOException e) {
						// the action stays ERROR
					}
				}
				final Intent result = new Intent(action);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.setPackage(getPackageName());
				result.putExtra("lex.tamilmusic.biz.extra.FILENAME", fileName);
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
