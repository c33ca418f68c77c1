package lex.tamilmusic.biz;

/**
 * One cached URI: where its file lies, its status, whether the file is complete and the
 * playback position kept for it.
 */
public class CacheItem {
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	boolean complete;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
