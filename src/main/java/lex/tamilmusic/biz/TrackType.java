package lex.tamilmusic.biz;

import java.util.Locale;

/**
 * The kinds named in the Audio51906_track_types array: "audio", "live_stream" and "playlist" (an
 * M3U or PLS file whose entries take its place when the playlist is expanded).
 */
public enum TrackType {
	AUDIO, LIVE_STREAM, PLAYLIST;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	/**
	 * Case-insensitive; an unknown name throws IllegalArgumentException.
	 */
	public static TrackType fromName(final String name) {
		return valueOf(name.toUpperCase(Locale.US));
	}
}
