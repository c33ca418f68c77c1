package lex.tamilmusic.biz;

/**
 * Told by a cache when an item's status changes.
 */
public interface CacheListener {
	void onStatusChange(String path, CacheStatus status);
}
