package lex.tamilmusic.biz;

/**
 * Broadcasts the status changes of a cache the loader receiver put in place.
 */
public class LoadedCacheListener implements CacheListener {
	private final AudioCacheLoaderReceiver receiver;

	public LoadedCacheListener(final AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChange(final String path, final CacheStatus status) {
		receiver.service.broadcastStatusChange(path, status);
	}
}
