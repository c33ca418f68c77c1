/*
 * Copies download progress from the downloader service into service.cache and republishes it. Each
 * action needs a non-empty FROM_URI extra that is already a key in the cache; otherwise the
 * broadcast is ignored. DOWNLOADING and DOWNLOADED update the item's status and are rebroadcast.
 * CANCELLED only records the status. ERROR records the status and sends an error broadcast.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from FileDownloader
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	/**
	 * Constructor
	 * @param service
	 */
	public FileDownloaderReceiver(final AudioCacheService service) {
		this.service = service;
	}
	
	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 * Receive the download broadcast messages
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final String action = intent.getAction();
		// This test stands apart from the chain below, but an intent carries one action, so at
		// most one branch runs.
		if("lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			
			final String fromPath = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FROM_URI");
			if(fromPath != null && fromPath.length() > 0 && service.cache.contains(fromPath)) {				
				final String savePath = intent.getStringExtra(
						"lex.tamilmusic.biz.extra.TO_PATH");
				
				service.cache.setStatus(fromPath, CacheStatus.DOWNLOADING);				
				service.broadcastDownloading(fromPath, savePath);
			}
		}
		
		if("lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			
			final String fromPath = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FROM_URI");
			
			if(fromPath != null && fromPath.length() > 0 && service.cache.contains(fromPath)) {
				final String savePath = intent.getStringExtra(
						"lex.tamilmusic.biz.extra.TO_PATH");		
				// Marking the item complete is what makes a later isDownloaded check in
				// startDownload answer from the cache instead of downloading again.
				service.cache.setComplete(fromPath, true);
				service.cache.setStatus(fromPath, CacheStatus.DOWNLOADED);
				// check whether a play request requested to auto-play
				final boolean autoPlay = intent.getBooleanExtra(
						"lex.tamilmusic.biz.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromPath, savePath, autoPlay);			
			}			
		} 
		else if("lex.tamilmusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			
			final String fromPath = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FROM_URI");
			
			// need to notify the cache of status changes on the items
			if(fromPath != null && fromPath.length() > 0 && service.cache.contains(fromPath)) {
				// A cancelled download is only recorded in the cache; nothing is rebroadcast,
				// unlike the other three actions.
				service.cache.setStatus(fromPath, CacheStatus.CANCELLED);
			}			
		} 
		else if ("lex.tamilmusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {				
			// need to notify the cache of status changes on the items
			final String fromPath = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FROM_URI");
			
			if(fromPath != null && fromPath.length() > 0 && service.cache.contains(fromPath)) {
				service.cache.setStatus(fromPath, CacheStatus.ERROR);
				
				// check for an error message
				final String errorMessage = intent.getStringExtra(
						"lex.tamilmusic.biz.extra.ERROR_MESSAGE");
				
				// A missing or empty message falls back to the generic error, whose FILE extra is
				// an empty string.
				if(errorMessage != null && errorMessage.length() > 0)
					service.broadcastError(errorMessage);
				else
					service.broadcastGenericError();
			}				
		}		
	}
}
