/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which is where the expand and save actions read their input, so an expand
 * needs an earlier load or setSharedPlaylist. Every status change is written both to the status
 * field and to SharedPreferences, so other components can query progress through the static is...
 * methods. A cancel request is handled in onStartCommand on the main thread and sets flags that
 * the worker checks after loading and before building an expanded playlist.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538559_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared by the load, expand and save
	 * actions. The load and expand actions set it before they broadcast.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is only ever set to true, so every later load or expand handled by this same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader the worker
	 * created most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Assigned in onCreate, and every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Intent actions
	private static final String ACTION_LOAD = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand rather than the worker, so it can interrupt work already in
	 * progress.
	 */
	private static final String ACTION_CANCEL = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras default to 0 when absent, and the expand action passes them
	 * straight to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus enum name, taken from the status field when the intent is sent.
	 */
	private static final String EXTRA_STATUS = "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";

	// Intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public Audio538559_PlaylistManager() {
		super("Audio538559_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because the check only runs
	 * when maxAgeMillisecs > 0. A file of any age therefore loads.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio538559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted value, not the field, so callers outside the service see the latest
	 * status. valueOf expects an enum name, which is what saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.music.SalmanKhanSongs.Audio538559.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio538559_PlaylistManager.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio538559_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The same string as the preferences file name, followed by a dot.
	 */
	public static String getPrefix() {
		return "com.music.SalmanKhanSongs.Audio538559.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the input for a later save or expand without loading from a file.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.music.SalmanKhanSongs.Audio538559.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(key, status.name());
				editPrefs.commit();
			}
		}
	}

	private static final String STATUS = "STATUS";

	/**
	 * A null playlist or a null or empty fileName fails at once with ERROR_SAVING and a broadcast
	 * error, and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Because status is SAVING, onDestroy leaves the loader untouched while the write is in
		// progress.
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, so a cancel reaches the saving loader as well.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is read from the field, so callers set the failure status before calling
	 * this. Receivers tell the cause apart by that extra.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a stale, missing or unreadable file, and the reason is left in status. If
	 * the loader reports finished, nothing is read and status stays at LOADING. If it reports
	 * failed, nothing is read and status is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read. For example, with a max age of 86,400,000 ms
				// and a file timestamp 90,000,000 ms earlier, the age exceeds the limit and the
				// result is STALE with null. A timestamp later than now is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Keeps the field and the persisted copy in step. Every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * The persisted value stays until the next setStatus call, even after this service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus spStatus = readStatus(contextWrapper);
		if (spStatus.equals(PlaylistStatus.EXPANDING))
			return true;
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus spStatus = readStatus(contextWrapper);
		if (spStatus == PlaylistStatus.LOADING || spStatus == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus spStatus = readStatus(contextWrapper);
		if (spStatus == PlaylistStatus.SAVING || spStatus == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, a running loader is not marked cancelled. A running or pending expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during a
	 * running job. The cancel intent still goes to super, so it is also queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 86,400,000 ms, which is 24 hours. loadIntent
				// always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancelled loader counts as a cancellation here, as does a
					// cancelled expander left over from an earlier expand.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers can read the result
								// with getSharedPlaylist.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Sent when the file was read but produced nothing, as opposed to the
							// error broadcast for cancellation or a missing file name.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING. A
							// failed read sets ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Set first so that isExpanding and isLoadingOrExpanding report true during the
				// whole build.
				setStatus(PlaylistStatus.EXPANDING);
				String[] fileNames = null;
				final Playlist sourcePlaylist = getSharedPlaylist();
				if (sourcePlaylist != null) {
					Playlist playlist = sourcePlaylist;
					String playlistId = playlist.id;

					// Each id must name a string-array resource, because getStringArray is called
					// with all four even when an extra was left out.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null file name with the flag set still makes
					// doSave true. savePlaylist then ends in ERROR_SAVING.
					final boolean doSave = (!"".equals(fileName))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancellation is checked here, before any resources are read, and again after
					// the build through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.category = playlist.category;
									// The source playlist's source is carried into the builder
									// before the resource entries are added.
									expander.source = playlist.source;
									// The builder starts from the source's id, name and metadata,
									// and the built playlist replaces the source only once it is
									// broadcast.
									playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
								}
								else
									playlist = null;
							}
							else
								playlist = null;
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original source playlist, not the newly
							// built one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving follows the broadcast, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (doSave) {
								savePlaylist(playlist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No shared playlist exists, so nothing can be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The playlist to save is passed through the static field
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a null sharedPlaylist or a missing file name by reporting
				// ERROR_SAVING.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
