/*
 * The playback states a Playlist records; a new Playlist starts Stopped.
 */
package lex.tamilmusic.biz;

public enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
