package lex.tamilmusic.biz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a URL or a file path.
 */
public class MediaInfoTask extends TrackInfoTask<String, String[]> {

	private final TrackInfoListener listener;

	public MediaInfoTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	String[] read(final String uri) throws Exception {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return readFields(retriever);
		} finally {
			retriever.release();
		}
	}

	@Override
	protected void onPostExecute(final String[] fields) {
		listener.onTrackInfo(fields);
	}
}
