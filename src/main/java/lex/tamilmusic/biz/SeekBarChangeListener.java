package lex.tamilmusic.biz;

import android.widget.SeekBar;

/**
 * A drag shows its position as the current time, with the once-a-second refresh held off; when
 * it is let go the service seeks there, provided it plays this screen's playlist.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	private final Audio51906 activity;

	public SeekBarChangeListener(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (fromUser) activity.setCurrentTimeText(TimeFormatter.format(progress));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		seekBar.removeCallbacks(activity.seekBarUpdater);
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		if (activity.isPlayingPlaylist()) {
			activity.audioService.seekTo(seekBar.getProgress());
		}
		activity.updateSeekBar();
	}
}
