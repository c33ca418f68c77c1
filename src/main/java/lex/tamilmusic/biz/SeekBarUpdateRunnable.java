package lex.tamilmusic.biz;

/**
 * The seek bar's once-a-second refresh. Any other refresh still pending is dropped first, so
 * repeated updateSeekBar calls leave a single one running.
 */
public class SeekBarUpdateRunnable implements Runnable {

	private final Audio51906 activity;

	public SeekBarUpdateRunnable(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.seekBar != null) activity.seekBar.removeCallbacks(this);
		activity.updateSeekBar();
	}
}
