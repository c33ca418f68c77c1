package lex.tamilmusic.biz;

/**
 * MANUAL: the listener asked for the next track; AUTOMATIC: the current one finished.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
