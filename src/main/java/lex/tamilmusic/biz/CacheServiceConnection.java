/*
 * Stores the cache service and a bound flag in two fields of the screen when the connection comes
 * up, and clears both when it drops.
 */
package lex.tamilmusic.biz;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the screen the cache service while it is bound.
 */
public class CacheServiceConnection implements ServiceConnection {
	private final Audio51906 activity;

	public CacheServiceConnection(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder is cast to CacheBinder; a binder of any other type throws ClassCastException.
		activity.audioCacheService = ((CacheBinder) binder).getService();
		activity.cacheServiceBound = true;
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		activity.audioCacheService = null;
		activity.cacheServiceBound = false;
	}
}
