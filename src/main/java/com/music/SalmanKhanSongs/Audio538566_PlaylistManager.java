/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * mirrors it into SharedPreferences so the static readStatus helpers can report progress to other
 * components. CANCEL is acted on in onStartCommand on the main thread, where it can flag the
 * loader or builder that the worker is still using. The static currentPlaylist ties the actions
 * together: successful LOAD and EXPAND broadcasts replace it, while EXPAND and SAVE read it, so a
 * playlist must be loaded or set before either is requested.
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

public class Audio538566_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loader, builder, status and the cancel flag are volatile because the main thread writes them
	 * in onStartCommand and onDestroy while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Never cleared, so once a CANCEL arrives, every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist is shared by all instances of the service and outlives the service
	 * object within the process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio538566_PlaylistManager() {
		super("Audio538566_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values come only from
	 * saveStatusToPrefs, which writes enum names, so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper
			.getSharedPreferences("com.music.SalmanKhanSongs.Audio538566.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		
	}
	
	/**
	 * EXPANDING counts as loading, so callers waiting for a load also wait out an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;			
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;			
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.LOAD", 
				null, context, Audio538566_PlaylistManager.class);
		
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is accepted. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which begin
	 * with the shorter PlaylistManager name.
	 */
	public static String getPackagePrefix() {
		return "com.music.SalmanKhanSongs.Audio538566.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL can reach a
			// load or expansion that the worker is still handling. The intent is still queued by
			// super and does nothing in onHandleIntent.
			if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.cancelMode = 
							Playlist.PlaylistLoader.CancelMode.CANCELLED;					
				}
				if (playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// The loader field also does the writing during a save, so it is left alone while SAVING
		// to let a save in progress finish.
		if (this.status != PlaylistStatus.SAVING 
				&& this.playlistLoader != null 
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.cancelMode = 
				Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		
		if (this.playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = 
						intent.getLongExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist;
				if (filename != null && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist came back.
					if (cancelled || (playlistLoader != null 
							&& playlistLoader.isCancelled())
							|| (playlistExpander != null
							&& this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename cannot be loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from four string-array resources whose IDs arrive as
				// extras, keeping the current playlist's id, name and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Audio538566_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String outputFilename = null;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					int playlistFilesResId = intent
						.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent
						.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent
						.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent
						.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					outputFilename = intent
						.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so with the flag set savePlaylist receives
					// null and reports ERROR_SAVING.
					if (!"".equals(outputFilename) && intent.getBooleanExtra(
							"com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					// Stops before reading any resources if a CANCEL arrived earlier.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources res = null;
						
						if (current != null) {
							res = getResources();
						}
						
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
							String[] filenames;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							if (playlistExpander != null) {
								filenames = res.getStringArray(playlistFilesResId);
								titles = res.getStringArray(playlistTitlesResId);
								descriptions = res.getStringArray(playlistDescriptionsResId);
								trackTypes = res.getStringArray(playlistTrackTypesResId);
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.source = current.source;
								playlistExpander.category = current.category;
								playlist = playlistExpander.addTracks(filenames, titles, descriptions,
									trackTypes).build();
							}
						}
						
					}
					// The builder can be cancelled from onStartCommand or onDestroy while
					// addTracks runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist here, because currentPlaylist is
						// only replaced by the broadcast that follows.
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds; null or a missing filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio538566_PlaylistManager.currentPlaylist, filename);
			} else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel this read.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				
				// Taken before the read, so the age is measured from when loading began.
				long currentTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// If the read is cancelled, the status stays LOADING; if it fails, the status is
				// set to ERROR_LOADING. Either way null is returned.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					
					// Example with the one-day default of 86400000: a timestamp two days old gives
					// an age of 172800000, which is over the limit, so the status becomes STALE
					// and null is returned. A negative age from a future timestamp is also STALE.
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;						
						
					if (maxAgeMillisecs > 0 && 
							(ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
						
		}
		
		return playlist;
		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Sets the status before broadcasting, because broadcastError puts the current status into
		// the intent.
		if (playlist == null 
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so that onDestroy sees the save and, with status SAVING, does not
		// cancel it.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
		
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = 
				this.getSharedPreferences("com.music.SalmanKhanSongs.Audio538566.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = 
					prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. A
		// failed read sets ERROR_LOADING.
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		
		this.broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
		// get the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		this.broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the expanded playlist becomes current before receivers are told.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		this.broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		
		this.broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * The STATUS extra is the in-memory status, so callers must set the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);

	}
	
}
