/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Callers start it with an ACTION_* intent, and onHandleIntent hands
 * each one to loadPlaylist, to savePlaylist, or to an inline expansion that rebuilds the current
 * playlist from string-array resources. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so getStatus and the is* helpers can read progress from
 * any context. The loaded or expanded playlist sits in a static field, so EXPAND and SAVE depend
 * on an earlier LOAD or setCurrentPlaylist call. ACTION_CANCEL is acted on at once in
 * onStartCommand, which flags whatever loader or builder is running.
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

public class Audio538562_PlaylistManager extends IntentService {

	public static String getActionPrefix() { return "com.music.SalmanKhanSongs.Audio538562.PlaylistManager."; }

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String B_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String B_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String B_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String B_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String B_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS"; // When the service is expected to load an existing playlist, this is the maximum age (in milliseconds old) for that playlist to be considered useable. The default is one day. Set to 0 to specify an indefinite maximum age.

	// Used when expanding a playlist.
	public static final String EXTRA_FILES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sets a max age of 0, so a stored playlist is accepted however old it is, because
	 * loadPlaylist only checks age when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio538562_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread reach into the loader or
	 * builder that the worker thread is using at that moment, in order to cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only ever set to true in this instance, so any LOAD or EXPAND that this instance handles
	 * after a cancel ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, and it is what EXPAND and SAVE
	 * operate on.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value persisted by setStatus; broadcastError sends its name so receivers can
	 * tell why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio538562_PlaylistManager() {
		super("Audio538562_PlaylistManager");
	}

	/**
	 * The status is written with commit(), which is synchronous, so a getStatus call from another
	 * component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		saveStatus("STATUS", status_);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences = getSharedPreferences("com.music.SalmanKhanSongs.Audio538562.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.music.SalmanKhanSongs.Audio538562.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return ( getStatus(contextWrapper) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call by any instance
	 * of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { // Note, this is called separately and before onHandleIntent(), which is executing on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			// A cancel has to act here rather than wait in the queue, because the worker thread is
			// still busy with the request being cancelled. The intent is still passed to super, so
			// it also reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while a save is in progress, so destroying the service does not
		// cut a save short; loads and other saves are flagged as cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isLoading() || storage.isSaving())) {
			storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { // Runs on the background (worker) thread.

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				Intent broadcastIntent = null;

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name ends the request with ERROR_LOADING and an error broadcast
				// that carries no file name.
				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// This is checked after loadPlaylist returns, so a cancel from the flag, the
					// loader or a leftover builder overrides the result even when a playlist was
					// read.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					else if (playlist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(B_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// This holds what loadPlaylist() set: STALE, NOT_FOUND or ERROR_LOADING.
						// A loader that failed without throwing also sets ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					}
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(B_PLAYLIST_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// The static field is updated before the id is read, so the broadcast
						// carries the newly loaded playlist's id.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					}
				}

				if (broadcastIntent != null) {
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Intent broadcastIntent = null;

				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;

				String playlistId = "";

				// Expansion only works on a playlist already loaded or set, and fails at once
				// without one.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {

						Resources res = getResources();
						if (res != null) {

							// The builder keeps the current playlist's id, name and metadata, and
							// takes its tracks from four parallel string arrays read from the
							// resource ids in the intent.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {

								String[] fileUrls = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								builder.category = currentPlaylist.category;
								builder.source = currentPlaylist.source;
								builder.description = currentPlaylist.description;
								builder.imageUrl = currentPlaylist.imageUrl;

								playlist = builder.addTracks(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel that reached the builder overrides any playlist it returned.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, because
					// currentPlaylist is only replaced further down.
					AudioService.onPlaylistExpanded(currentPlaylist);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(B_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist; // set to the expanded playlist.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				if (broadcastIntent != null) {
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs after the expanded broadcast, so listeners get EXPANDED first and
				// then either SAVED or an error.
				if (saveAfterExpanding && playlist != null) {
					savePlaylist(playlist, fileName);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist, so a SAVE sent before any LOAD or expansion ends with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}	

	/**
	 * Puts a fresh loader in storage so that a cancel arriving meanwhile reaches it; returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING unchanged on a
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {

				// The current time is captured before the load, so age is measured from when the
				// request started.
				long now = System.currentTimeMillis();

				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMillisecs = (now - storage.timestamp);
					// With a one-day limit, a timestamp two days old gives an age of 172,800,000,
					// which is more than 86,400,000, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE, while a limit of 0 skips the
					// check.
					if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces storage with a loader wrapping the playlist; onDestroy skips cancelling it because
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING); // Just to make sure it's set.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {

					storage.save(this, fileName);
					// SAVED is set before the broadcast, so a receiver that calls getStatus
					// already sees the final state.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(B_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The file name and playlist id are added only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(B_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
