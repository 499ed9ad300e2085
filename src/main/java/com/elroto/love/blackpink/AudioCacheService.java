package com.elroto.love.blackpink;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the audio cache map of the current cache file, starts downloads through FileDownloader
 * and hands saving and loading of the map to AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheService extends Service implements CacheStatusReporter {
	String currentFilename = "";
	private String loadingFilename;
	private String savingFilename;

	private long lastChangeTime;
	private long lastSaveTime;
	private long savingTime;

	// Urls whose downloads were started by this service and have not finished yet.
	private Set<String> pendingUrls;

	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private int activeDownloads;

	private CacheStatusReporter.StatusCallback statusCallback;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Delete results reported by the map become DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteFinished(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android 8 on. The id "audio_cache" must match the one used in
		// getNotificationBuilder(). The channel has low importance, is hidden on the lock screen,
		// and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replace a missing or placeholder map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// Set here rather than with the field because statusListener is declared later in the
		// class, so it is still null when the cacheMap field initializer runs.
		cacheMap.statusCallback = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.elroto.love.blackpink.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.elroto.love.blackpink.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.elroto.love.blackpink.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.elroto.love.blackpink.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.elroto.love.blackpink.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.elroto.love.blackpink.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.elroto.love.blackpink.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.elroto.love.blackpink.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// An empty name means no save is running.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.elroto.love.blackpink.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.elroto.love.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.elroto.love.blackpink.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.elroto.love.blackpink.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			// An empty name means no load is running.
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Starting the service is all this action does.
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no filename in the intent the current cache file is used. If that is empty too,
			// startSaver() does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without EXTRA_ONLY_IF_CHANGED the map is saved even when nothing changed.
			if (!onlyIfChanged || isDirty()) {
				save(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Ignored in this service.
		} else if (action.equals(ACTION_DOWNLOAD)) {
			enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The system does not restart the service after killing it, and the in-memory state here
		// is lost with it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * If changes have been made to the map, save it to disk.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Save the map for the given file to disk, whether or not it has changed.
	 *
	 * @param filename the file with which this playlist is associated
	 */
	final void save(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Register the given map under the given file and start AudioCacheSaver for it, unless a save
	 * of that file is already running.
	 *
	 * @param filename the file with which this playlist is associated
	 * @param map a map of playlist entries
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// savingFilename blocks a second save of the same file while one is running. It is cleared
		// when the saver reports SAVED, CANCELLED or ERROR for that file. A save of a different
		// file replaces it, and results for the earlier file are then ignored.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is put in the static registry under
			// that name before the saver starts.
			registerMap(filename, map);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			savingTime = System.currentTimeMillis();
			// On Android 8 and later, a service started this way must call startForeground()
			// shortly afterwards, or the system stops the app.
			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * Start AudioCacheLoader for the given file, unless it is already loading that file.
	 *
	 * @param filename the file with which this playlist is associated
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(loadIntent);

			if (filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		// Error without a file or message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// enqueueDownload() stamps each request with currentFilename, so this tells whether
			// the download was started for the cache now in use. A broadcast is still accepted
			// when the current map has an entry for the url.
			boolean belongsToCurrentCache = filename != null && filename.equals(currentFilename);

			if ("com.elroto.love.blackpink.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Marking the url pending here means its finish releases a foreground slot even if
				// enqueueDownload() did not count it.
				if (fromUri != null && fromUri.length() > 0 && (belongsToCurrentCache || cacheMap.hasEntry(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.elroto.love.blackpink.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && (belongsToCurrentCache || cacheMap.hasEntry(fromUri))) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

					// The autoplay intent is sent only after the map marks the entry downloaded. A
					// cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException unused) {}
						}
					}

					// Must be read before the url is removed from pendingUrls just below.
					// Afterwards isPending() would return false, and the slot would not be
					// released.
					boolean isPending = (belongsToCurrentCache || isPending(fromUri));

					// pendingUrls is dropped when it becomes empty, and isPending() treats null as
					// empty.
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					// Release the foreground slot taken in enqueueDownload().
					if (isPending) {
						// Clamped at zero so that extra finish broadcasts cannot drive the count
						// negative.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Downloads requested for another cache file are not kept in this map, so the
				// update goes to AudioCacheUpdater along with the original broadcast extras.
				// AudioCacheUpdaterReceiver handles its result. This branch also runs when the url
				// was already matched through hasEntry() above.
				if (!belongsToCurrentCache) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;

					// Hand the update off to the AudioCacheUpdater, which runs as its own foreground service.
					Intent updaterIntent = new Intent("com.elroto.love.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						updaterIntent.putExtras(intent.getExtras());
					}
					updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
					updaterIntent.putExtra(EXTRA_KEY, fromUri);
					updaterIntent.putExtra(EXTRA_PATH, toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			} else if ("com.elroto.love.blackpink.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && (belongsToCurrentCache || cacheMap.hasEntry(fromUri))) {
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String filenameWithoutPath = "";
					if (path != null) {
						// Keeps only the last path segment for the notification text, trying '/'
						// first and then '\\'. For "/sdcard/cache/a.mp3" the text is "a.mp3". A
						// path with neither separator is shown whole.
						int p = path.lastIndexOf('/');
						if (p < 0) {
							p = path.lastIndexOf('\\');
						}
						if (p >= 0) {
							filenameWithoutPath = path.substring(p + 1);
						} else {
							filenameWithoutPath = path;
						}
					}
					// The builder is shared with the foreground notification and uses the same id,
					// so each progress update replaces that notification instead of adding one.
					Notification notification = getNotificationBuilder()
							.setContentText(filenameWithoutPath)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.elroto.love.blackpink.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && (belongsToCurrentCache || cacheMap.hasEntry(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (belongsToCurrentCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.elroto.love.blackpink.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && (belongsToCurrentCache || cacheMap.hasEntry(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(fromUri, message);
					} else {
						broadcastError();
					}

					if (belongsToCurrentCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elroto.love.blackpink.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Only a SAVED result for the file being saved counts as a save, as of the time
					// it started, so a change made while it ran still counts as unsaved. Results
					// for any other filename leave the dirty state untouched.
					lastSaveTime = savingTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					// A load waiting in pendingLoadFilename starts only after the running save has
					// ended, whatever its result.
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.elroto.love.blackpink.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.elroto.love.blackpink.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elroto.love.blackpink.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean successfullyLoaded = false;
					// In MERGE_AND_DELETE mode, the loaded map of another file is combined with
					// the current map and replaces it under currentFilename. The other file is
					// then deleted, marked not found and dropped from the registry. In this mode a
					// load of currentFilename itself is ignored.
					if (intent.getBooleanExtra("com.elroto.love.blackpink.extra.MERGE_AND_DELETE", false)) {
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = findMap(filename);
							if (map != null) {
								map.deleteCallback = deleteCallback;
								map.statusCallback = statusListener;
								// The current map is merged into the loaded map, which then
								// becomes the current one.
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								// Registered under the current name, so the merged map replaces
								// the old one in the registry.
								registerMap(currentFilename, cacheMap);

								// Delete the merged cache file from private storage.
								File obsoleteFile = getFileStreamPath(filename);
								final String path = obsoleteFile.getAbsolutePath();
								if (obsoleteFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.DeleteResultCallback() {
												@Override
												public final void onResult(boolean result) {
													// Nothing further to do.
												}
											}

									);
									deleteTask.execute(new String[]{path});
								}
								// Remember in preferences that the merged file is gone.
								markNotFound(AudioCacheService.this, filename);

								if (cacheMaps != null && filename != null && filename.length() > 0) {
									cacheMaps.remove(filename);
								}

								successfullyLoaded = true;
							}
						}
						if (successfullyLoaded) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Outside merge mode only a load of the current file is taken.
						// setCurrentFile() picks up the map registered for it and merges the
						// previous map into it.
						if (filename.equals(currentFilename)) {
							setCurrentFile(filename, true);
							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.elroto.love.blackpink.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.elroto.love.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For our purposes here, this is the same as the other errors unless it's part of the merge and delete.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing merge source is recorded like a merged one.
				if (intent.getBooleanExtra("com.elroto.love.blackpink.extra.MERGE_AND_DELETE", false)) {
					// A missing merge source is handled like a finished merge. It is marked not
					// found, no error is broadcast, and loadingFilename stays as it is.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.elroto.love.blackpink.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Errors during a merge load are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.elroto.love.blackpink.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() == 0) {
					return;
				}

				final String toPath = intent.getStringExtra(EXTRA_PATH);
				// Autoplay for a download handed to the updater is read from the updater's
				// broadcast and sent once it reports SAVED.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException unused) {}
					}
				}

				// Only a download this service counted gives back a foreground slot. DOWNLOADED is
				// broadcast either way.
				if (isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(fromUri, toPath);
				}
			} else if ("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() == 0) {
					return;
				}

				if (isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.elroto.love.blackpink.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() == 0) {
					return;
				}

				if (isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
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


	/**
	 * Make the map registered for the given file the current one. If none is registered, a new
	 * empty map is registered and loaded from disk.
	 *
	 * @param filename the cache file to switch to
	 * @param saveBeforeLoading whether to merge the previous map into the registered one
	 */
	final void setCurrentFile(String filename, boolean saveBeforeLoading) {
		AudioCacheMap newCache = findMap(filename);

		// If there's no registered map, register a new one under the filename and load it.
		if (newCache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusCallback = statusListener;
			registerMap(filename, cacheMap);
			startLoader(filename);
		} else {
			// Registered maps live in the static registry and can outlive this service, so the
			// callbacks are pointed at this instance each time a registered map is taken up.
			newCache.deleteCallback = deleteCallback;
			newCache.statusCallback = statusListener;
			// Merges only when saveBeforeLoading is set and the maps differ, so a map is never
			// merged into itself.
			if (saveBeforeLoading && cacheMap != null && newCache != cacheMap) {
				// Merge the previous map into the registered one before switching.
				newCache.merge(cacheMap);
			}
			cacheMap = newCache;
		}

		// Changes at once, even while a new map is still loading, so later download requests are
		// stamped with the new name.
		currentFilename = filename;
	}

	/**
	 * Dirty means a status change or a load happened after the last confirmed save. With a change
	 * at 1000 ms and a save at 900 ms the map is dirty. A change and a save in the same
	 * millisecond leave it clean.
	 */
	private final boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingDownload(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}

	/**
	 * Check whether a download for the given file has been requested from this
	 * service and has not finished yet.
	 *
	 * @param fromUri the file uri to check
	 * @return true if the download is pending, false otherwise.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Request a download for the given file. If the download has already been enqueued, nothing
	 * happens.
	 *
	 * @param fromUri The URL from which to download the file
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused. setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 * Its channel "audio_cache" is created in onCreate() on Android 8 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Requests a download of fromUri into the current map's directory. Returns true if the url is
	 * already pending, already cached on disk, or handed to FileDownloader. Returns false when
	 * there is no map, the url is null or empty, or the network is unavailable.
	 */
	public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplayWhenDownloaded, PendingIntent autoplayIntent) {
		// An already pending url returns before taking a foreground slot, so a duplicate request
		// is not counted twice.
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite off, an entry marked downloaded whose file still exists is reported
			// as ALREADY_IN_CACHE instead of being fetched again, and played at once when that was
			// asked for. If the file is gone, it is downloaded anew.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				final String toPath = cacheMap.getFilePath(fromUri);
				File toFile = new File(toPath);
				if (toFile.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.ALREADY_IN_CACHE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					if (autoplayWhenDownloaded && autoplayIntent != null) {
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException unused) {}
					}

					return true;
				}
			}

			if (NetworkStatus.isAvailable()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File audioCacheDir = new File(cacheMap.getDirectory());
				audioCacheDir.mkdirs();

				// The generated name must be stored before getFilePath() below, which builds the
				// target path from it.
				final String createdFile = cacheMap.generateFileName(fromUri);
				cacheMap.setFileName(fromUri, createdFile);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplayWhenDownloaded);
				// Lets the receivers match result broadcasts to the cache that asked, even after
				// currentFilename has changed.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, overwrite);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html"); // Reject HTML responses.
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				startService(intent);
				addPendingDownload(fromUri);
				// Only a request handed to FileDownloader takes a foreground slot. The receivers
				// give a slot back when a counted download ends, and whichever finish brings the
				// count to zero saves the map if dirty and removes the foreground notification.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the downloaded file of the given url. Returns true whenever the entry is marked
	 * downloaded, even if its path is empty and nothing is done. Returns false without a map, for
	 * a null or empty url, or for an entry not marked downloaded.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.isDownloaded(fromUri)) {
				final String path = cacheMap.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// The result goes to the map that holds the entry, even when the service
						// has dropped it or switched files by then.
						final AudioCacheMap map = cacheMap;
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
							@Override
							public final void onResult(boolean result) {
								// On success the entry stays in the map, marked not downloaded and
								// READY.
								if (result) {
									map.setDownloaded(fromUri, false);
									map.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(new String[]{path});
					} else {
						// A file already missing from disk only resets the entry, and no DELETED
						// broadcast is sent.
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.elroto.love.blackpink.AudioCacheMap#getItem
	 */
	public final CacheItem getItem(String uri) {
		// Without a map, CacheItem.empty() is returned.
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String uri) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(uri);
		}
		return false;
	}

	/**
	 * @see com.elroto.love.blackpink.AudioCacheMap#isDownloaded
	 */
	public final boolean isDownloaded(String uri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(uri);
		}
		return false;
	}

	public final void setDownloaded(String uri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(uri, downloaded);
		}
	}

	public final void setPriority(String uri, int priority) {
		if (cacheMap != null) {
			cacheMap.setPriority(uri, priority);
		}
	}

	public final void setPosition(String uri, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(uri, position);
		}
	}

	public final void setStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final String getFilePath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(uri);
		}
		return "";
	}

	/**
	 * A null map removes the entry, and a null or empty filename is ignored. The registry is
	 * static, so it is shared by every instance of this service and outlives each one.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name and when nothing is registered under it.
	 */
	public static AudioCacheMap findMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind() when a client binds again later.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The receivers are already unregistered, so the result of this last save is not heard
		// here and lastSaveTime does not change.
		saveIfChanged();

		// Detach the callbacks from the map before dropping it.
		if (cacheMap != null) {
			// The map can stay in the static registry after this service is gone. Clearing the
			// callbacks stops it from calling into the destroyed instance.
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public static final String DOWNLOADING = "com.elroto.love.blackpink.AudioCache.broadcast.DOWNLOADING";
	public static final String ALREADY_IN_CACHE = "com.elroto.love.blackpink.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String DOWNLOADED = "com.elroto.love.blackpink.AudioCache.broadcast.DOWNLOADED";
	public static final String DELETED = "com.elroto.love.blackpink.AudioCache.broadcast.DELETED";
	public static final String SAVED = "com.elroto.love.blackpink.AudioCache.broadcast.SAVED";
	public static final String LOADED = "com.elroto.love.blackpink.AudioCache.broadcast.LOADED";
	public static final String CANCELLED = "com.elroto.love.blackpink.AudioCache.broadcast.CANCELLED";
	public static final String ERROR = "com.elroto.love.blackpink.AudioCache.broadcast.ERROR";

	/** String filename. */
	public static final String EXTRA_FILENAME = "com.elroto.love.blackpink.extra.FILENAME";

	/** String url to be downloaded. */
	public static final String EXTRA_FROM_URI = "com.elroto.love.blackpink.extra.FROM_URI";
	/** String pathname of downloaded asset */
	public static final String EXTRA_TO_PATH = "com.elroto.love.blackpink.extra.TO_PATH";

	/** boolean toggle for whether to overwrite existing files. true = overwrite */
	public static final String EXTRA_OVERWRITE = "com.elroto.love.blackpink.extra.OVERWRITE";
	/** boolean toggle for whether to play the file once it has been downloaded. */
	public static final String EXTRA_AUTOPLAY = "com.elroto.love.blackpink.extra.AUTOPLAY";
	/** PendingIntent to send once the download has finished, if any. */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.elroto.love.blackpink.extra.AUTOPLAY_INTENT";

	/** The accept header used for this download. */
	public static final String EXTRA_ACCEPT_HEADER = "com.elroto.love.blackpink.extra.ACCEPT_HEADER";
	/** ArrayList<String> of mime types that must not match for the download to proceed. */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elroto.love.blackpink.extra.UNACCEPTABLE_MIME_TYPES";
	/** Name of one of the CacheItem.Status values. */
	public static final String EXTRA_STATUS = "com.elroto.love.blackpink.extra.STATUS";
	/** A string describing the error. */
	public static final String EXTRA_ERROR_MESSAGE = "com.elroto.love.blackpink.extra.ERROR_MESSAGE";
	/** Long, bytes downloaded so far. */
	public static final String EXTRA_PROGRESS_BYTES = "com.elroto.love.blackpink.extra.PROGRESS_BYTES";
	/** Long, total bytes to download. */
	public static final String EXTRA_TOTAL_BYTES = "com.elroto.love.blackpink.extra.TOTAL_BYTES";
	/** Long timestamp of a download request. */
	public static final String EXTRA_TIMESTAMP = "com.elroto.love.blackpink.extra.TIMESTAMP";
	/** String, the cache file that requested the download. */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elroto.love.blackpink.extra.AUDIO_CACHE_FILENAME";
	// Used by AudioCacheUpdater
	public static final String EXTRA_KEY = "com.elroto.love.blackpink.extra.KEY";
	public static final String EXTRA_PATH = "com.elroto.love.blackpink.extra.PATH";

	/** String, the file the broadcast is about. */
	public static final String EXTRA_FILE = "com.elroto.love.blackpink.extra.FILE";
	/** Boolean flag to indicate whether to apply the changes only if the cache has been modified.*/
	public static final String EXTRA_ONLY_IF_CHANGED = "com.elroto.love.blackpink.extra.ONLY_IF_CHANGED";

	/**
	 * Static, so registered maps survive onDestroy() of this service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private String pendingLoadFilename = "";

	/**
	 * Every status change counts as a modification, which makes isDirty() true and lets
	 * saveIfChanged() save.
	 */
	private StatusCallback statusListener = new StatusCallback() {
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AudioCacheService.STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sent as the enum name. Receivers map it back with CacheItem.Status.valueOf().
			broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(uri, status);
			}
		}
	};

	public static final String STATUS_CHANGE = "com.elroto.love.blackpink.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Record in preferences that the given cache file has been merged away or was not found.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// One boolean per cache file, for example "notfound_songs.cache". apply()
					// updates the in-memory preferences at once and writes to disk in the
					// background.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Check whether markNotFound() has been recorded for the given cache file.
	 *
	 * @param context A context
	 * @param filename The name of the cache file
	 * @return true if the file has been marked, false otherwise
	 */
	static boolean isNotFound(Context context, String filename) {
		// An empty name always gives false.
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Start the service without further work.
	 */
	public static final String ACTION_START = "com.elroto.love.blackpink.AudioCache.action.START";

	/**
	 * Save the cache map. With EXTRA_ONLY_IF_CHANGED set, the save happens only if the cache has
	 * been modified.
	 */
	public static final String ACTION_SAVE_CACHE = "com.elroto.love.blackpink.AudioCache.action.SAVE_CACHE";

	/**
	 * Reload the cache from disk.
	 */
	public static final String ACTION_LOAD_CACHE = "com.elroto.love.blackpink.AudioCache.action.LOAD_CACHE";

	/**
	 * Accepted but ignored by this service.
	 */
	public static final String ACTION_SET_ITEM = "com.elroto.love.blackpink.AudioCache.action.SET_ITEM";

	/**
	 * Request a download for the given file. If the download has already been enqueued, nothing happens.
	 */
	public static final String ACTION_DOWNLOAD = "com.elroto.love.blackpink.AudioCache.action.DOWNLOAD";

	/**
	 * Delete the file associated with the given url and remove it from the cache entry.
	 */
	public static final String ACTION_DELETE = "com.elroto.love.blackpink.AudioCache.action.DELETE";
}
