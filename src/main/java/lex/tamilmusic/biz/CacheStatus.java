package lex.tamilmusic.biz;

/**
 * States of an item in the audio cache.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
