package lex.tamilmusic.biz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service holding the audio cache.
 * Loads and saves the cache, downloads and deletes the cached files
 * and broadcasts the results.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/** Which file the current cache was loaded from */
	String loadedFileName = "";
	
	/** If the service is currently loading a cache file, and which filename is loading */
	boolean isLoading;
	/**
	 * Set to "" when no load is running. It stops a second load of the same file and picks which
	 * loader broadcast is handled; a broadcast for any other file name is ignored.
	 */
	String loadingFileName;
	/**
	 * Null until onCreate registers it and again after onDestroy unregisters it. The null check
	 * keeps each receiver from being registered twice.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/** If the service is currently saving a cache file, and which filename is saving */
	boolean isSaving;
	/**
	 * Set to "" when no save is running. It stops a second save of the same file and picks which
	 * saver broadcast is handled.
	 */
	String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	
	/** The filename waiting for a load operation  */
	String pendingFileName = "";
	
	/** The cache to store */
	CacheStore cache = new AudioCacheMap();
	
	/** A listener to receive calls from AudioCache structure  */
	CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();

	/**
	 * Register a receiver for broadcasts sent from within this application
	 * @param receiver receiver to register
	 * @param filter actions to receive
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		// The not-exported flag only exists from API 33. With it, only broadcasts sent from within
		// this app reach these receivers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Start the <code>AudioCacheSaver</code> service to cache
	 * @param loadedFileName filename for saving
	 */
	private void saveCache(final String loadedFileName) {
		if(loadedFileName != null && loadedFileName.length() > 0) {
			
			if(cache != null) {
				// A save of a different file can start while another is still running.
				// savingFileName then holds the newer name, so the older save's result broadcast
				// no longer matches and is ignored.
				if(!loadedFileName.equals(savingFileName)) {
				
					final Intent saveIntent = new Intent(this,
							AudioCacheSaver.class);
					
					// The cast requires the cache to be an AudioCacheMap, which every assignment
					// shown here provides. Any other CacheStore would throw ClassCastException at
					// this point.
					saveIntent.putExtra("lex.tamilmusic.biz.extra.AUDIO_CACHE",
							(AudioCacheMap)cache);
					saveIntent.putExtra("lex.tamilmusic.biz.extra.FILENAME",
							loadedFileName);
					
					// Both fields are set before the saver starts, so its result broadcast finds a
					// matching savingFileName.
					isSaving = true;
					savingFileName = loadedFileName;
					startService(saveIntent);				
				}
			}
		}
	}
	
	/**
	 * Start the <code>AudioCacheLoader</code> service to load cache
	 * @param fileName filename for loading
	 */
	final void loadCache(final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			
			if(cache != null) {
				// Repeat requests for a file that is already loading do nothing. A different name
				// replaces loadingFileName, and any earlier load's result is dropped.
				if(!fileName.equals(loadingFileName)) {
			
					final Intent loadIntent = new Intent(this,
							AudioCacheLoader.class);
				
					loadIntent.putExtra("lex.tamilmusic.biz.extra.FILENAME",
							fileName);
				
					isLoading = true;
					loadingFileName = fileName;
					startService(loadIntent);
				
					// The pending file is now loading, so clear it. This stops the saver receiver
					// from starting the same load again.
					if(fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}			
			}
		}
	}
	
	/*
	 *  Broadcast status methods
	 */	
	
	/**
	 * Broadcast method
	 * @param fromPath
	 * @param savePath
	 * @param autoPlay
	 */
	final void broadcastDownloaded(final String fromPath,			
			final String savePath, final boolean autoPlay) {
				
		final Intent onDownloadIntent = new Intent();
		onDownloadIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.DOWNLOADED");
		onDownloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onDownloadIntent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", fromPath);
		onDownloadIntent.putExtra("lex.tamilmusic.biz.extra.TO_PATH", savePath);
		onDownloadIntent.putExtra("lex.tamilmusic.biz.extra.AUTOPLAY", autoPlay);
				
		sendBroadcast(onDownloadIntent);	
	}
	
	/**
	 * Broadcast method
	 * @param fromPath
	 * @param savePath
	 */
	final void broadcastDownloading(final String fromPath,			
			final String savePath) {
		
		final Intent onDownloadingIntent = new Intent();
        onDownloadingIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.DOWNLOADING");
        onDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
        onDownloadingIntent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", fromPath);
        onDownloadingIntent.putExtra("lex.tamilmusic.biz.extra.TO_PATH", savePath);
		
        sendBroadcast(onDownloadingIntent);	
	}
	
	/**
	 * Broadcast method
	 * @param file
	 * @param status
	 */
	final void broadcastStatusChange(final String file,
			final CacheStatus status) {
		
		final Intent onStatusChangeIntent = new Intent();
		onStatusChangeIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.STATUS_CHANGE");
		onStatusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		onStatusChangeIntent.putExtra("lex.tamilmusic.biz.extra.STATUS",
				status.name());
		onStatusChangeIntent.putExtra("lex.tamilmusic.biz.extra.FILE",
				file);
		
		sendBroadcast(onStatusChangeIntent);
	}
	
	/**
	 * Broadcast method
	 * @param fromPath
	 * @param savePath
	 */
	final void broadcastDeleted(final String fromPath,			
			final String savePath) {
				
		final Intent onDeletedIntent = new Intent();
		onDeletedIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.DELETED");
		onDeletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onDeletedIntent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", fromPath);
		onDeletedIntent.putExtra("lex.tamilmusic.biz.extra.TO_PATH", savePath);
		
		sendBroadcast(onDeletedIntent);	
	}
	
	/**
	 * Broadcast message
	 * @param fileName
	 */
	final void broadcastSaved(String fileName) {
		
		final Intent onSaveIntent = new Intent();
		onSaveIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.SAVED");
		onSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onSaveIntent.putExtra("lex.tamilmusic.biz.extra.FILENAME", fileName);
		
		sendBroadcast(onSaveIntent);		
	}
	
	/**
	 * Broadcast method
	 * @param fileName
	 */
	final void broadcastLoaded(String fileName) {
		
		final Intent onLoadIntent = new Intent();
		onLoadIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.LOADED");
		onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onLoadIntent.putExtra("lex.tamilmusic.biz.extra.FILENAME", fileName);
		
		sendBroadcast(onLoadIntent);		
	}
	
	/**
	 * Broadcast method
	 * @param fileName
	 */
	final void broadcastCancelled(String fileName) {
		
		final Intent onCancelIntent = new Intent();
		onCancelIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.CANCELLED");
		onCancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onCancelIntent.putExtra("lex.tamilmusic.biz.extra.FILENAME", fileName);
		
		sendBroadcast(onCancelIntent);		
	}
	

	
	/**
	 * Broadcast method
	 * @param file
	 */
	final void broadcastError(final String file) {
		
		final Intent onErrorIntent = new Intent();
		onErrorIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.ERROR");
		onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		onErrorIntent.putExtra("lex.tamilmusic.biz.extra.FILE", file);
		
		sendBroadcast(onErrorIntent);
		
	}
	
	/**
	 * Broadcast method
	 * @param message
	 * @param file
	 */
	final void broadcastErrorMessage(final String file,
			final String message) {
		
		final Intent onErrorIntent = new Intent();
		onErrorIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.ERROR");
		onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		onErrorIntent.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE", message);
		onErrorIntent.putExtra("lex.tamilmusic.biz.extra.FILE", file);
		
		sendBroadcast(onErrorIntent);
		
	}
	
	/**
	 * Broadcast method
	 */
	final void broadcastGenericError() {
		
		final Intent onErrorIntent = new Intent();
		onErrorIntent.setAction("lex.tamilmusic.biz.AudioCache.broadcast.ERROR");
		onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// An empty FILE extra marks an error that is not tied to any file.
		onErrorIntent.putExtra("lex.tamilmusic.biz.extra.FILE", "");
		
		sendBroadcast(onErrorIntent);
	}
	
	/*
	 * Implemented methods
	 */
	
	/**
	 * Returns a binder for this service
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets its own binder that wraps this service.
		return new CacheBinder(this);		
	}

	/**
	 * Create the cache if necessary,
	 * assign broadcast receivers for signals
	 */
	@Override
	public void onCreate() {
		
		// The cache is null after onDestroy, or may hold the EMPTY sentinel. Either way a fresh
		// map is created so the CacheStore methods have something to act on.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheMapListener(this));
		
		if(downloaderReceiver == null) {
			// Broadcasts occur from FileDownloader for some functionality
			final IntentFilter downloaderIntentFilter = new IntentFilter(
					"lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction(
					"lex.tamilmusic.biz.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction(
					"lex.tamilmusic.biz.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction(
					"lex.tamilmusic.biz.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);	
		}
		
		if(saverReceiver == null) {
			// Broadcasts occur from AudioCacheSaver
			final IntentFilter saverIntentFilter = new IntentFilter(
					"lex.tamilmusic.biz.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction(
					"lex.tamilmusic.biz.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction(
					"lex.tamilmusic.biz.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);		
				// The saving state is reset only when the receiver is newly registered, so a
				// repeated onCreate does not wipe a save that is in progress.
				isSaving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null) {
			// Broadcasts occur from AudioCacheLoader
			final IntentFilter loaderIntentFilter = new IntentFilter(
					"lex.tamilmusic.biz.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction(
					"lex.tamilmusic.biz.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction(
					"lex.tamilmusic.biz.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {	
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				isLoading = false;
				loadingFileName = "";
			}
		}
		
	}

	/**
	 * Destroy the service. Unregister services, save cache, release data members
	 */
	@Override
	public void onDestroy() {
		
		if(downloaderReceiver != null) {
			// Every receiver is unregistered here, before cache is set to null. While registered,
			// they can therefore rely on cache not being null.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;	
			isSaving = false;
			// Clearing savingFileName first means the final save below cannot be skipped as a
			// duplicate of a save still running. Its result broadcast is never handled, because
			// the saver receiver is already gone.
			savingFileName = "";
		}
		
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;	
			isLoading = false;
			loadingFileName = "";
		}
		
		// make sure it's saved at the end
		saveCache(loadedFileName);	
		
		if(cache != null)
			cache.setListener(null);
		// From here on every CacheStore method falls back to its empty or false default.
		cache = null;	
	}

	/**
	 * Starts cache loading if necessary,
	 * downloads an audio file
	 * @param intent
	 */
	@Override
	public int onStartCommand(final Intent intent,
			final int flags, final int startId) {
		
		final String action = intent.getAction();
		
		// Nothing more to do for a plain start
		if(action.equals("lex.tamilmusic.biz.AudioCache.action.START"))
			return START_NOT_STICKY;
		
		// Save cache
		if(action.equals("lex.tamilmusic.biz.AudioCache.action.SAVE_CACHE")) {
			final String fileName = intent.getStringExtra(
					"lex.tamilmusic.biz.extra.FILENAME");
			
			// A missing or empty FILENAME falls back to the default cache file. The same rule
			// applies to loading below.
			if(fileName == null || fileName.length() == 0)
				saveCache("lex.tamilmusic.biz_cache.dat");
			else {
				saveCache(fileName);
			}
			
		} else if (action.equals("lex.tamilmusic.biz.AudioCache.action.LOAD_CACHE")) {
			final String loadedFileName = intent.getStringExtra(
				"lex.tamilmusic.biz.extra.FILENAME");
			
			if(loadedFileName == null || loadedFileName.length() == 0)
				loadCache("lex.tamilmusic.biz_cache.dat");
			else
				loadCache(loadedFileName);
			
		}  else if (action.equals("lex.tamilmusic.biz.AudioCache.action.SET_ITEM")) {
			// no action for this request
			
		} else if (action.equals("lex.tamilmusic.biz.AudioCache.action.DOWNLOAD")) {
			final String fromPath = intent.getStringExtra("lex.tamilmusic.biz.extra.FROM_URI");
			// OVERWRITE only decides whether the already-in-cache check in startDownload is
			// skipped.
			final boolean overwrite = intent.getBooleanExtra("lex.tamilmusic.biz.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("lex.tamilmusic.biz.extra.AUTOPLAY", false);
			
			startDownload(fromPath, overwrite, autoplay);
			
		} else if (action.equals("lex.tamilmusic.biz.AudioCache.action.DELETE")) {
			final String fromPath = intent.getStringExtra("lex.tamilmusic.biz.extra.FROM_URI");
			
			deleteCachedFile(fromPath);
		}
		
		// Don't restart service if killed
		return START_NOT_STICKY;
	}

	/**
	 * Returns true so that later clients get <code>onRebind</code>
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/** Implemented <code>CacheStore</code> methods */

	@Override
	public final void setFilePath(String path, String cachePath) {
		// All delegating methods below guard against cache being null after onDestroy. The readers
		// return "", false, NONE or CacheItem.empty() in that case.
		if(cache != null)
			cache.setFilePath(path, cachePath);
	}

	@Override
	public final void setStatus(String path, CacheStatus status) {
		if(cache != null)
			cache.setStatus(path, status);
	}

	@Override
	public final void setComplete(String path, boolean complete) {
		if(cache != null)
			cache.setComplete(path, complete);
	}

	@Override
	public final boolean contains(String path) {
		return cache != null ? cache.contains(path) : false;
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final boolean isDownloaded(String path) {
		return cache != null ? cache.isDownloaded(path) : false;
	}

	@Override
	public final CacheStatus getStatus(String path) {
		return cache != null ? cache.getStatus(path) : CacheStatus.NONE;
	}

	@Override
	public final void setListener(CacheListener listener) {
		// The listener is stored only on the service. The cache keeps the listener given to it in
		// onCreate or by the loader receiver.
		this.listener = listener;
	}

	@Override
	public final CacheItem getItem(String path) {
		return cache != null ? cache.getItem(path) : CacheItem.empty();
	}

	@Override
	public final String getFilePath(String path) {
		return cache != null ? cache.getFilePath(path) : "";
	}

	@Override
	public final String getFileName(String path) {
		return cache != null ? cache.getFileName(path) : "";
	}

	@Override
	public final String createFilePath(String path) {
		return cache != null ? cache.createFilePath(path) : "";
	}

	@Override
	public final void setProgress(String path, int progress) {
		if(cache != null)
			cache.setProgress(path, progress);
	}
	
	@Override
	public final void setProgressStatus(String path, int progress, CacheStatus status) {
		if(cache != null)
			cache.setProgressStatus(path, progress, status);
	}
	
	/*
	 * Downloading files
	 */
	
	/**
	 * Start downloading a file in the map
	 * Try starting the service. Won't if can't connect to the Internet.
	 * @param toStartDownload
	 * @param overWrite
	 * @return true if the file is already in the cache or the download was started
	 */
	public final boolean startDownload(final String toStartDownload,
			final boolean overWrite, final boolean autoPlay) {
		
		if(cache != null && toStartDownload != null && toStartDownload.length() > 0) {
			
			// check if downloaded and file exists
			// if doesn't exist, try to redownload
			if(!overWrite && cache.isDownloaded(toStartDownload)) {
				final String checkFileName = cache.getFilePath(
						toStartDownload);
				final File checkFile = new File(checkFileName);
				
				// An item marked downloaded whose file is missing falls through and is downloaded
				// again, even without overWrite.
				if(checkFile.exists()) {
					// The item is set to READY, and ALREADY_IN_CACHE is broadcast in place of
					// starting a download.
					cache.setStatus(toStartDownload, CacheStatus.READY);
					
					final Intent alreadyDownloadedIntent = new Intent();
					alreadyDownloadedIntent.setAction(
							"lex.tamilmusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyDownloadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					
					alreadyDownloadedIntent.putExtra(
							"lex.tamilmusic.biz.extra.FROM_URI",
							toStartDownload);
					alreadyDownloadedIntent.putExtra(
							"lex.tamilmusic.biz.extra.TO_PATH",
							checkFileName);
					alreadyDownloadedIntent.putExtra(
							"lex.tamilmusic.biz.extra.AUTOPLAY",
							autoPlay);
					
					sendBroadcast(alreadyDownloadedIntent);
					return true;
				}
			}
			
			// With no network, the status is left unchanged and false is returned.
			if(NetworkCheck.isAvailable()) {
				// The item is marked QUEUED here. The downloader's DOWNLOADING broadcast later
				// moves it to DOWNLOADING, and only at that point can cancelDownload stop it.
				cache.setStatus(
						toStartDownload,
						CacheStatus.QUEUED);

				// need to create a download service object
				(new File(cache.getCacheDirPath())).mkdirs();
				final String saveFileName = cache.createFilePath(
						toStartDownload);
				
				cache.setFilePath(
						toStartDownload,
						saveFileName);
				
				// The path is read back from the cache after being stored, so the downloader gets
				// whatever path the cache kept.
				final String toSaveFilePath = cache.getFilePath(
						toStartDownload);

				final Intent intent = new Intent(this,
						FileDownloader.class);
				
				// main data members to receive
				intent.putExtra(
						"lex.tamilmusic.biz.extra.FROM_URI",
						toStartDownload);
				intent.putExtra(
						"lex.tamilmusic.biz.extra.TO_PATH",
						toSaveFilePath);
				intent.putExtra(
						"lex.tamilmusic.biz.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra(
						"lex.tamilmusic.biz.extra.AUTOPLAY",
						autoPlay);
				// The downloader is always told not to overwrite, whatever overWrite was passed
				// in.
				intent.putExtra(
						"lex.tamilmusic.biz.extra.OVERWRITE",
						false);
				
				// mime types the downloader must reject
		        ArrayList<String> disallowedTypes = new ArrayList<String>();
		        disallowedTypes.add("text/html");
		        intent.putStringArrayListExtra(
		        		"lex.tamilmusic.biz.extra.UNACCEPTABLE_MIME_TYPES",
		        		disallowedTypes);
									
				startService(intent);
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Stop downloading a file in the map
	 * @param toStopDownload
	 */
	public final void cancelDownload(final String toStopDownload) {
		
		if(cache != null) {
			
			if(toStopDownload != null && toStopDownload.length() > 0) {			
				final CacheStatus stopStatus = cache.getStatus(toStopDownload);
				
				// Only an item in DOWNLOADING gets a cancel request. QUEUED items and items in any
				// other state are left as they are.
				if(stopStatus != CacheStatus.QUEUED) {			
					if(stopStatus == CacheStatus.DOWNLOADING) {
						
						final Intent cancelDownloadIntent = new Intent(
								"lex.tamilmusic.biz.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
						cancelDownloadIntent.putExtra(
								"lex.tamilmusic.biz.extra.FROM_URI",
								toStopDownload);
						startService(cancelDownloadIntent);	
					}		
				}
			}
		}
	}
	
	/**
	 * Delete a file from the cache
	 * @param fileName
	 * @return true if deleting from cache, false otherwise
	 */
	public final boolean deleteCachedFile(final String fileName) {
		if(cache != null && fileName != null && fileName.length() > 0) {
			
			// Deleting needs the network to be available and the item to be marked downloaded.
			// Otherwise nothing changes and false is returned.
			if(NetworkCheck.isAvailable()
					&& cache.isDownloaded(fileName)) {
				
				final String toDeleteFileName = cache.getFilePath(fileName);
				if(toDeleteFileName != null && toDeleteFileName.length() > 0) {
					final File fileToDelete = new File(toDeleteFileName);					
					if(fileToDelete.exists()) {
						// delete the file
						final FileDeleteTask deleteTask = 
								new FileDeleteTask(new DeleteCompletionListener(this,fileName,toDeleteFileName));
						
						deleteTask.execute(toDeleteFileName);		
					}
					else {
						// The file is already gone, so the item is marked incomplete and READY
						// straight away, with no broadcast.
						cache.setComplete(fileName, false);
						cache.setStatus(fileName, CacheStatus.READY);
					}
				}							
				// True is returned even when the stored path is empty and nothing was deleted.
				return true;
			}
					
		}
		return false;
	}
	
	/*
	 * Assign services to classes to handle things
	 */
	
	/**
	 * Switch the loaded cache
	 * @param fileName
	 */
	public final void switchCache(final String fileName) {	
		if(fileName != null && fileName.length() > 0) {				
			// With no cache loaded yet there is nothing to save, so the new file is loaded
			// directly.
			if(loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			}
			else {
				if(!fileName.equals(loadedFileName)) {
					// The new file waits in pendingFileName while the current cache is saved. The
					// saver receiver starts the load once that save ends.
					pendingFileName = fileName;
					saveCache(loadedFileName);
				}			
				else {
					// Asking for the cache that is already loaded cancels any switch still
					// pending.
					pendingFileName = "";
				}		
			}				
		}		
	}
}
