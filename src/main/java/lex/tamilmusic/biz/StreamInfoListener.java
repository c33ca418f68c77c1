package lex.tamilmusic.biz;

/**
 * Takes a live stream's station headers into the activity as the shoutcast field; the title and
 * description are the item's own. A null result (the server could not be asked) shows the error.
 */
public class StreamInfoListener extends TrackInfoListener {

	public StreamInfoListener(final Audio51906 activity, final AudioItem item) {
		super(activity, item);
	}

	void onStreamInfo(final String shoutcast) {
		if (shoutcast == null) {
			new TrackInfoErrorRunnable(activity, item).run();
		} else {
			show(null, null, null, null, shoutcast);
		}
	}
}
