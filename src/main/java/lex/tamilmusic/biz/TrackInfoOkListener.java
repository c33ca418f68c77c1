package lex.tamilmusic.biz;

import android.content.DialogInterface;

/**
 * OK on the track-info dialog: the dialog closes and the activity forgets what it showed, so it
 * is not shown again after a restart.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

	private final Audio51906 activity;

	public TrackInfoOkListener(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		clear(activity);
	}

	static void clear(final Audio51906 activity) {
		activity.showingTrackInfo = false;
		activity.trackInfoTitle = null;
		activity.trackInfoArtist = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
		activity.trackInfoScrollY = 0;
	}
}
