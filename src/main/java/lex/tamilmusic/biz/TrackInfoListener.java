package lex.tamilmusic.biz;

/**
 * Takes a track-info result into the activity: fills its trackInfo* fields, closes the progress
 * dialog and shows the track-info dialog. A null result (the fetch failed) shows the error instead.
 */
public class TrackInfoListener {

	final Audio51906 activity;
	final AudioItem item;

	public TrackInfoListener(final Audio51906 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** fields: title, artist, album and year as read from the file, or null when it failed. */
	void onTrackInfo(final String[] fields) {
		if (fields == null) {
			new TrackInfoErrorRunnable(activity, item).run();
		} else {
			show(fields[0], fields[1], fields[2], fields[3], null);
		}
	}

	/** A field the file doesn't hold falls back to the item's own. */
	void show(final String title, final String artist, final String album, final String year,
			final String shoutcast) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = or(title, item.getTitle());
		activity.trackInfoArtist = or(artist, item.getArtist());
		activity.trackInfoAlbum = or(album, item.getAlbum());
		activity.trackInfoYear = or(year, item.getYear());
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		new DismissTrackInfoRunnable(activity).run();
		// A fresh dialog each time, so that showing it prepares it with these fields.
		activity.removeDialog(Audio51906.DIALOG_TRACK_INFO);
		activity.showDialog(Audio51906.DIALOG_TRACK_INFO);
	}

	private static String or(final String value, final String fallback) {
		return value != null && value.length() > 0 ? value : fallback;
	}
}
