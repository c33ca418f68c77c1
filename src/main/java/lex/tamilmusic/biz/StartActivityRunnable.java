/*
 * Wraps a single startActivity call in a Runnable, so the given activity launches the given intent
 * whenever run is called, on whatever thread calls it.
 */
package lex.tamilmusic.biz;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity.
 */
public class StartActivityRunnable implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public StartActivityRunnable(final Activity activity, final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
