package com.prisatec.onepieceringtonesfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that downloads audio files and keeps track of them in an
 * in-memory {@link AudioCacheMap}, which can be saved to and loaded from a file.
 * <p>
 * Download progress, status changes and results are sent to the rest of the
 * application as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Caches shared across the application, keyed by the name of their cache file.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Listener set on the current cache; records the change and broadcasts the new
	 * status of an item.
	 */
	private StatusListener statusBroadcaster;

	/**
	 * Name of the cache file currently being loaded, if any.
	 */
	private String loadingFile;

	/**
	 * Name of the cache file currently being saved, if any.
	 */
	private String savingFile;

	/**
	 * Number of downloads keeping the service in the foreground.
	 */
	private int activeDownloads;

	/**
	 * Keys of the downloads currently in progress.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Cache file to load once the current save has finished, if any.
	 */
	private String queuedFile = "";

	/**
	 * Additional listener notified of status changes in the current cache.
	 */
	private StatusListener statusListener;

	/**
	 * Cache currently in use.
	 */
	AudioCacheMap currentCache;

	/**
	 * Name of the file the current cache is saved to and loaded from.
	 */
	String currentFile = "";

	/**
	 * Callback reporting the result of removing files of cache items.
	 */
	private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
		// Reports removals of item files by the cache: a DELETED broadcast on success, otherwise
		// an error naming the path.
		@Override
		public void onRemoved(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Receives results from the AudioCacheUpdater.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Receives progress and results from the FileDownloader.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Receives results from the AudioCacheLoader.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receives results from the AudioCacheSaver.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Local broadcast manager used to notify local clients of cache changes.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Last time an item changed, to determine if there is a need to save cache.
	 */
	private long lastChangeTime;

	/**
	 * Last time the cache was saved, to determine if there is a need to save cache.
	 */
	private long lastSaveTime;

	/**
	 * Time the running save started; changes after it are not in the saved file.
	 */
	private long saveStartTime;

	/**
	 * Notification manager for the foreground service.
	 */
	private NotificationManager notificationManager;

	/**
	 * Notification builder for the service while downloads are in progress.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	public AudioCacheService() {
		currentCache = new AudioCacheMap(removalCallback);
		notificationManager = null;
		downloaderReceiver = null;
		updaterReceiver = null;
		saverReceiver = null;
		loaderReceiver = null;
		broadcastManager = null;
		statusListener = null;
		statusBroadcaster = new StatusListener() {
			@Override
			public void onStatusChanged(String key, CacheItem.DownloadState status) {
				// Every status change stamps the change time, which decides whether saveIfChanged
				// saves.
				lastChangeTime = System.currentTimeMillis();
				// Broadcast the status change
				broadcastStatusChanged(key, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(key, status);
				}
			}

			private void broadcastStatusChanged(String key, CacheItem.DownloadState status) {
				// Build the status Intent
				Intent intent = new Intent();
				intent.setAction(ACTION_STATUS_CHANGE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILE, key);

				// Broadcast the Intent
				broadcastManager.sendBroadcast(intent);
			}
		};
		pendingDownloads = null;
		activeDownloads = 0;
	}

	/**
	 * Adds the cache to the cache registry under the file name specified, so it can
	 * be looked up later instead of being loaded from its file again.
	 *
	 * @param fileName Name of the file that contains the cache contents
	 * @param cache    Cache to add or replace in cache registry, or null to remove
	 *                 the entry
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored. ConcurrentHashMap rejects null keys and values, so a
		// null cache removes the entry instead of being stored. The map is static and shared by
		// every instance.
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns if the cache with the name specified has been marked as not found.
	 * <p>
	 * The flag is kept in the shared preferences of this service.
	 *
	 * @param context  Context used to access the shared preferences
	 * @param fileName Name of the cache file to return not found status for
	 */
	static boolean isNotFound(Context context, String fileName) {
		// fileName must not be null; an empty name always reads as not found = false. The flag is
		// stored under "notfound_" followed by the file name.
		if (fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(CACHE_LOG, MODE_PRIVATE);
			if (preferences != null) {
				return preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

	/**
	 * Starts saving the current cache into the current file if it has unsaved
	 * changes.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFile, currentCache);
		}
	}

	/**
	 * Starts the saver to save the cache specified into the file specified, unless
	 * that file is already being saved.
	 * <p>
	 * The cache is registered under the file name first, so it can be found with
	 * later calls to {@code getCache}.
	 *
	 * @param fileName Name of the file to save cache into
	 * @param cache    Cache to save into the file specified
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		// Start the saver to save into file specified, if specified
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// Register the cache and its name first
			registerCache(fileName, cache);

			// Identify the filename where saving should take place
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFile = fileName;
			saveStartTime = System.currentTimeMillis();

			// Start the saver
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns the cache registered with the file name specified, or null if no such
	 * cache has been registered with {@code registerCache}.
	 *
	 * @param fileName Name of the cache to return
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				return cacheRegistry.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Marks the cache name specified as not found.
	 *
	 * @param context  Context used to access the shared preferences
	 * @param fileName Name of the cache file that will be marked as not found
	 */
	private static void markNotFound(Context context, String fileName) {
		// Uses the same "notfound_" key that isNotFound reads; apply writes it asynchronously.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(CACHE_LOG, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns if the cache has changed since it was last saved.
	 */
	private boolean hasUnsavedChanges() {
		// Times are in milliseconds, so a change in the same millisecond as the save counts as
		// saved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Returns the notification builder for the download notification, creating it
	 * on first use.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The builder is kept, so progress updates change the same notification without
			// alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPending(String file) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(file);
	}

	void broadcastError() {
		// Build the error Intent
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		// Broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	void savePosition(String key, int position) {
		if (currentCache != null) {
			currentCache.savePosition(key, position);
		}
	}

	void saveCache(String fileName) {
		startSaver(fileName, currentCache);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key   Key of the cache item to update progress value for
	 * @param value Progress value for the cache item
	 */
	@Override
	public void updateProgress(String key, int value) {
		if (currentCache != null) {
			currentCache.updateProgress(key, value);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key    Key (such as url) of the cache item to have its status updated
	 * @param status Status that should be applied to the cache item
	 */
	@Override
	public void setStatus(String key, CacheItem.DownloadState status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void switchToFile(String fileName, boolean copyCache) {
		AudioCacheMap newCache;

		// First retrieve any existing cache opened for this file
		newCache = getCache(fileName);
		// When no cache is registered for the file, an empty one is registered and becomes current
		// at once, and its contents are requested from the loader. An existing registered cache is
		// reused and takes over this service's callbacks.
		if (newCache == null) {
			newCache = new AudioCacheMap(removalCallback);
			newCache.statusListener = statusBroadcaster;
			registerCache(fileName, newCache);

			// Load the cache being accessed, if it exists
			startLoader(fileName);
		} else {
			// Assign this service's callbacks to the existing cache
			newCache.removalCallback = removalCallback;
			newCache.statusListener = statusBroadcaster;
			if (copyCache && currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
		}
		// Assign new cache as the current cache
		currentCache = newCache;
		currentFile = fileName;
	}

	public boolean startDownload(String uri, boolean overwrite,
	                             boolean autoPlay, PendingIntent autoPlayIntent) {
		// Check if the file is already in the process of being downloaded
		if (isPending(uri)) {
			return true;
		}

		// Download the file if not cached and network is available
		final Notification notification = getNotificationBuilder()
				.setContentText("").build();
		if (currentCache != null && uri != null && uri.length() > 0) {
			// A cached item whose file no longer exists falls through and is downloaded again.
			if (!overwrite && currentCache.isCached(uri)) {
				// Check the file at full path to make sure it exists
				File file;

				String path = currentCache.getItemPath(uri);
				file = new File(path);
				if (file.exists()) {
					// Already cached: report it instead of downloading
					currentCache.setStatus(uri, CacheItem.DownloadState.READY);
					Intent intent = new Intent();
					intent.setAction(ACTION_ALREADY);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, path);

					// Broadcast the Intent
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtils.isConnected()) {
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				File file;

				// Change status and make sure the folder where the file will go exists
				currentCache.setStatus(uri, CacheItem.DownloadState.QUEUED);
				file = new File(currentCache.getCacheDir());
				file.mkdirs();

				// Assign the item path and identify the target destination path
				String path = currentCache.createItemPath(uri);
				currentCache.setItemPath(uri, path);

				// Identify the arguments to be passed to the downloader
				downloadIntent.putExtra(EXTRA_FROM_URI, uri);
				downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(uri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				// The downloader is always told not to overwrite. The overwrite parameter only
				// decides whether the already-cached check above is skipped.
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

				// Only a started download raises the count and enters the foreground. The count
				// falls in the DOWNLOADED, CANCELLED and ERROR handlers of the downloader and
				// updater receivers.
				activeDownloads++;
				// The same notification id is used for progress updates, so they replace the
				// foreground notification.
				startForeground(R.id.audio_download_notification, notification);
				// Start the downloader
				startService(downloadIntent);
				// The uri is marked pending only after the downloader has been started.
				addPending(uri);
				return true;
			}
		}
		// False when there is no cache, the uri is null or empty, or there is no connection.
		return false;
	}

	/**
	 * Starts loading cache with the specified filename, if the cache is not already
	 * being loaded.
	 *
	 * @param fileName Name of the file to load cache from
	 */
	void startLoader(String fileName) {
		// A load of the file already being loaded is ignored until a LOADED, CANCELLED,
		// FILE_NOT_FOUND or ERROR result clears loadingFile.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			// Start the loader intent
			loadingFile = fileName;
			startService(intent);

			// Reset queued file in case it is the one being loaded now
			if (fileName.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key    Key or name of the item to have its merged status updated
	 * @param merged Whether item has been merged into cache
	 */
	@Override
	public void setItemMerged(String key, boolean merged) {
		if (currentCache != null) {
			currentCache.setItemMerged(key, merged);
		}
	}

	void broadcastErrorFor(String fromUri, String message) {
		// Build the error Intent
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromUri);

		// Broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns whether uri specified is one of the pending downloads.
	 *
	 * @param uri Unique resource identifier of the item to check pending status for
	 */
	boolean isPending(String uri) {
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param uri Unique resource identifier of the item to download
	 */
	@Override
	public boolean downloadFile(String uri) {
		return startDownload(uri, false, false, null);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param pathName Key (such as url) of the cached item whose file is deleted
	 */
	@Override
	public boolean deleteCachedFile(final String pathName) {
		// Only items that are cached have a file to delete
		if (currentCache != null && pathName != null && pathName.length() > 0) {
			// Both a connection and a cached item are required; otherwise false is returned and
			// nothing is deleted.
			if (NetworkUtils.isConnected() && currentCache.isCached(pathName)) {
				final String uri = pathName;
				final String path = currentCache.getItemPath(pathName);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean deleted) {
								if (deleted) {
									currentCache.setItemMerged(uri, false);
									currentCache.setStatus(uri, CacheItem.DownloadState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorFor(uri,
											getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						currentCache.setItemMerged(uri, false);
						currentCache.setStatus(uri, CacheItem.DownloadState.READY);
					}
				}
				// True once the item is cached, even when its path is empty and nothing is done.
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key Key (such as url) or name of the item to look up
	 */
	@Override
	public CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// Without a cache, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key Key (such as url) or name of the item to look up
	 */
	@Override
	public boolean hasItem(String key) {
		return (currentCache != null && currentCache.hasItem(key));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key Key used to identify a file, item or other resource that has been
	 *            downloaded or cached in some form
	 */
	@Override
	public boolean isCached(String key) {
		return (currentCache != null && currentCache.isCached(key));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key Key used to identify a file, item or other resource that has been
	 *            downloaded or cached in some form
	 */
	@Override
	public String getItemPath(String key) {
		if (currentCache != null) {
			return currentCache.getItemPath(key);
		}
		return "";
	}

	void broadcastLoaded(String fileName) {
		// Build the loaded Intent
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		// Broadcast the loaded Intent
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		// Build the cancelled Intent
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		// Broadcast the message
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Create a local ServiceBinder in charge of binding to the service
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the service
		NetworkUtils.context = getApplicationContext();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8.0 (API 26). The low importance keeps the
		// download notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Initialize the current cache if empty
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(removalCallback);
		}
		currentCache.statusListener = statusBroadcaster;

		// Initialize the file downloading receiver
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Initialize the file saving receiver
		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Receivers are created only once per instance. Registering one also resets its
				// in-progress file name.
				savingFile = "";
			}
		}

		// Initialize the file loading receiver
		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// Initialize the cache updating receiver
		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Release the downloader receiver
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Release the saving receiver
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		// Release the loading receiver
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		// Release the updating receiver
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if it contains any unsaved changes
		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.removalCallback = null;
		}
		// With no current cache, the lookup methods return empty results and the update methods do
		// nothing.
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must not be null. Unknown actions and ACTION_SET_ITEM do
		// nothing.
		final String action = intent.getAction();

		// Handle the action being requested
		if (action.equals(ACTION_START)) {
			// Start the service without any immediate downloader requests
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// A null or empty name falls back to the current file. If that is empty too,
			// startSaver ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			// Save unless asked to save only when there are unsaved changes
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			startLoader(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// No updates through intent for setting items currently implemented
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// Start the download of the file specified
			startDownload(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			// Delete the cached file of the item specified
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// After the process is killed, the service is not recreated until it is started again.
		return AudioCacheService.START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}


	/**
	 * Internal broadcast receiver for the broadcasts of the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSame;
			String fileName;
			final String action = intent.getAction();
			fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// The download belongs to this cache when its cache file name matches the current
			// file. Otherwise it is handled here only if the current cache already holds the uri.
			isSame = fileName != null && fileName.equals(currentFile);
			if ("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isSame || currentCache.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setStatus(uri, CacheItem.DownloadState.DOWNLOADING);
						// Marking the uri pending lets later DOWNLOADED, CANCELLED and ERROR
						// broadcasts count it down, even if startDownload did not add it.
						addPending(uri);

						// Broadcast that the download has started
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_DOWNLOADING);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FROM_URI, uri);
						broadcast.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isSame || currentCache.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Mark the item as merged and downloaded
						currentCache.setItemMerged(uri, true);
						currentCache.setStatus(uri, CacheItem.DownloadState.DOWNLOADED);

						// Send the pending intent if autoplay was requested
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							// A cancelled pending intent is skipped and does not stop the rest of
							// the completion handling.
							PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// The pending intent is no longer valid
								}
							}
						}

						// Only downloads of this service's cache count down the foreground state
						final boolean stop = (isSame || isPending(uri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast the download so others can sync up to the new change
						broadcastDownloaded(uri, path);

						// Leave the foreground once no downloads remain
						if (stop) {
							activeDownloads--;
							// Clamped at zero so extra completion broadcasts cannot push the count
							// negative. On reaching zero, unsaved changes are saved before the
							// notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads made for another cache file are handed to the updater
					if (!isSame) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty()
								&& path != null && !path.isEmpty()) {
							final Intent updateIntent = new Intent("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							updateIntent.putExtra(EXTRA_KEY, uri);
							updateIntent.putExtra(EXTRA_PATH, path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isSame || currentCache.hasItem(uri)) {
						// Update the download progress for the item at the URI specified
						final long value = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String text = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null) {
							text = path;
							// The last '/' wins and '\' is used only when there is no '/'. For
							// example, "/a/b/song.mp3" gives "song.mp3", "C:\x\tone.ogg" gives
							// "tone.ogg", and "a/b\c" gives "b\c".
							final int lastForward = text.lastIndexOf('/');
							final int lastBackwards = text.lastIndexOf('\\');

							// Keep only the file name after the last separator
							int lastSeparator = lastForward;
							if (lastSeparator < 0) {
								lastSeparator = lastBackwards;
							}
							if (lastSeparator >= 0) {
								text = text.substring(lastSeparator + 1);
							}
						}

						// Update the notification with the download progress
						final Notification notification = getNotificationBuilder()
								.setContentText(text)
								.setProgress((int) max, (int) value, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isSame || currentCache.hasItem(uri)) {
						// Cancelling counts down like completion, but sends no DOWNLOADED
						// broadcast.
						currentCache.setStatus(uri, CacheItem.DownloadState.CANCELLED);
						if (isSame || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isSame || currentCache.hasItem(uri)) {
						currentCache.setStatus(uri, CacheItem.DownloadState.ERROR);
						final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Without a message, the generic error broadcast with an empty file extra
						// is sent.
						if (message != null && message.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
							broadcast.putExtra(EXTRA_FILE, uri);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if (isSame || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Internal broadcast receiver for the broadcasts of the AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only a result for the file currently being saved is handled. Starting a save of
				// another file replaces savingFile, so results for the earlier file are then
				// ignored.
				if (fileName != null && fileName.equals(savingFile)) {
					// Record when the saved cache was taken
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFile = "";

					// Check if any file is queued to be loaded after cache is saved
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";

					// Check if any file is queued to be loaded after cache is saved
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					// Check if any file is queued to be loaded after cache is saved
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Internal broadcast receiver for the broadcasts of the AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					// A cache loaded for merging is merged into the current cache and its
					// file deleted; otherwise the loaded cache becomes the current one
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						boolean written = false;
						// Merge loads apply only to a file other than the current one. The current
						// cache's items are merged into the loaded cache, which then becomes
						// current and is registered under the current file name. The loaded file's
						// own registry entry and file are removed, and the name is marked not
						// found.
						if (!fileName.equals(currentFile)) {
							AudioCacheMap loadedCache = getCache(fileName);
							if (loadedCache != null) {
								loadedCache.removalCallback = removalCallback;
								loadedCache.statusListener = statusBroadcaster;
								if (loadedCache != currentCache && currentCache != null) {
									loadedCache.mergeFrom(currentCache);
								}
								currentCache = loadedCache;
								registerCache(currentFile, currentCache);
								// The file of the merged cache lives in the app's private files
								// directory. Its deletion result is not used.
								final File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								final FileDeleteTask task;
								if (file.exists()) {
									task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean deleted) {
											// The result is not used
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								written = true;
							}
						}
						if (written) {
							// Stamping a change makes hasUnsavedChanges true, so the next save
							// writes the merged result to the current file.
							lastChangeTime = System.currentTimeMillis();

							// Broadcast loaded event to bind the current cache items
							broadcastLoaded(fileName);
						}
					} else {
						// Switch the current cache to the cache specified
						if (fileName.equals(loadingFile)) {
							// With copyCache true, the items of the cache in use are merged into
							// the registered cache, unless both are the same object.
							switchToFile(fileName, true);

							// Reset queued file in case it is the one just loaded
							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();

							// Broadcast loaded event to bind the current cache items
							broadcastLoaded(fileName);

							// Loading has finished
							loadingFile = "";
						}
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A merge load whose file is missing is only remembered as not found. No error is
				// broadcast and loadingFile is left unchanged.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// Remember the cache as not found
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					// Loading has finished
					loadingFile = "";
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors of merge loads are not reported and do not clear loadingFile.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
						fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Internal broadcast receiver for the broadcasts of the AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					// Send the pending intent if autoplay was requested
					final String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// The pending intent is no longer valid
							}
						}
					}
					// Only downloads this service counts as pending lower the foreground count. A
					// DOWNLOADED broadcast is sent in both cases.
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast the download so others can sync up to the new change
						broadcastDownloaded(uri, path);

						// Leave the foreground once no downloads remain
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Broadcast the download even if it was not started by this service
						broadcastDownloaded(uri, path);
					}
				}
			}
			// Cancelled and failed updates only count the download down; nothing is broadcast for
			// them.
			if ("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Leave the foreground once no downloads remain
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Leave the foreground once no downloads remain
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Intent action used to start this service without any given instructions.
	 */
	public static final String ACTION_START = "com.prisatec.onepieceringtonesfree.AudioCache.action.START";

	/**
	 * Broadcast action reported as a download is starting for the file specified.
	 */
	public static final String ACTION_DOWNLOADING = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.DOWNLOADING";

	/**
	 * Broadcast action reported as a download has finished for the file specified.
	 */
	public static final String ACTION_DOWNLOADED = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Broadcast action reported when the item requested is already in the cache,
	 * with its local path in the {@code EXTRA_TO_PATH} extra.
	 */
	public static final String ACTION_ALREADY = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Broadcast action reported as loading or saving a cache file was cancelled.
	 */
	public static final String ACTION_CANCELLED = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.CANCELLED";

	/**
	 * Broadcast action reported as an error occurred, optionally with the
	 * {@code EXTRA_ERROR_MESSAGE} extra.
	 */
	public static final String ACTION_ERROR = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.ERROR";

	/**
	 * Broadcast action reported as the file of a cache item has been deleted.
	 */
	public static final String ACTION_DELETED = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.DELETED";

	/**
	 * Broadcast action reported as the cache was saved to the file named in the
	 * {@code EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_SAVED = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.SAVED";

	/**
	 * Broadcast action reported as the cache was loaded from the file named in the
	 * {@code EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_LOADED = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.LOADED";

	/**
	 * Broadcast action reported as the status of an item changed.
	 */
	public static final String ACTION_STATUS_CHANGE = "com.prisatec.onepieceringtonesfree.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Intent action for setting an item; currently ignored.
	 */
	public static final String ACTION_SET_ITEM = "com.prisatec.onepieceringtonesfree.AudioCache.action.SET_ITEM";

	/**
	 * Intent action to save the cache into the file named in {@code EXTRA_FILENAME},
	 * or the current file if that is null or empty, optionally only if there are
	 * unsaved changes ({@code EXTRA_ONLY_IF_CHANGED}).
	 */
	public static final String ACTION_SAVE_CACHE = "com.prisatec.onepieceringtonesfree.AudioCache.action.SAVE_CACHE";

	/**
	 * Intent action to load the cache from the file named in {@code EXTRA_FILENAME},
	 * or the current file if that is null or empty.
	 */
	public static final String ACTION_LOAD_CACHE = "com.prisatec.onepieceringtonesfree.AudioCache.action.LOAD_CACHE";

	/**
	 * Intent action to start downloading the item given in {@code EXTRA_FROM_URI}.
	 */
	public static final String ACTION_DOWNLOAD = "com.prisatec.onepieceringtonesfree.AudioCache.action.DOWNLOAD";

	/**
	 * Intent action to delete the cached file of the item given in
	 * {@code EXTRA_FROM_URI}.
	 */
	public static final String ACTION_DELETE = "com.prisatec.onepieceringtonesfree.AudioCache.action.DELETE";

	/**
	 * URI of the item to download.
	 */
	public static final String EXTRA_FROM_URI = "com.prisatec.onepieceringtonesfree.extra.FROM_URI";

	/**
	 * Name of a cache file.
	 */
	public static final String EXTRA_FILENAME = "com.prisatec.onepieceringtonesfree.extra.FILENAME";

	/**
	 * Accept header passed to the downloader.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.prisatec.onepieceringtonesfree.extra.ACCEPT_HEADER";

	/**
	 * Whether an item already in the cache should be downloaded again.
	 */
	public static final String EXTRA_OVERWRITE = "com.prisatec.onepieceringtonesfree.extra.OVERWRITE";

	/**
	 * Whether the {@code EXTRA_AUTOPLAY_INTENT} should be sent once the download has
	 * finished.
	 */
	public static final String EXTRA_AUTOPLAY = "com.prisatec.onepieceringtonesfree.extra.AUTOPLAY";

	/**
	 * {@link PendingIntent} sent once the download has finished, if autoplay was
	 * requested.
	 */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.prisatec.onepieceringtonesfree.extra.AUTOPLAY_INTENT";

	/**
	 * Name of the cache file a download belongs to.
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prisatec.onepieceringtonesfree.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Whether the cache should only be saved if it has unsaved changes.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.prisatec.onepieceringtonesfree.extra.ONLY_IF_CHANGED";

	/**
	 * Time the download was requested.
	 */
	public static final String EXTRA_TIMESTAMP = "com.prisatec.onepieceringtonesfree.extra.TIMESTAMP";

	/**
	 * List of MIME types the downloader should not accept.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prisatec.onepieceringtonesfree.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Key of the downloaded item, as passed to and from the AudioCacheUpdater.
	 */
	public static final String EXTRA_KEY = "com.prisatec.onepieceringtonesfree.extra.KEY";

	/**
	 * Local path of the file of the item given in {@code EXTRA_KEY}.
	 */
	public static final String EXTRA_PATH = "com.prisatec.onepieceringtonesfree.extra.PATH";

	/**
	 * Whether a loaded cache should be merged into the current cache and its file
	 * deleted.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.prisatec.onepieceringtonesfree.extra.MERGE_AND_DELETE";

	/**
	 * Message describing the error that occurred.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.prisatec.onepieceringtonesfree.extra.ERROR_MESSAGE";

	/**
	 * Item or file a broadcast is about.
	 */
	public static final String EXTRA_FILE = "com.prisatec.onepieceringtonesfree.extra.FILE";

	/**
	 * Number of bytes downloaded so far.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.prisatec.onepieceringtonesfree.extra.PROGRESS_BYTES";

	/**
	 * Total number of bytes of the download.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.prisatec.onepieceringtonesfree.extra.TOTAL_BYTES";

	/**
	 * Local path where the downloaded file is stored.
	 */
	public static final String EXTRA_TO_PATH = "com.prisatec.onepieceringtonesfree.extra.TO_PATH";

	/**
	 * Name of the shared preferences holding the not found flags of cache files.
	 */
	private static final String CACHE_LOG = "AudioCacheService";

	/**
	 * Identifier of the notification channel for downloads.
	 */
	static final String CHANNEL_ID = "audio_cache";

	/**
	 * Name of the new status of an item in status change broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.prisatec.onepieceringtonesfree.extra.STATUS";

}
