/*
 * Keys each entry by the source URI string passed as path. The setters change one item's file
 * path, status, completion or progress, and setListener takes the listener that hears of status
 * changes.
 */
package lex.tamilmusic.biz;

/**
 * The audio cache: an item per URI.
 */
public interface CacheStore {
	void setFilePath(String path, String cachePath);

	void setStatus(String path, CacheStatus status);

	void setComplete(String path, boolean complete);

	boolean contains(String path);

	String getCacheDirPath();

	boolean isDownloaded(String path);

	CacheStatus getStatus(String path);

	void setListener(CacheListener listener);

	CacheItem getItem(String path);

	String getFilePath(String path);

	String getFileName(String path);

	String createFilePath(String path);

	void setProgress(String path, int progress);

	void setProgressStatus(String path, int progress, CacheStatus status);
}
