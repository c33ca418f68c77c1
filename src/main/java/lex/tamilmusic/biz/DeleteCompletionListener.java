package lex.tamilmusic.biz;

/**
 * Marks a deleted cache file's item as no longer downloaded and broadcasts DELETED, or an error
 * when the file could not be deleted.
 */
public class DeleteCompletionListener {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCompletionListener(final AudioCacheService service, final String uri, final String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	public void onDeleteComplete(final boolean deleted) {
		if (deleted) {
			service.setComplete(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, service.getString(R.string.cache_delete_failed, path));
		}
	}
}
