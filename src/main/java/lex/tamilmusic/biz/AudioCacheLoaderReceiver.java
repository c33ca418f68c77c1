/*
 * Applies the loader service's results to the shared AudioCacheService state. A broadcast is acted
 * on only when its filename extra matches service.loadingFileName, so results for any other file
 * are ignored. On LOADED it replaces the service's cache with the parcelled one, clears a matching
 * pending name and rebroadcasts. CANCELLED and ERROR are only rebroadcast. Every accepted case
 * then clears the loading flag and name.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from AudioCacheLoader
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if("lex.tamilmusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String fileLoaded = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileLoaded != null && fileLoaded.equals(service.loadingFileName)) {
				service.loadedFileName = fileLoaded;

				// Replaces the whole cache object; the extra is cast to AudioCacheMap.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(
						"lex.tamilmusic.biz.extra.AUDIO_CACHE");
				
				if(fileLoaded.equals(service.pendingFileName))
					service.pendingFileName = "";
				
				// The listener set in onCreate belonged to the replaced cache, so this new object
				// gets its own.
				service.cache.setListener(new LoadedCacheListener(this));
				
				service.broadcastLoaded(fileLoaded);
				
				service.isLoading = false;
				// Clearing the name matters because loadCache skips any file equal to
				// loadingFileName, so the same file could not be loaded again.
				service.loadingFileName = "";
			}				
		} 
		else if("lex.tamilmusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String fileCancelled = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileCancelled != null && fileCancelled.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileCancelled);
				service.isLoading = false;
				service.loadingFileName = "";
			}				
		} 
		else if ("lex.tamilmusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			final String fileError = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileError != null && fileError.equals(service.loadingFileName)) {
				service.broadcastGenericError();
				service.isLoading = false;
				service.loadingFileName = "";
			}				
		} 
	}
}
