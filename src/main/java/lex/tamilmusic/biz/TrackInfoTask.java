package lex.tamilmusic.biz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Base of the track-info fetches started from Audio51906.onPrepareDialog. Each reads its one
 * parameter off the main thread; a failure gives a null result, which the listener reports as an
 * error. The activity keeps the running task to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	@SafeVarargs
	@Override
	protected final Result doInBackground(final Params... params) {
		try {
			return read(params[0]);
		} catch (final Exception e) {
			Log.w("TrackInfoTask", "Could not get track info", e);
			return null;
		}
	}

	abstract Result read(Params param) throws Exception;

	/**
	 * The title, artist, album and year a retriever with its source set finds in the file, in
	 * that order (null where the file holds none).
	 */
	static String[] readFields(final MediaMetadataRetriever retriever) {
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}
}
