/*
 * Cancelling the progress dialog interrupts the running track-info task, if there is one, and
 * clears the activity's task and item fields. AsyncTask.cancel keeps onPostExecute from running,
 * so no result reaches the listener afterwards.
 */
package lex.tamilmusic.biz;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running fetch.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	private final Audio51906 activity;

	public TrackInfoProgressCancelListener(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
		activity.trackInfoItem = null;
	}
}
