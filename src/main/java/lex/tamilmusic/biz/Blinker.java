package lex.tamilmusic.biz;

import android.os.Handler;
import android.os.Looper;

/**
 * What a blinking view needs: the handler its runnable is posted on, the runnable, the interval
 * between flips and whether it is running. The owner posts and removes the runnable itself.
 */
public class Blinker {

	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long interval = 500L;
	boolean running;

	public Blinker(final Runnable runnable) {
		this.runnable = runnable;
	}
}
