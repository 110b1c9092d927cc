/*
 * Keeps an audio download cache inside an Android service and exposes it through the
 * AudioCacheStore interface, where every store call is forwarded to the current map. Start intents
 * are dispatched to save, load, download or delete work, each handed to a separate helper service
 * (AudioCacheSaver, AudioCacheLoader, FileDownloader, or a FileDeleteTask). Results come back as
 * broadcasts to three inner receivers, which update the map and re-broadcast AudioCache actions.
 * Switching caches is a two-step sequence: the loaded file is saved first, and the pending file is
 * loaded only when the saver reports back. The filenames in flight guard against duplicate
 * requests.
 */
package com.mivorio.dev245803.app309264;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import com.mivorio.dev245803.app309264.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Backing store for every AudioCacheStore method. It is replaced outright when a loaded cache
	 * arrives, and it is set to null in onDestroy, after which the delegates return empty
	 * defaults.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private AudioCacheStore.StatusListener listener;
	/**
	 * Filename of the cache currently held. An empty value means none has been loaded, so
	 * switchCache loads directly without saving first, and the save in onDestroy does nothing.
	 */
	private String loadedFile = "";
	/**
	 * Filename waiting to be loaded once the in-flight save of loadedFile reports any outcome. An
	 * empty value means no switch is waiting.
	 */
	private String pendingFile = "";
	final private Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	/**
	 * Name of the save in flight. saveCache drops a second request for the same name, and the
	 * saver receiver reacts only to broadcasts carrying this name before resetting it to empty.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Name of the load in flight. It works like savingFile, but for loadCache and the loader
	 * receiver.
	 */
	private String loadingFile;
	
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		// Wraps the store's status callbacks so each change is broadcast as STATUS_CHANGE and is
		// also passed to the listener given to setStatusListener, which may be null.
		cache.setStatusListener(new AudioCacheStore.StatusListener() {
			@Override
			public void onStatusChanged(final String uri,
					final CacheState status) {
				broadcastStatusChange(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
		});

		// Create intent filter for download actions.
		if (downloaderReceiver == null) {
			// Each receiver is registered at most once per instance. Its filter lists the result
			// actions the matching helper service broadcasts, and onDestroy unregisters it.
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app309264.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app309264.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}

		// Create intent filter for save cache actions.
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}

		// Create intent filter for load cache actions.
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 (TIRAMISU) the registration passes RECEIVER_NOT_EXPORTED, so only broadcasts
	 * from this app reach the receiver. Older releases use the two-argument form, which takes no
	 * export flag.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action, and actions that match nothing fall through.
		// START_NOT_STICKY means the system won't recreate the service after killing it just to
		// redeliver a null intent.
		final String action = intent.getAction();

		// ACTION_START doesn't have to do anything except start the service.
		if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.START")) {
		}
		else if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.SAVE_CACHE")) {
				// A missing or empty FILENAME extra falls back to the default cache file name, so
				// a save always has a target. Loading uses the same fallback below.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				
				if (filename == null || filename.length() == 0)
					filename = "com.mivorio.dev245803.app309264_cache.dat";
				
				saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				
				if (filename == null || filename.length() == 0)
					filename = "com.mivorio.dev245803.app309264_cache.dat";
				
				loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		}
		else if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD")) {
			// AUTOPLAY and OVERWRITE default to false when absent, and a null or empty FROM_URI is
			// rejected inside download.
			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", false);
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app309264.extra.OVERWRITE", false);
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev245803.app309264.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
			deleteCache(uri);
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Hands the whole store to AudioCacheSaver as an AudioCacheMap parcel extra. The save runs
	 * elsewhere, and its outcome returns through AudioCacheSaverReceiver, which clears savingFile.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev245803.app309264.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
			
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader, and the loaded map comes back in the LOADED broadcast. Clearing
	 * pendingFile here stops the saver receiver from loading the same file a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
			
			loading = true;
			loadingFile = filename;
			startService(intent);

			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/**
	 * With loadedFile "a.dat", a call to switchCache("b.dat") sets pendingFile to "b.dat" and
	 * saves "a.dat", and the saver's result then triggers loadCache("b.dat"). Calling
	 * switchCache("a.dat") only cancels any pending switch.
	 */
	public final void switchCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				// There wasn't any pre-existing item to save.
				loadCache(filename);
			}
			else if (!filename.equals(loadedFile)) {
				// There was a pre-existing item. Save it.
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Returns true when the file is already on disk or a download was started, and false for a bad
	 * URI or no network. For example, with overwrite false and the cached file present, the status
	 * becomes READY and ALREADY_IN_CACHE is sent without touching the network.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay) {
		final boolean out;
		
		if (cache == null || uri == null || uri.length() <= 0) {
			// Invalid path.
			out = false;
		}
		else if (!overwrite && cache.isCached(uri)) {
			// File is already cached.
			
			final String path = cache.getPath(uri);
			// The cached flag alone isn't relied on. The stored path is checked on disk, and a
			// missing file is queued for download again exactly like a new one.
			if (new File(path).exists()) {
				// Set the status to READY.
				cache.setStatus(uri, CacheItem.CacheState.READY);

				// Broadcast.
	    		final Intent intent = new Intent();
	    		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.ALREADY_IN_CACHE");
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
	    		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
	    		intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoPlay);
	    		sendBroadcast(intent);
				
				out = true;
			}
			else {
				// File is currently marked as cached but no longer exists. Download again.
				if (NetworkUtils.isConnected()) {
					// Set the status to QUEUED.
					cache.setStatus(uri, CacheItem.CacheState.QUEUED);

					// Make sure the directory exists.
					new File(cache.getCacheDirectory()).mkdirs();
	
					// Create a filename for the download.
					final String filename = cache.createPath(uri);
					
					// Save the filename.
					cache.setPath(uri, filename);
					
			        // The request here has the same form as the new-download branch below.
			        final Intent intent = new Intent(this, FileDownloader.class);
			        intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
			        // TO_PATH is read back from the store, so setPath must run before this line.
			        intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", cache.getPath(uri));
			        intent.putExtra("com.mivorio.dev245803.app309264.extra.ACCEPT_HEADER", "audio/*");
			        intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoPlay);
			        // The downloader always gets OVERWRITE false. The caller's overwrite flag only
			        // decides whether an existing cached copy is skipped.
			        intent.putExtra("com.mivorio.dev245803.app309264.extra.OVERWRITE", false);

			        final ArrayList<String> types = new ArrayList<String>();
			        types.add("text/html");
			        intent.putStringArrayListExtra("com.mivorio.dev245803.app309264.extra.UNACCEPTABLE_MIME_TYPES", types);

			        startService(intent);
	
					out = true;
				}
				else {
					// No network connection.
					out = false;
				}
			}
		}
		else if (NetworkUtils.isConnected()) {
			// Set the status to QUEUED.
			cache.setStatus(uri, CacheItem.CacheState.QUEUED);
			
			// Make sure the directory exists.
			new File(cache.getCacheDirectory()).mkdirs();

			// Create a filename for the download.
			final String filename = cache.createPath(uri);
			
			// Save the filename.
			cache.setPath(uri, filename);
			
	        final Intent intent = new Intent(this, FileDownloader.class);
	        intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
	        intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", cache.getPath(uri));
	        intent.putExtra("com.mivorio.dev245803.app309264.extra.ACCEPT_HEADER", "audio/*");
	        intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoPlay);
	        intent.putExtra("com.mivorio.dev245803.app309264.extra.OVERWRITE", false);

	        final ArrayList<String> types = new ArrayList<String>();
	        types.add("text/html");
	        intent.putStringArrayListExtra("com.mivorio.dev245803.app309264.extra.UNACCEPTABLE_MIME_TYPES", types);

	        startService(intent);

			out = true;
		}
		else {
			// No network connection.
			out = false;
		}
		
		return out;
	}
	
	/**
	 * Only an item in the DOWNLOADING state gets a CANCEL intent sent to FileDownloader. Items in
	 * QUEUED or any other state are left untouched, and the downloader's CANCELLED broadcast is
	 * what later changes the status.
	 */
	public final void cancelDownload(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0) {
			// Invalid path.
			return;
		}

		final CacheItem.CacheState status = cache.getStatus(uri);
		
		if (status == CacheItem.CacheState.QUEUED) {
			// Queued downloads are left as they are.
		}
		else if (status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev245803.app309264.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
			intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
			startService(intent);
		}
	}
	
	/**
	 * Returns true whenever the item is marked cached, even if its path is empty and nothing
	 * changes. The file itself is removed by FileDeleteTask, which reports later through the
	 * listener.
	 */
	public final boolean deleteCache(final String uri) {
		final boolean out;
		
		if (cache == null || uri == null || uri.length() <= 0)
			out = false;
		else if (cache.isCached(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteListener() {
								@Override
								public void onDeleted(final boolean deleted) {
									// On success the cached flag is cleared and the status reset
									// to READY before DELETED is broadcast. On failure the flags
									// are unchanged and an ERROR naming the path is sent.
									if (deleted) {
										cache.setCachedFlag(uri, false);
										cache.setStatus(uri, CacheItem.CacheState.READY);
										broadcastDeleted(uri, path);
									}
									else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
					task.execute(path);
				}
				else {
					// The file is already gone, so the flags are cleared at once and no DELETED
					// broadcast is sent.
					cache.setCachedFlag(uri, false);
					cache.setStatus(uri, CacheItem.CacheState.READY);
				}
			}
			out = true;
		}
		else {
			// Item isn't cached.
			out = false;
		}
		
		return out;
	}

    /************************************************************************
     * AudioCacheStore implementation.
     ************************************************************************/
    
	@Override
	public final String getCacheDirectory() {
		// Each store method forwards to cache and returns an empty default ("", false, NONE or an
		// empty item) once cache is null.
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final CacheItem getItem(final String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final boolean isKnown(final String uri) {
		return (cache != null) ? cache.isKnown(uri) : false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		return (cache != null) ? cache.isCached(uri) : false;
	}
	
	@Override
	public final void setCachedFlag(final String uri, final boolean cached) {
		if (cache != null) cache.setCachedFlag(uri, cached);
	}
	
	@Override
	public final void setProgress(final String uri, final int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}
	
	@Override
	public final CacheState getStatus(String uri) {
		return (cache != null) ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final void setStatus(final String uri, final CacheState status) {
		if (cache != null) cache.setStatus(uri, status);
	}
	
	@Override
	public final void setProgressStatus(final String uri, final int progress, final CacheState status) {
		if (cache != null) cache.setProgressStatus(uri, progress, status);
	}
	
	@Override
	public final void setPath(final String uri, final String path) {
		if (cache != null) cache.setPath(uri, path);
	}
	
	@Override
	public final String getPath(String uri) {
		return (cache != null) ? cache.getPath(uri) : "";
	}
	
	@Override
	public final String getTempPath(String uri) {
		return (cache != null) ? cache.getTempPath(uri) : "";
	}
	
	@Override
	public final String createPath(final String uri) {
		return (cache != null) ? cache.createPath(uri) : "";
	}
	
	@Override
	public final void setStatusListener(AudioCacheStore.StatusListener listener) {
		// The outside listener is kept on the service, not on the map, so it survives cache being
		// replaced by a load. The wrapper installed on each map forwards to it.
		this.listener = listener;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper result lands on a service that is
		// shutting down. savingFile is reset before the final saveCache, so the save of loadedFile
		// isn't dropped as a duplicate. With the saver receiver gone, that save's outcome isn't
		// observed.
		if (downloaderReceiver != null) {
			// Unregister the BroadcastReceiver.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			// Unregister the BroadcastReceiver.
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			// Unregister the BroadcastReceiver.
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFile = "";
		}
		
		// Save the loaded cache.
		saveCache(loadedFile);

		// Detaching the wrapper stops late status changes on the old map from broadcasting through
		// this service.
		if (cache != null)
			cache.setStatusListener(null);
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a LocalBinder wrapping this service, so bound clients call the store
		// methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true to allow rebinding.
		return true;
	}

	/**
	 * Turns FileDownloader results into store updates and AudioCache broadcasts. URIs that are
	 * empty or unknown to the current map are ignored, such as results arriving after a different
	 * cache was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
 
    		if ("com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
    			
    			if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
    				// Get the path to the temporary file.
    				final String path = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.TO_PATH");
    				
    				// Set the new status.
    				cache.setStatus(uri, CacheState.DOWNLOADING);
    				
    				// Broadcast the new status.
    				broadcastDownloading(uri, path);
    			}
    		}

    		if ("com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
    			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
    			if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
    				// Get the path to the music file.
    				final String path = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.TO_PATH");
    				// The cached flag is set before the status becomes DOWNLOADED, so anything
    				// reacting to that status change already sees the item as cached.
    				cache.setCachedFlag(uri, true);
    				
    				// Set the new status.
    				cache.setStatus(uri, CacheState.DOWNLOADED);

    				// Get the autoplay flag.
    				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", false);
    				
    				// Broadcast the new status.
    				broadcastDownloaded(uri, path, autoplay);
    			}
    		}
    		else if ("com.mivorio.dev245803.app309264.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
    			
    			if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
    				// A cancel only changes the status, and this receiver sends no CANCELLED
    				// broadcast of its own.
    				cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
    			}
    		}
    		else if ("com.mivorio.dev245803.app309264.FileDownloader.broadcast.ERROR".equals(action)) {
    			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
    			if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
    				cache.setStatus(uri, CacheItem.CacheState.ERROR);
    				
    				final String message = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE");
    				// A message from the downloader is sent with the failed URI in the FILE extra;
    				// without one an empty FILE is sent.
    				if (message != null && message.length() > 0) {
    					broadcastErrorMessage(uri, message);
    				}
    				else {
    					broadcastError();
    				}
    			}
    		}
		}
	}
	
    /**
     * Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT. FROM_URI and
     * TO_PATH echo the values the downloader reported.
     */
    final void broadcastDownloading(final String uri, final String path) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
		sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
    }
    
    /**
     * The status travels as its enum name string, and the URI goes under FILE rather than
     * FROM_URI.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.CacheState status) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILE", uri);
		sendBroadcast(intent);
    }
    
    /**
     * SAVED, CANCELLED and ERROR are handled the same way apart from the broadcast sent. Stale
     * names are ignored, savingFile is cleared, and any pending load starts. A failed or cancelled
     * save therefore still switches to the pending cache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
 
    		if ("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get the filename sent in the action.
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				// A name other than savingFile belongs to an earlier or foreign save and is
				// ignored.
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					// savingFile is cleared before loadCache, so a load started from here can
					// itself lead to a later save of the same name.
					savingFile = "";
					
					// Is another cache waiting to be loaded?
					if (pendingFile != null && pendingFile.length() > 0) {
						// Load the new cache.
						loadCache(pendingFile);
						
						pendingFile = "";
					}
				}
    		}
    		else if ("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						// Load the new cache.
						loadCache(pendingFile);
						
						pendingFile = "";
					}
				}
    		}
    		else if ("com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						// Load the new cache.
						loadCache(pendingFile);
						
						pendingFile = "";
					}
				}
    		}
		}
	}
	
	/**
	 * Applies AudioCacheLoader results. Only a LOADED broadcast whose name matches loadingFile
	 * changes loadedFile and replaces the map. Cancel and error leave the current cache and
	 * loadedFile as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
 
    		if ("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get the filename sent in the action.
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Set the loaded file.
					loadedFile = filename;
					
					// Fetch the Parcelable from the intent.
					final Parcelable loadedCache = intent.getParcelableExtra("com.mivorio.dev245803.app309264.extra.AUDIO_CACHE");
					// The whole store is swapped for the map from the intent. Downloads that the
					// old map knew but the new one doesn't are then ignored by the downloader
					// receiver.
					cache = (AudioCacheMap) loadedCache;
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					
					// Fix the listener.
					cache.setStatusListener(new AudioCacheStore.StatusListener() {
						@Override
						public void onStatusChanged(final String uri,
								final CacheState status) {
							broadcastStatusChange(uri, status);
							if (listener != null)
								listener.onStatusChanged(uri, status);
						}
					});
						
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
    		}
    		else if ("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// A cancelled load keeps the previous cache active, even though a switchCache
					// save may already have run for it.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
    		}
    		else if ("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
    		}
		}
	}

    /**
     * SAVED, LOADED and CANCELLED each carry only the filename that the helper reported.
     */
    final void broadcastSaved(final String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastLoaded(final String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastCancelled(final String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String uri, final String path) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
		sendBroadcast(intent);
    }
    
    /**
     * Used when no message is available. FILE is sent as an empty string, so receivers can tell it
     * apart from a failure that names a URI.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILE", "");
		sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String uri, String message) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app309264.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FILE", uri);
		sendBroadcast(intent);
    }
}
