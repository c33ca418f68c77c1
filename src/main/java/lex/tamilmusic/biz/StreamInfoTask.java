/*
 * Opens an HTTP connection to a live stream and checks for a 2xx status. It then joins the trimmed
 * icy-name, icy-genre and icy-description response headers, in that order and one per line,
 * skipping any that are absent or blank. The response body is never read. The base task calls read
 * off the main thread and turns any exception into a null result, which onPostExecute passes to
 * the listener.
 */
package lex.tamilmusic.biz;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its station headers (name, genre, description) without reading
 * the stream itself; the non-empty ones, a line each, are the "shoutcast" text.
 */
public class StreamInfoTask extends TrackInfoTask<String, String> {

	private static final String[] HEADERS = { "icy-name", "icy-genre", "icy-description" };

	private final StreamInfoListener listener;

	public StreamInfoTask(final StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	String read(final String uri) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Icy-MetaData: 1 is the ICY request header that asks a stream server to send its
			// station metadata.
			connection.setRequestProperty("Icy-MetaData", "1");
			final int status = connection.getResponseCode();
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 301 /
			// 100 is 3 and throws.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " from " + uri);
			}
			final StringBuilder text = new StringBuilder();
			for (final String name : HEADERS) {
				final String value = connection.getHeaderField(name);
				if (value != null && value.trim().length() > 0) {
					if (text.length() > 0) text.append('\n');
					text.append(value.trim());
				}
			}
			return text.toString();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(final String shoutcast) {
		listener.onStreamInfo(shoutcast);
	}
}
