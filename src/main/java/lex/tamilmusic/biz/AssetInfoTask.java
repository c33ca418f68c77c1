package lex.tamilmusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped in the assets, through its open descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final TrackInfoListener listener;

	public AssetInfoTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	String[] read(final AssetFileDescriptor afd) throws Exception {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readFields(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}

	@Override
	protected void onPostExecute(final String[] fields) {
		listener.onTrackInfo(fields);
	}
}
