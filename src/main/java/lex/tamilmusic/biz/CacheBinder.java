package lex.tamilmusic.biz;

import android.os.Binder;

/**
 * Hands a bound client the cache service.
 */
public class CacheBinder extends Binder {
	private final AudioCacheService service;

	public CacheBinder(final AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
