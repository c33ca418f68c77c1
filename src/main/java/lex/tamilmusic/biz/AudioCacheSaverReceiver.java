/*
 * Handles the saver service's results for a save started by saveCache, acting only on broadcasts
 * whose filename matches service.savingFileName. Each outcome (SAVED, CANCELLED or ERROR) is
 * rebroadcast and the saving state is cleared. Then any pendingFileName is loaded. This continues
 * switchCache's save-then-load sequence whether or not the save succeeded.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from AudioCacheSaver
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if("lex.tamilmusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			final String fileSaved = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileSaved != null && fileSaved.equals(service.savingFileName)) {
				service.broadcastSaved(fileSaved);
				service.isSaving = false;
				service.savingFileName = "";
				
				// An empty string means no load is waiting.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// load the other cache
					service.loadCache(service.pendingFileName);
					// loadCache clears pendingFileName only when it actually starts a load. It
					// does not when that name is already loading, so it is cleared here as well.
					service.pendingFileName = "";
				}
			}				
		} 
		else if("lex.tamilmusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			final String fileCancelled = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileCancelled != null && fileCancelled.equals(service.savingFileName)) {
				service.broadcastCancelled(fileCancelled);
				service.isSaving = false;
				service.savingFileName = "";
				
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// load the other cache
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}				
		} 
		else if ("lex.tamilmusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			final String fileError = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			if(fileError != null && fileError.equals(service.savingFileName)) {
				service.broadcastGenericError();
				service.isSaving = false;
				service.savingFileName = "";
				
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// load the other cache
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}	
			}				
		} 
	}
}
