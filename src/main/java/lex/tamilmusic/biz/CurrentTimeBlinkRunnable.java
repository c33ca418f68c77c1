package lex.tamilmusic.biz;

import android.view.View;
import android.widget.TextView;

/**
 * While the screen's blinker runs, flips the current time between shown and hidden and comes
 * back after the blinker's interval.
 */
public class CurrentTimeBlinkRunnable implements Runnable {

	private final Audio51906 activity;

	public CurrentTimeBlinkRunnable(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final Blinker blinker = activity.blinker;
		if (blinker != null && blinker.running) {
			final TextView view = activity.currentTimeView;
			if (view != null) {
				view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
			blinker.handler.postDelayed(this, blinker.interval);
		}
	}
}
