/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers start it with an action intent.
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and expansion drives a Playlist.PlaylistBuilder. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and later expand
 * and save requests read it. Every status change goes through setStatus, which also persists it to
 * shared preferences, so the static isLoading, isExpanding and isBusy checks can read it from any
 * context. A CANCEL intent acts at once in onStartCommand by flagging and cancelling the active
 * loader and builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 **/
public class Audio538462_PlaylistManager extends IntentService {
    //
    // Constants
    //
    static final String PREFS_NAME             = "com.music.SalmanKhanSongs.Audio538462.PlaylistManager";

    static final String LOAD_ACTION_NAME       = "com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.LOAD";
    /**
     * The filename extra key is shared by load, save and expand intents and by the broadcasts that
     * echo the filename back.
     */
    private static final String LOAD_FILENAME_EXTRA_NAME    = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
    private static final String LOAD_MAX_AGE_EXTRA_NAME     =
    		"com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Every broadcast action starts with PREFS_NAME plus a dot, which is exactly the value
     * getPrefix returns.
     */
    private static final String LOADED_BROADCAST_NAME     = PREFS_NAME + ".broadcast.PLAYLIST_LOADED"; 
    private static final String LOADED_PLAYLIST_ID_EXTRA_NAME= "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String NOT_LOADED_BROADCAST_NAME = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED"; 
    
    static final String SAVE_ACTION_NAME       = "com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.SAVE";
    private static final String SAVED_BROADCAST_NAME       = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

    static final String EXPAND_ACTION_NAME     = "com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.EXPAND";
    private static final String EXPANDED_BROADCAST_NAME    = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID_EXTRA_NAME     = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA_NAME    = "com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA_NAME  = "com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String CANCEL_ACTION_NAME     = "com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.CANCEL";

    static final String STATUS_PREFS_KEY        = "STATUS";

    private static final String ERROR_BROADCAST_NAME       = PREFS_NAME + ".broadcast.ERROR";
    private static final String STATUS_EXTRA_NAME          = "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
    /**
     * This is the same key as the loaded broadcast's id extra, so receivers read the playlist id
     * under one key for both success and error broadcasts.
     */
    private static final String PLAYLIST_ID_EXTRA_NAME     = LOADED_PLAYLIST_ID_EXTRA_NAME;
    
    
    
    //
    // Fields
    //
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. A load or expansion broadcast replaces it, and
     * the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides cancel whichever loader or builder
     * is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

