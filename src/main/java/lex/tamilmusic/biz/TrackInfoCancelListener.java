package lex.tamilmusic.biz;

import android.content.DialogInterface;

/**
 * Back on the track-info dialog: as OK, the activity forgets what it showed.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Audio51906 activity;

	public TrackInfoCancelListener(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		TrackInfoOkListener.clear(activity);
	}
}
