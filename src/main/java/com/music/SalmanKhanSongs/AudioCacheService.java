/*
 * Runs an Android service that manages a cache of downloaded audio files. It starts FileDownloader
 * tasks for URIs, records their status in the current AudioCacheMap, and reports results to the
 * rest of the app as local broadcasts. Four inner receivers on a LocalBroadcastManager take
 * results from the downloader, saver, loader and updater services. They update shared state: the
 * pending URI set, the active task count that keeps the service in the foreground, and the saving,
 * loading and queued file names. Caches are kept by file name in a static map. A save starts when
 * the last change is newer than the last save, checked when the last foreground task ends, on
 * destroy, or on request.
 */
package com.music.SalmanKhanSongs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheControl method below delegates to currentCache behind a null check, so after
 * onDestroy clears currentCache they return empty defaults instead of touching a cache.
 */
public class AudioCacheService  extends Service implements AudioCacheControl
{
	/**
	 * An event counts for this service when its cache file name equals currentFilename or
	 * currentCache already holds the URI. For a task this service started, each terminal event
	 * (DOWNLOADED, CANCELLED, ERROR) removes the URI from pendingUrls and lowers activeTaskCount.
	 * When the count reaches zero, it saves changes and leaves the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action_name = intent.getAction();

            String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the extra equals currentFilename, including when both are empty
            // strings, as they are before any file is set. A missing extra gives false.
            boolean current_cache = filename != null && filename.equals(currentFilename);

			if ("com.music.SalmanKhanSongs.FileDownloader.broadcast.DOWNLOADING".equals(action_name))
			{
				String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current_cache || (currentCache.hasCacheItem(uri))))
				{
					String path = intent.getStringExtra("com.music.SalmanKhanSongs.extra.TO_PATH");

					currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);

					// The URI may already be pending from downloadFile; pendingUrls is a set, so
					// adding it again changes nothing.
					markPending(uri);
                    broadcastDownloading(uri, path);
				}
			}

			if ("com.music.SalmanKhanSongs.FileDownloader.broadcast.DOWNLOADED".equals(action_name))
			{
				String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (current_cache || (currentCache.hasCacheItem(uri)))
					{
						String path = intent.getStringExtra("com.music.SalmanKhanSongs.extra.TO_PATH");

						// The flag is set true on a finished download and cleared again in
						// deleteCachedFile once the file is gone.
						currentCache.setItemFlag(uri, true);

						currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent fires only when AUTOPLAY is true and the
						// intent is present. A PendingIntent that was already cancelled is
						// silently skipped.
						if (intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false))
						{
	                        PendingIntent intent2 =
	                                intent.getParcelableExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT");
	                        if (intent2 != null)
	                        {
	                            try
	                            {
	                                intent2.send();
	                            }
	                            catch (PendingIntent.CanceledException e) {/*no-op*/}
	                        }
						}

						// Must be computed before the URI is removed from pendingUrls just below,
						// or isPendingDownload would always report false here and the task count
						// would never drop.
						boolean from_service = current_cache || isPendingDownload(uri);

						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(uri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
							{
								// An empty set is dropped to null. markPending recreates it on
								// demand, and isPendingDownload treats null as empty.
								AudioCacheService.this.pendingUrls = null;
							}
						}

	                    // DOWNLOADED is broadcast for every matching download, whether or not this
	                    // service started it.
	                    broadcastDownloaded(uri, path);

						if (from_service)
						{
							// Stop any foreground notification only when the last pending task has finished
							AudioCacheService.this.activeTaskCount--;
							// Clamped at zero so extra terminal events cannot push the count
							// negative. For example, with a count of 1 and two events for the same
							// task, the count goes 1 → 0 → -1 → reset to 0. The save is started
							// before the service leaves the foreground.
							if (AudioCacheService.this.activeTaskCount <= 0)
							{
								AudioCacheService.this.activeTaskCount = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}

					// Runs even when the block above already ran, which happens when currentCache
					// held the URI but the download was tagged with another cache file name.
					if (!current_cache)
					{
						String path = intent.getStringExtra("com.music.SalmanKhanSongs.extra.TO_PATH");

						// The download belongs to another cache file, so let the updater record it there
						if (filename != null && filename.length() > 0 && path != null && path.length() > 0)
						{
							// Hands the result to AudioCacheUpdater as a foreground service. It
							// copies all original extras, then sets the cache file name, KEY to
							// the URI and PATH to the path. Results come back on the updater
							// actions that AudioCacheUpdaterReceiver listens for.
							Intent updater_intent = new Intent("com.music.SalmanKhanSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								updater_intent.putExtras(intent.getExtras());
							}

		                    updater_intent.putExtra(
		                            "com.music.SalmanKhanSongs.extra.AUDIO_CACHE_FILENAME", filename);
		                    updater_intent.putExtra("com.music.SalmanKhanSongs.extra.KEY", uri);
		                    updater_intent.putExtra("com.music.SalmanKhanSongs.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
						}
					}
				}
			}

			if ("com.music.SalmanKhanSongs.FileDownloader.broadcast.PROGRESS".equals(action_name))
			{
				// Updates the foreground notification's progress
				String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current_cache || (currentCache.hasCacheItem(uri))))
				{
					// Both counts default to 0 when the downloader leaves the extras out.
					long progress_bytes = intent.getLongExtra("com.music.SalmanKhanSongs.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.music.SalmanKhanSongs.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.music.SalmanKhanSongs.extra.TO_PATH");
					if (path == null)
					{
						path = "";
					}
					else
					{
						// Keeps only the file name for the notification text. "/a/b/song.mp3"
						// becomes "song.mp3". A backslash is tried only when there is no forward
						// slash, so "C:\x\t.mp3" becomes "t.mp3". "song.mp3" stays unchanged.
						int pos = path.lastIndexOf('/');
						if (pos < 0)
						{
							pos = path.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							path = path.substring(pos + 1);
						}
					}

					// The builder is shared, so this text and progress stay on it for later
					// notifications. setProgress takes the maximum first, so the total goes before
					// the current count. Both longs are narrowed to int.
					Notification notification = AudioCacheService.this.getProgressNotificationBuilder()
							.setContentText(path)
							.setProgress((int)total_bytes, (int)progress_bytes, false).build();

					// Uses the same id as startForeground, so it updates the foreground
					// notification in place instead of adding a second one.
					AudioCacheService.this.notificationManager.notify(
							R.id.audio_download_notification, notification);
				}
			}

			if ("com.music.SalmanKhanSongs.FileDownloader.broadcast.CANCELLED".equals(action_name))
			{
				String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current_cache || (currentCache.hasCacheItem(uri))))
				{
					// Unlike DOWNLOADED, a cancel sends no result broadcast of its own here. Only
					// the item status changes, plus the pending-task cleanup for service tasks.
					currentCache.setItemStatus(uri, CacheItem.CacheState.CANCELLED);

					boolean from_service = current_cache || isPendingDownload(uri);
					if (from_service)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(uri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
							{
								AudioCacheService.this.pendingUrls = null;
							}
						}

						// Stop any foreground notification only when the last pending task has finished
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0)
						{
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

            if ("com.music.SalmanKhanSongs.FileDownloader.broadcast.ERROR".equals(action_name))
            {
                String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current_cache || (currentCache.hasCacheItem(uri))))
                {
                    currentCache.setItemStatus(uri, CacheItem.CacheState.ERROR);

                    // A downloader message is passed on in the FILE extra of the cache ERROR
                    // broadcast. Without a message, broadcastError sends the same action with an
                    // empty FILE.
                    String error = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        Intent result_intent = new Intent();

                        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.ERROR");
                        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILE", error);
                        broadcastManager.sendBroadcast(result_intent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean from_service = current_cache || isPendingDownload(uri);
                    if (from_service)
                    {
                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        // Stop any foreground notification only when the last pending task has finished
                        AudioCacheService.this.activeTaskCount--;
                        if (AudioCacheService.this.activeTaskCount <= 0)
                        {
                            AudioCacheService.this.activeTaskCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, keyed by the URI in KEY. Only keys still in
	 * pendingUrls lower activeTaskCount. SAVED broadcasts DOWNLOADED either way, so listeners hear
	 * about downloads recorded in other cache files too.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action_name = intent.getAction();
			if ("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.SAVED".equals(action_name))
			{
				String key = intent.getStringExtra("com.music.SalmanKhanSongs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.music.SalmanKhanSongs.extra.PATH");

					if (intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false))
					{
						PendingIntent intent2 =
								intent.getParcelableExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT");
						if (intent2 != null)
						{
							try
							{
								intent2.send();
							}
							catch (PendingIntent.CanceledException e) {/*no-op*/}
						}
					}

					// Checked before the key is removed from pendingUrls, for the same reason as
					// in the downloader receiver.
					boolean is_service_task = isPendingDownload(key);

					if (is_service_task)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
							{
								AudioCacheService.this.pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);

						// Stop any foreground notification only when the last pending task has finished
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0)
						{
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action_name))
			{
				String key = intent.getStringExtra("com.music.SalmanKhanSongs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// CANCELLED and ERROR from the updater send no broadcast. They only release
					// the task slot for keys this service still counts as pending.
					boolean is_service_task = isPendingDownload(key);
					if (is_service_task)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
							{
								AudioCacheService.this.pendingUrls = null;
							}
						}
						// Stop any foreground notification only when the last pending task has finished
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0)
						{
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.ERROR".equals(action_name))
			{
				String key = intent.getStringExtra("com.music.SalmanKhanSongs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean is_service_task = isPendingDownload(key);
					if (is_service_task)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
							{
								AudioCacheService.this.pendingUrls = null;
							}
						}
						
						// Stop any foreground notification only when the last pending task has finished
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0)
						{
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts saver results only for savingFilename; results for any other name are ignored. Each
	 * accepted result clears savingFilename, because startSave skips a name equal to it, and then
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action_name = intent.getAction();
			if ("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.SAVED".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a successful save moves lastSaveTime. After a cancel or error,
					// hasUnsavedChanges stays true and the next saveIfChanged tries again.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					broadcastSaved(filename);

					savingFilename = "";

					// If there was a pending load request, start the load immediately
					if (!android.text.TextUtils.isEmpty(AudioCacheService.this.queuedFilename))
					{
						// startLoading already clears queuedFilename when the names match; the
						// assignment after it also covers a load that startLoading skipped because
						// that name was already loading.
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);

						AudioCacheService.this.queuedFilename = "";
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);

					savingFilename = "";

					// If there was a pending load request, start the load immediately
					if (!android.text.TextUtils.isEmpty(AudioCacheService.this.queuedFilename))
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);

						AudioCacheService.this.queuedFilename = "";
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.ERROR".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();

					savingFilename = "";

					// If there was a pending load request, start the load immediately
					if (!android.text.TextUtils.isEmpty(AudioCacheService.this.queuedFilename))
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);

						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load results. With MERGE_AND_DELETE, from loadAndMerge, the loaded
	 * cache absorbs currentCache and becomes current. It is then registered under currentFilename,
	 * and the loaded file is deleted and marked not found. Without that flag, a result counts only
	 * when it is for currentFilename, and it becomes current through switchCache with merging.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action_name = intent.getAction();

			if ("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.LOADED".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean merge_only = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.MERGE_AND_DELETE", false);
					if (merge_only)
					{
						boolean loaded = false;

						// The current file is never merged into itself; loadAndMerge also refuses
						// to request it.
						if (filename.length() > 0 && !(filename.equals(AudioCacheService.this.currentFilename)))
						{
							// findCache returns null when no cache is registered under this name.
							// Then loaded stays false and no LOADED broadcast is sent.
							AudioCacheMap tempCache = findCache(filename);
							if (tempCache != null)
							{
								if (tempCache != null)
								{
									tempCache.deleteCallback = AudioCacheService.this.deleteCallback;
									tempCache.listener = AudioCacheService.this.internalListener;

									// Merge the current cache into the loaded one
									if (tempCache != AudioCacheService.this.currentCache &&
											AudioCacheService.this.currentCache != null)
									{
										// Merges the current cache's entries into the loaded
										// cache, never the reverse. It is skipped when both are
										// the same object.
										tempCache.merge(AudioCacheService.this.currentCache);
									}
									// From here on, the cache that was loaded from the other file
									// is the current one, still kept under the current file name.
									AudioCacheService.this.currentCache = tempCache;

									// Replace the old entry
									registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
								}

								// Delete the loaded file
								File file = AudioCacheService.this.getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs asynchronously and its result
								// is ignored.
								String path = file.getAbsolutePath();

								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									}).execute(path);
								}

								// The preference stops later loadAndMerge calls for this name.
								// Removing the map entry leaves the merged cache reachable only
								// under currentFilename.
								markNotFound(AudioCacheService.this, filename);
								if (cachesByName != null)
								{
									cachesByName.remove(filename);
								}

								loaded = true;
							}
						}

						if (loaded)
						{
							// Moving lastChangeTime marks the merged content as unsaved, so the
							// next saveIfChanged writes it to the current file.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else
					{
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// loadingFilename is cleared only after this call. If switchCache
							// finds no registered cache and calls startLoading, the still-matching
							// loadingFilename makes that call return without starting a second
							// load.
							AudioCacheService.this.switchCache(filename, true);

							if (filename.equals(AudioCacheService.this.queuedFilename))
							{
								AudioCacheService.this.queuedFilename = "";
							}

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							AudioCacheService.this.loadingFilename = "";
						}
						else if (filename.equals(AudioCacheService.this.loadingFilename))
						{
							// A finished load for a file that is no longer current is dropped. The
							// loading name is still cleared, so that file can be requested again.
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				// Cancellations count only for the file being loaded now. Merge-only loads never
				// set loadingFilename, so their cancellations are ignored.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					broadcastCancelled(filename);

					AudioCacheService.this.loadingFilename = "";
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				boolean merge_only = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.MERGE_AND_DELETE", false);
				if (merge_only)
				{
					// File not found, don't keep retrying to find it
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();

						AudioCacheService.this.loadingFilename = "";
					}
				}
			}

			if ("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.ERROR".equals(action_name))
			{
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
				boolean merge_only = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.MERGE_AND_DELETE", false);
				// Merge-only load errors are not marked not found, so a later loadAndMerge will
				// try the same file again.
				if (!merge_only)
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();

						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

    /**
     * A static map shared by every instance of the service, so registered caches outlive
     * onDestroy. It is created on first registration; ConcurrentHashMap rejects null keys and
     * values, which is why the callers guard against null.
     */
    static private Map<String, AudioCacheMap> cachesByName;

    /**
     * A null cache removes the entry for that name. A null or empty name is ignored in both cases.
     * Registering a name again replaces the earlier cache.
     */
    static public void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }

            if (cachesByName != null)
            {
                if (cache != null)
                {
                    cachesByName.put(filename, cache);
                }
                else
                {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    static public AudioCacheMap findCache(String filename)
    {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cachesByName != null)
        {
            result = cachesByName.get(filename);
        }

        return result;
    }

    /**
     * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
     * preferences. For example, "old.cache" becomes the key "notfound_old.cache". apply() writes
     * to disk asynchronously.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key that markNotFound writes; a name never marked reads as false.
     */
    static private boolean isMarkedNotFound(Context context, String filename)
    {
        boolean result = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

	/**
	 * Capacity passed to every new AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
    {
	    return 1024;
    }

	public AudioCacheService()
	{
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{        
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before the receivers below register, and before any broadcast helper runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The id "audio_cache" must match the
		// one used in getProgressNotificationBuilder. The channel is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
			NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a cache; it is replaced only when that is null
		// or the map's NULL_INSTANCE. In either case the listener is attached afterwards.
		if (currentCache == null || currentCache == AudioCacheMap.NULL_INSTANCE)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		currentCache.listener = this.internalListener;

		// Each receiver is registered only once, guarded by a null field, and cleared again in
		// onDestroy. savingFilename and loadingFilename start as null fields and become "" here
		// when their receivers register.
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.SalmanKhanSongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.music.SalmanKhanSongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.music.SalmanKhanSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.SalmanKhanSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
                broadcastManager.registerReceiver(this.downloaderReceiver,
                        filter);
			}
		}

		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				broadcastManager.registerReceiver(this.saverReceiver, filter);

				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				broadcastManager.registerReceiver(this.loaderReceiver, filter);

				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
    }
	
    @Override
    public void onDestroy()
    {
    	// Receivers are unregistered first, so no result broadcast can act on this instance during
    	// teardown.
    	if (this.downloaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(this.downloaderReceiver);
    		
    		this.downloaderReceiver = null;
    	}

		if (this.saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.saverReceiver);

			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.loaderReceiver);

			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.updaterReceiver);

			this.updaterReceiver = null;
		}

		// Must run before currentCache is cleared, because startSave ignores a null cache and
		// nothing would be saved.
		saveIfChanged();
		
		if (this.currentCache != null)
		{
			// Detaches this service from the cache, which may stay registered in the static map
			// after the service is gone.
			this.currentCache.listener = null;
			this.currentCache.deleteCallback = null;
		}
		this.currentCache = null;

		super.onDestroy();
    }

    @Override
	public void onLowMemory()
	{
		super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// START_NOT_STICKY tells the system not to recreate the service after it is killed. Each
    	// intent is matched against every action in turn, and at most one matches.
    	int result = Service.START_NOT_STICKY;

		String action = intent.getAction();

		if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.START"))
		{
			// Only starts the service
		}

		if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
			// A blank file name falls back to currentFilename. If both are blank, startSave does
			// nothing.
			if ((filename == null || filename.length() == 0) && !android.text.TextUtils.isEmpty(currentFilename))
			{
				filename = currentFilename;
			}

			boolean only_if_changed = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED, the save is skipped unless lastChangeTime is later than
			// lastSaveTime. Without it, the save always starts, unless a save of the same name is
			// already running.
			if (!only_if_changed || hasUnsavedChanges())
			{
				startSaveCurrent(filename);
			}
		}

		if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
			// A blank filename reloads the current file
			if ((filename == null || filename.length() == 0) && !android.text.TextUtils.isEmpty(currentFilename))
			{
				filename = currentFilename;
			}

			startLoading(filename);
		}

		if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.SET_ITEM"))
		{
			// Not handled
		}

		if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT");
			// The return value of downloadFile is not used here; its results reach callers only
			// through broadcasts.
			downloadFile(uri, overwrite, autoplay, autoplay_intent);
		}

        if (action.equals("com.music.SalmanKhanSongs.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FROM_URI");
            deleteCachedFile(uri);
        }

		return result;
    }
 
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
	    super.onTaskRemoved(rootIntent);
    }
 
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind on a later bind.
        return true;
    }
    
	private boolean hasUnsavedChanges()
	{
		// Both times start at 0, so this is false until a status change or merge. For example,
		// lastChangeTime 1000 and lastSaveTime 900 give true; a successful save at 1100 makes it
		// false again.
		return this.lastChangeTime > this.lastSaveTime;
	}
	
	private void startSaveCurrent(String filename)
	{
		startSave(filename, this.currentCache);
	}

	/**
	 * Skips a blank name or null cache, and a name already being saved. The cache is registered
	 * before AudioCacheSaver starts, so findCache(filename) returns it by then. The saver is
	 * started as a foreground service, so Android requires it to call startForeground itself.
	 */
	final private void startSave(String filename, AudioCacheMap cache)
	{
		if (!android.text.TextUtils.isEmpty(filename) && cache != null)
		{
			if (!filename.equals(this.savingFilename))
			{
				Intent saver_intent = new Intent(this, AudioCacheSaver.class);

				registerCache(filename, cache);

				saver_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
				this.savingFilename = filename;

				ContextCompat.startForegroundService(this, saver_intent);
			}
		}
	}

	/**
	 * Deduplicates by loadingFilename, so a second request for a name that is still loading is
	 * dropped. The loader is started as a plain service, not a foreground one. Its result returns
	 * through AudioCacheLoaderReceiver, which clears loadingFilename.
	 */
	final void startLoading(String filename)
	{
		if (!android.text.TextUtils.isEmpty(filename))
		{
			if (!filename.equals(this.loadingFilename))
			{
				Intent loader_intent = new Intent(this, AudioCacheLoader.class);

				loader_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
				this.loadingFilename = filename;

				startService(loader_intent);

				if (filename.equals(this.queuedFilename))
				{
					this.queuedFilename = "";
				}
			}
		}
	}

	// Makes the registered cache for the filename current, optionally merging the old current cache into it
	private void switchCache(String filename, boolean merge)
	{
        // With no registered cache, merge is ignored: an empty cache replaces the current one,
        // gets registered, and its file is loaded. Otherwise the registered cache is adopted, with
        // this service's callback and listener attached.
        AudioCacheMap tempCache = findCache(filename);
        if (tempCache == null)
        {
        	// No cache registered under this name yet: start with an empty one and load the file
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.listener = this.internalListener;

			registerCache(filename, currentCache);

            startLoading(filename);
        }
        else
        {
            tempCache.deleteCallback = deleteCallback;
        	tempCache.listener = this.internalListener;

            if (merge && currentCache != null)
            {
            	if (tempCache != currentCache)
            	{
					tempCache.merge(currentCache);
            	}
            }

            // Swap currentCache
            currentCache = tempCache;
        }

        // Set last. The loader receiver compares each LOADED result against this name, so the
        // switch takes effect for results that arrive afterwards.
        this.currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file on disk, or a
	 * download was started. Returns false for a null cache, a blank URI, or no network.
	 * isPendingDownload runs first and returns false for a null URI, so the null check still
	 * applies.
	 */
	public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
	{
        if (isPendingDownload(uri))
		{
			return true;
		}

		if (this.currentCache == null || uri == null || uri.length() == 0)
		{
			return false;
		}
		
		// With overwrite false, an existing cached file is reported as READY with an
		// ALREADY_IN_CACHE broadcast. If the item is marked cached but its file is missing, the
		// code falls through and downloads it again.
		if (!overwrite)
		{
			// Already downloaded?
			if (this.currentCache.isItemCached(uri))
			{
				String target_name = this.currentCache.getCachePath(uri);
				File file = new File(target_name);
				if (file.exists())
				{
                    this.currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, target_name);

					return true;
				}
			}
		}
		
		String target_name;
		if (NetworkUtil.isAvailable())
		{
            this.currentCache.setItemStatus(uri, CacheItem.CacheState.QUEUED);

            // mkdirs returns false when the directory already exists; the result is not checked.
            File this_dir = new File(this.currentCache.getCacheDirectory());
			this_dir.mkdirs();

			// The target path is stored in the cache first, so the TO_PATH extra below reads that
			// same path back.
			target_name = this.currentCache.getTargetPath(uri);
            this.currentCache.setCachePath(uri, target_name);

			Intent download_intent = new Intent(this, FileDownloader.class);

            download_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.TO_PATH", this.currentCache.getCachePath(uri));
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.ACCEPT_HEADER",
                    "audio/*");
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", autoplay);
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplay_intent != null)
			{
                download_intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", autoplay_intent);
			}

			// The downloader is always sent OVERWRITE as false. The overwrite argument only
			// decides whether the cached-file check above runs.
			download_intent.putExtra("com.music.SalmanKhanSongs.extra.OVERWRITE", false);

			ArrayList<String> unacceptable_mime_types = new ArrayList<>();
			unacceptable_mime_types.add("text/html");

            download_intent.putStringArrayListExtra("com.music.SalmanKhanSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

			// Each downloader task started here raises activeTaskCount by one.
			showForegroundNotification(
					getProgressNotificationBuilder().setContentText("").build());

			// Each download started here is paired with one decrement of activeTaskCount, made
			// when a terminal event for the pending URI arrives.
			startService(download_intent);
			
			markPending(uri);
			
			return true;
		}

		return false;
	}

    // Cancels download - ignored unless queued or downloading
    @Override
    public void cancelDownload(String uri)
    {
        // Only QUEUED or DOWNLOADING items are cancelled. The status change and pending-task
        // cleanup happen later, when FileDownloaderReceiver handles a CANCELLED broadcast for the
        // URI.
        if (this.currentCache == null || uri == null || uri.length() == 0) return;

        CacheItem.CacheState state = this.currentCache.getItemState(uri);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent download_intent = new Intent("com.music.SalmanKhanSongs.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.TIMESTAMP", System.currentTimeMillis());
            download_intent.putExtra("com.music.SalmanKhanSongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

            startService(download_intent);
        }
    }

    // Deletes the cached file asynchronously
    @Override
    public boolean deleteCachedFile(final String uri)
    {
        // Proceeds only for a cached item while NetworkUtil reports the network as available. It
        // returns true as soon as the delete is started, even before it finishes, and also when
        // the stored path is blank.
        if (this.currentCache != null && uri != null && uri.length() > 0 && NetworkUtil.isAvailable()
                && this.currentCache.isItemCached(uri))
        {
            final String path = this.currentCache.getCachePath(uri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // On success, the item returns to READY with its flag cleared, and
                            // DELETED is sent. On failure, an ERROR broadcast carries the URI in
                            // FILE and a message naming the path.
                            if (success) {
                                currentCache.setItemFlag(uri, false);
                                currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so only the cache state is reset, with no DELETED
                    // broadcast.
                    this.currentCache.setItemFlag(uri, false);
                    this.currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    private void markPending(String uri)
	{
		if (pendingUrls == null)
		{
			// Created lazily. Adding a URI that is already present changes nothing, so the set's
			// size does not track activeTaskCount.
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}

		pendingUrls.add(uri);
	}

	final boolean isPendingDownload(String uri)
	{
		// False for a null URI or when nothing is pending.
		return this.pendingUrls != null && uri != null && pendingUrls.contains(uri);
	}

	private NotificationCompat.Builder getProgressNotificationBuilder()
	{
		// Built once and reused. Later calls to setContentText and setProgress change this shared
		// builder, so those values carry over into the next notification it builds.
		if (this.notificationBuilder == null)
		{
	        Context context = getApplicationContext();
	        
	        this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
	        	.setContentTitle(getString(R.string.status_downloading))
	        	.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
                .setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	private void showForegroundNotification(Notification notification)
	{
		// The count rises before startForeground. Repeated calls reuse one notification id, so one
		// notification covers every running task.
		this.activeTaskCount++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

    private void saveIfChanged()
	{
		// Saves under currentFilename; while that is empty, startSave skips the request and
		// nothing is written.
		if (this.hasUnsavedChanges())
		{
			long time = System.currentTimeMillis();
			startSaveCurrent(currentFilename);
		}
	}

    final private void broadcastDownloading(String uri, String path)
    {
        // Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
        // process see it. Each helper adds CATEGORY_DEFAULT.
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.DOWNLOADING");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result_intent);
    }

    final private void broadcastSaved(String filename)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.SAVED");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.LOADED");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.CANCELLED");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastError()
    {
        Intent result_intent = new Intent();

        // Shares the ERROR action with broadcastErrorMessage, but sends an empty FILE and no
        // ERROR_MESSAGE extra.
        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.ERROR");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastErrorMessage(String filename, String error_message)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.ERROR");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE carries whatever the caller passes as filename, which is the URI in both delete
        // paths of this service.
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE", error_message);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.DOWNLOADED");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result_intent);
    }

    final private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result_intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent result_intent = new Intent();

        result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.DELETED");
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", uri);
        result_intent.putExtra("com.music.SalmanKhanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result_intent);
    }

	/**
	 * Number of downloader tasks holding the foreground notification. Only
	 * showForegroundNotification raises it; terminal events lower it, never below zero.
	 */
	private int activeTaskCount = 0;
    /**
     * lastSaveTime moves only on a saver SAVED result. lastChangeTime moves on status changes and
     * merge loads. Comparing the two decides whether a save is needed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private String currentFilename = "";
    /**
     * Name of the save now running, or empty. It starts null until onCreate registers the saver
     * receiver.
     */
    private String savingFilename;
    /**
     * Name of a load to start after the current save finishes; empty when there is none.
     */
    private String queuedFilename = "";
    /**
     * Name of the normal load now running, or empty. Merge-only loads never set it.
     */
    private String loadingFilename;
    /**
     * URIs this service is waiting on; null when there are none.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	// Callback for result of asynchronous deletion
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
		@Override
		public void onDeleteResult(String key, String path, boolean success)
		{
		    // Given to every AudioCacheMap this service creates or adopts. A successful delete
		    // sends DELETED; a failed one sends ERROR with a message naming the path.
		    if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

    /**
     * Field initializers run in textual order, so deleteCallback, declared above, is already set
     * when this cache is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	// Tracks item status changes
	private StatusListener internalListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
	    	// Every status change marks the cache as unsaved. It is broadcast as STATUS_CHANGE,
	    	// carrying the enum name and key, and then forwarded to externalListener when one is
	    	// set.
	    	AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
	    	
			Intent result_intent = new Intent();

			result_intent.setAction("com.music.SalmanKhanSongs.AudioCache.broadcast.STATUS_CHANGE");
            result_intent.addCategory(Intent.CATEGORY_DEFAULT);
			result_intent.putExtra("com.music.SalmanKhanSongs.extra.STATUS", status.name());
			result_intent.putExtra("com.music.SalmanKhanSongs.extra.FILE", key);
			broadcastManager.sendBroadcast(result_intent);
			
			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};
	
	private StatusListener externalListener;

	@Override
	public String getItemFileName(String key)
	{
		String result = "";
		if (this.currentCache != null)
		{
			// Returns "" when there is no current cache.
			result = currentCache.getItemFileName(key);
		}
		return result;
	}

	@Override
	public boolean isItemCached(String key)
	{
		boolean result = false;
		if (this.currentCache != null)
		{
			result = currentCache.isItemCached(key);
		}
		return result;
	}

	@Override
	public boolean hasCacheItem(String key)
	{
		boolean result = false;
		if (this.currentCache != null)
		{
			result = currentCache.hasCacheItem(key);
		}
		return result;
	}

	@Override
	public CacheItem getCacheItem(String key)
	{
		// Returns the null instance instead of null when there is no current cache.
		CacheItem result = CacheItem.getNullInstance();
		if (this.currentCache != null)
		{
			result = currentCache.getCacheItem(key);
		}
		return result;
	}

	@Override
	public boolean requestDownload(String key)
	{
	    // Same as a DOWNLOAD request with no overwrite, no autoplay and no autoplay intent.
	    return downloadFile(key, false, false, null);
	}

	@Override
	public void setItemFlag(String key, boolean flag)
	{
		if (this.currentCache != null)
		{
			currentCache.setItemFlag(key, flag);
		}
	}

	@Override
	public String getCacheDirectory()
	{
		String result = "";
		if (this.currentCache != null)
		{
			result = currentCache.getCacheDirectory();
		}
		return result;
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheState status)
	{
		if (this.currentCache != null)
		{
			currentCache.setItemStatus(key, status);
		}
	}

	@Override
	public void setItemProgressStatus(String key, int progress, CacheItem.CacheState status)
	{
		if (this.currentCache != null)
		{
			currentCache.setItemProgressStatus(key, progress, status);
		}
	}

	@Override
	public void setItemProgress(String key, int progress)
	{
		if (this.currentCache != null)
		{
			currentCache.setItemProgress(key, progress);
		}
	}

	@Override
	public String getCachePath(String key)
	{
		String result = "";
		if (this.currentCache != null)
		{
	        result = currentCache.getCachePath(key);
		}
		return result;
	}

	@Override
	public void loadAndMerge(String filename)
	{
        // Skips names already marked not found and the current file. The loader runs with
        // MERGE_AND_DELETE, and the loader receiver handles the merge. loadingFilename is not set,
        // so this load can run alongside a normal load.
        if (filename.length() > 0)
        {
            if (isMarkedNotFound(this, filename))
            {
                // Previously marked as not found
            }
            else
            {
                if (!filename.equals(this.currentFilename))
                {
                    Intent loader_intent = new Intent(this, AudioCacheLoader.class);

                    loader_intent.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);

                    loader_intent.putExtra("com.music.SalmanKhanSongs.extra.MERGE_AND_DELETE", true);

                    startService(loader_intent);
                }
            }
        }
	}

	@Override
	public void setCurrentFile(String filename)
	{
	    // Three cases. The same name does nothing. Switching away from a named file first saves
	    // the current cache under its old name, then switches without merging. Switching from an
	    // unnamed cache merges its items into the new file's cache, so earlier downloads carry
	    // over. With currentCache null, it switches without merging.
	    if (filename.length() > 0)
	    {
	        if (this.currentCache != null)
	        {
	            if (filename.equals(this.currentFilename))
	            {
	                return;
	            }

	            if (this.currentFilename != null && this.currentFilename.length() > 0)
	            {
	                /* Save the current cache before switching */
					saveCurrentCache();
	            }
	            else
	            {
	                switchCache(filename, true);
	                return;
	            }
	        }

	        switchCache(filename, false);
	    }
	}

	private void saveCurrentCache()
	{
		// Runs before switchCache changes currentFilename, so the cache is saved under the name it
		// belongs to.
		registerCache(this.currentFilename, this.currentCache);
		startSaveCurrent(this.currentFilename);
	}
}