	/**
	 * This is the in-memory copy of the last status. Broadcasts read it for their status extra, so
	 * setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    
    
    //
    // Constructor
    //
	public Audio538462_PlaylistManager() {
		super("Audio538462_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save is not cut short.
		// Otherwise an active load or save is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&			// Don't cancel a playlist that is being saved
				(loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	
	
	
	//
    // Static methods
    //
	static Intent createLoadIntent(Context context, String filename) {
        // Builds a load intent with a max age of 0, which loadPlaylist treats as accepting a
        // stored playlist of any age.
        Intent intent = new Intent(LOAD_ACTION_NAME, null, context
        		, Audio538462_PlaylistManager.class);
        intent.putExtra(LOAD_FILENAME_EXTRA_NAME, filename);
        intent.putExtra(LOAD_MAX_AGE_EXTRA_NAME, 0L);
        
        return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Reads the status persisted by saveStatus and gives UNKNOWN when none is stored. The stored
	 * value must be the name of a PlaylistStatus constant, because valueOf throws for any other
	 * string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_PREFS_KEY))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio538462_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Audio538462_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts for both isLoading and isBusy. isBusy, unlike isLoading, also includes
	 * SAVING but not LOADING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audio538462_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) 
					|| (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	
	
    //
	// Instance methods
	//
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled. The cancel intent is still queued afterwards,
		// and onHandleIntent ignores it.
		if ((intent != null) && CANCEL_ACTION_NAME.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA_NAME);
				// Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent always supplies 0 instead.
				final long maxAge 
						= intent.getLongExtra(LOAD_MAX_AGE_EXTRA_NAME, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Check if caller has cancelled us
					if (cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())
					) {
						// A cancel wins over any result, even a playlist that finished loading,
						// and is reported as an error broadcast with CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(playlist, filename);
				}
			}
			else if (EXPAND_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist already held in currentPlaylist, so a load or
				// setCurrentPlaylist must come first. If there is none, ERROR_EXPANDING is
				// broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					
					// Each of the four ids must name a string-array resource. Each one defaults to
					// 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
					
					final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA_NAME);
					// Saving after expansion needs the extra set to true and a filename other than
					// the empty string. A null filename with the extra set still reaches
					// savePlaylist and ends as ERROR_SAVING.
					final boolean saveAfterExpanding 
							= !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);
	
					Playlist expandedPlaylist = null;
					
					// Check if caller has cancelled us
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and name and copies the source,
							// image URL, description and category. It then takes its tracks from
							// the four parallel arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.source = playlist.source;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.category = playlist.category;
									
								expandedPlaylist 
										= expander.addTracks(files, titles, descriptions, trackTypes).build();

							}
						}
					}
					
					// Check if caller has cancelled us
					if (
							((expander != null) && expander.isCancelled())
					) {
						// A builder cancelled during addTracks or build is reported as
						// CANCELLED_EXPANDING, even if a playlist was produced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// The status becomes EXPANDED before the broadcast. The broadcast then
						// replaces currentPlaylist with the expanded playlist before the optional
						// save writes it to the file.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						// Now, broadcast
						broadcastPlaylistExpanded(expandedPlaylist, playlistId);
						
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA_NAME);
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION_NAME.equals(action)) {
				// Do nothing (already implemented with onStartCommand to set cancelled flag)
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel the load
		// in progress.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading starts, so the playlist's age is measured from
				// when the request began.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// Check if caller has cancelled us
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					// A maxAge of 0 or less accepts any age. Example: with maxAge 86400000 and a
					// stored timestamp 1000 ms before now, age is 1000 and the playlist is FRESH.
					// A stored timestamp later than now gives a negative age, so the playlist is
					// STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails with ERROR_SAVING, and the file is
		// never touched.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing. It replaces the load loader in the
			// field, so onDestroy sees it as saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent result = new Intent();
		result.setAction(LOADED_BROADCAST_NAME);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored in currentPlaylist before the broadcast, so a receiver can fetch
		// it with getCurrentPlaylist as soon as it gets the id.
		currentPlaylist = playlist;
        result.putExtra(LOAD_FILENAME_EXTRA_NAME, filename);
		result.putExtra(LOADED_PLAYLIST_ID_EXTRA_NAME, playlist.id);
		
        broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String playlistId) {
		Intent result = new Intent();
		result.setAction(EXPANDED_BROADCAST_NAME);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		result.putExtra(LOADED_PLAYLIST_ID_EXTRA_NAME, expandedPlaylist.id);
		
        broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
		Intent result = new Intent();
		result.setAction(NOT_LOADED_BROADCAST_NAME);
		result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING (also set by a failed read).
        result.putExtra(STATUS_EXTRA_NAME, status.name());
        result.putExtra(LOAD_FILENAME_EXTRA_NAME, filename);
		
        broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(SAVED_BROADCAST_NAME);
		result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(LOAD_FILENAME_EXTRA_NAME, filename); 
		
        broadcastManager.sendBroadcast(result);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent result = new Intent();
		result.setAction(ERROR_BROADCAST_NAME);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries whatever setStatus last recorded, such as CANCELLED_LOADING or
		// ERROR_SAVING, which tells receivers which operation failed.
		result.putExtra(STATUS_EXTRA_NAME, status.name());
		if (filename != null)
			result.putExtra(LOAD_FILENAME_EXTRA_NAME, filename);					// (or filename to be saved)
		if (playlistId != null)
			result.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistId);
		
        broadcastManager.sendBroadcast(result);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREFS_KEY, newStatus);
	}

    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows it.
				editor.commit();
			}
		}
	}


}
