package lex.tamilmusic.biz;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener, on the main thread, whether it went.
 */
public class FileDeleteTask {
	private final DeleteCompletionListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FileDeleteTask(final DeleteCompletionListener listener) {
		this.listener = listener;
	}

	public void execute(final String path) {
		new Thread(() -> {
			final boolean deleted = new File(path).delete();
			handler.post(() -> listener.onDeleteComplete(deleted));
		}).start();
	}
}
