/*
 * Player types kept in preferences; STREAM is the only one and the default.
 */
package lex.tamilmusic.biz;

public enum PlayerType {
	STREAM
}
