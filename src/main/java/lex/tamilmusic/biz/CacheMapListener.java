package lex.tamilmusic.biz;

/**
 * Broadcasts the status changes of the service's cache.
 */
public class CacheMapListener implements CacheListener {
	private final AudioCacheService service;

	public CacheMapListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(final String path, final CacheStatus status) {
		service.broadcastStatusChange(path, status);
	}
}
