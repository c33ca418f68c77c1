/*
 * How a playlist is refreshed; AUTOMATIC, its only value, is the builder's default.
 */
package lex.tamilmusic.biz;

public enum PlaylistRefreshMode {
	AUTOMATIC
}
