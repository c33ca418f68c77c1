package lex.tamilmusic.biz;

import android.widget.Toast;

/**
 * Ends a track-info fetch that failed: drops the task and item, closes the progress dialog and
 * says so in a toast naming the track.
 */
public class TrackInfoErrorRunnable implements Runnable {

	private final Audio51906 activity;
	private final AudioItem item;

	public TrackInfoErrorRunnable(final Audio51906 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		new DismissTrackInfoRunnable(activity).run();
		Toast.makeText(activity, activity.getString(R.string.track_info_error, item.getTitle()),
				Toast.LENGTH_LONG).show();
	}
}
