/*
 * What Playlist's moves do at the ends: stop, keep one track, or wrap.
 */
package lex.tamilmusic.biz;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
