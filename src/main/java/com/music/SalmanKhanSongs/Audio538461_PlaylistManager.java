/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. The current playlist lives in a static
 * field that other classes share through the static accessors. LOAD can replace it with a fresh
 * file, and EXPAND rebuilds it from four resource arrays and may then save it. Each status change
 * is kept in a volatile field and also committed to shared preferences, which the static query
 * helpers read. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * the running loader and builder.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

public class Audio538461_PlaylistManager extends IntentService
{
	/**
	 * The action and broadcast strings use this prefix. The extras use a different one without the
	 * Audio538461 segment.
	 */
	public static String getActionPrefix() {
		return "com.music.SalmanKhanSongs.Audio538461.PlaylistManager.";
	}
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save and kept so that CANCEL and onDestroy can flag the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared in this class. Any later LOAD or EXPAND on the same instance
	 * therefore reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	static void setCurrentPlaylist(Playlist curplay) { currentPlaylist = curplay; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * These helpers read the persisted status, not the field, so any context can query it.
	 */
	static boolean isExpanding(ContextWrapper cw) {	return readStatus(cw) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			// LOAD sets LOADING, and loadPlaylist then sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING. Only a fresh playlist becomes current and is broadcast as loaded.
			if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.LOAD".equals(action)) {
				boolean done = false;
				Playlist loaded = null;
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
				// passes 0, which loadPlaylist treats as no age limit.
				long maxage = intent.getLongExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					done = true;
				} else {
					loaded = this.loadPlaylist(filename, maxage);
					// Cancellation is checked after the load returns. A cancelled load reports
					// CANCELLED_LOADING even if a playlist came back, and the current playlist
					// stays as it was.
					if (this.cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.builder && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						done = true;
					} else if (null == loaded) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				if (done) return;
				if (null != loaded) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// The current playlist is replaced before sending, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = loaded;
					broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				String curplaylist_id = null;
				boolean saveAfterExpanding = false;
				boolean done = false;
				this.setStatus(PlaylistStatus.EXPANDING);
				if (null == currentPlaylist) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					done = true;
				} else {
					curplaylist_id = currentPlaylist.id;
					int intArrayId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int stringArrayId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrArrayId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						done = true;
					} else {
						expanded = expandTemplate(intArrayId, stringArrayId, descrArrayId, typesArrayId);
					}
					// The builder may be cancelled from onStartCommand while expandTemplate runs,
					// so its flag is checked before a null result is called an error.
					if (!done && null != this.builder && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, curplaylist_id);
						done = true;
					} else if (!done && null == expanded) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, curplaylist_id);
						done = true;
					}
				}
				if (done) return;
				if (null != expanded) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion, because
					// currentPlaylist is reassigned only after this call.
					AudioService.onPlaylistExpanded(currentPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = expanded;
					broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding)
						this.savePlaylist(expanded, intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME"));
				}
			} else if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current. A null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME"));
			} else if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
   	}

    /**
     * Sends ERROR with the current status name so receivers can tell which step failed or was
     * cancelled. Filename and id are added only when non-null.
     */
    private void broadcastError(String fnm, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", this.status.name());
        if (null != fnm) broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", fnm);
        if (null != id) broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", id);
        this.broadcastManager.sendBroadcast(broadcastIntent);	
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the file with a new loader and accepts it only if its age is within maxage, where
	 * maxage of zero or less disables the check. For example, with maxage 86400000 and a timestamp
	 * two days old, the age is 172800000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist loaded = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader) {
			try {
				// Taken before load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long loaded_age_millis = now - this.loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale whenever
					// a limit applies.
					if (maxage <= 0L || (loaded_age_millis >= 0L && loaded_age_millis <= maxage)) {
						loaded = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Saves through a fresh loader that wraps the playlist. Success sets SAVED and sends
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException sets
	 * ERROR_SAVING and sends ERROR.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		boolean done = false;
		if (null != toSave && null != filename && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a CANCEL during the save flag this loader instead of the
			// one from the last load.
			this.loader = new Playlist.PlaylistLoader(toSave);
			if (null == this.loader) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				done = true;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		if (!done) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Builds a new playlist from four resource arrays (URLs, titles, descriptions, types). It
	 * copies id, name, description, source, category and image URL from the current playlist,
	 * which the caller has checked is non-null. The builder is stored so CANCEL can stop it.
	 */
	private Playlist expandTemplate(int playlistFiles, int playlistTitles, int playlistDescriptions, int playlistTypes) {
		Playlist expanded = null;
		Resources res = this.getResources();
		if (null != res) {
			this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
			if (null != this.builder) {
				String[] fileUrls = res.getStringArray(playlistFiles);
				String[] fileTitles = res.getStringArray(playlistTitles);
				String[] fileDescriptions = res.getStringArray(playlistDescriptions);
				String[] fileTypes = res.getStringArray(playlistTypes);
				this.builder.description = currentPlaylist.description;
				this.builder.source = currentPlaylist.source;
				this.builder.category = currentPlaylist.category;
				this.builder.imageUrl = currentPlaylist.imageUrl;
				expanded = this.builder.addTracks(fileUrls, fileTitles, fileDescriptions, fileTypes).build();
			}
		}
		return expanded;
	}

	/**
	 * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The preference file name must match the one used by saveStatus.
		SharedPreferences settings = cw.getSharedPreferences("com.music.SalmanKhanSongs.Audio538461.PlaylistManager", 0);
		if (null != settings)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void saveStatus(java.lang.String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences("com.music.SalmanKhanSongs.Audio538461.PlaylistManager", 0);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Status changes go through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", this.status);
	}

	public Audio538461_PlaylistManager() {
		super("Audio538461_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service context, which is attached by the time onCreate runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && "com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (null != this.loader) { this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED; }
			if (null != this.builder) { this.builder.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is left to finish when the service is destroyed,
		// while a load is flagged. The builder is cancelled whenever it is pending or running.
		if (PlaylistStatus.SAVING != this.status && null != this.loader && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (null != this.builder && (this.builder.isPending() || this.builder.isRunning()))
			this.builder.cancel();
		super.onDestroy();
	}

	/**
	 * The max age of 0 makes the load accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent;
		loadIntent = new Intent("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.LOAD", (Uri)null, context, com.music.SalmanKhanSongs.Audio538461_PlaylistManager.class);
		loadIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

}
