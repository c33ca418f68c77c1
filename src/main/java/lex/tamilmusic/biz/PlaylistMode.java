/*
 * SEQUENTIAL plays items in list order; SHUFFLE makes Playlist follow a random order.
 */
package lex.tamilmusic.biz;

public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
