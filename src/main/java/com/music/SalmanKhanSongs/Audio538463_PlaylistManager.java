/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping it in a static
 * field between intents. Each step records a status both in a field and in private
 * SharedPreferences, and reports through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND rebuilds the shared playlist from four string-array resources
 * with Playlist.PlaylistBuilder and can then save it. SAVE writes the shared playlist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the current loader or builder; the worker checks these after each step.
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

public class Audio538463_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file where the status is stored under the key
	 * PLAYLIST_BUSY_STATUS.
	 */
	private static final String PREFS_NAME = "com.music.SalmanKhanSongs.Audio538463.PlaylistManager";
	/**
	 * Static, so a playlist set by LOAD or EXPAND is still there for later EXPAND and SAVE
	 * intents, even across service instances.
	 */
	private static Playlist sharedPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
     * the work running on the worker thread; hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    final private static String PLAYLIST_BUSY_STATUS = "STATUS";

    public Audio538463_PlaylistManager() {
        super("Audio538463_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * expiration > 0; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio538463_PlaylistManager.class);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. If the loader reports
     * cancelled, it returns null and leaves the status as it was. A failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long expiration) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL arriving mid-load can set its
        // cancelMode.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A timestamp in the future (age < 0) also counts as stale; e.g. expiration
                    // 86400000 and a timestamp 90000000 ms before now gives age 90000000 >
                    // expiration, so the status becomes STALE and null is returned.
                    if ((expiration > 0) && ((age < 0) || (age > expiration))) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as the shared playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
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

    /**
     * Lets other components query progress without binding: an absent key gives UNKNOWN, and
     * stored values are enum names written by saveStatusPref, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio538463_PlaylistManager.PREFS_NAME, Audio538463_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_BUSY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_BUSY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Common prefix of every action and broadcast name the service uses.
     */
    public static String getActionPrefix() {
        return "com.music.SalmanKhanSongs.Audio538463.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio538463_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with no stack trace; success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException e = null;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(Audio538463_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e2) {
                e = e2;
            }
        }
        if (e != null) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together, so the static is* helpers see the same
     * state as the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PLAYLIST_BUSY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent altIntent = new Intent();
        altIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
        altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(altIntent);
    }

    private void saveStatusPref(String key,
                                PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio538463_PlaylistManager.PREFS_NAME, Audio538463_PlaylistManager.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it on this thread.
        ed.commit();
    }

    /**
     * Carries the current status so receivers can tell which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent altIntent = new Intent();
        altIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
        altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(altIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio538463_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio538463_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means SAVING or EXPANDING; a plain LOADING status does not count.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = Audio538463_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while the status is
        // SAVING, so an active save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio538463_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // Set first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86400000 ms) when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Any cancellation, whether the flag, the loader or a builder left from an earlier
                // expand, is reported as CANCELLED_LOADING, even if a playlist was read.
                if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Success
                    if (playlist != null) {
                        Intent altIntent = new Intent();
                        altIntent.setAction(Audio538463_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the playlist in memory and broadcast its id
                        Audio538463_PlaylistManager.setSharedPlaylist(playlist);
                        altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
                        altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(altIntent);
                    }
                    return;
                } else {
                    // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent altIntent = new Intent();
                    altIntent.setAction(Audio538463_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    altIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
                    altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(altIntent);
                }

            } else if ((Audio538463_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the shared playlist, so a LOAD or setSharedPlaylist call must
                // have happened first; otherwise it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio538463_PlaylistManager.getSharedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean save = false;
                Playlist expandedPlaylist = null;
                // Each id names a string-array resource; the four arrays are passed together to
                // addTracks.
                int filesId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackModesId = intent.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test, so save can be true and savePlaylist will
                // then report ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL or onDestroy can call cancel on it while
                        // addTracks runs.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] filenameArray = resources.getStringArray(filesId);
                            final String[] titleArray = resources.getStringArray(titlesId);
                            final String[] descArray = resources.getStringArray(descriptionsId);
                            final String[] modesArray = resources.getStringArray(trackModesId);
                            // Folder, source, description and image come from the loaded playlist;
                            // only the tracks come from the resource arrays.
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.source = playlist.source;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            // Do the actual work
                            expandedPlaylist = playlistExpander.addTracks(filenameArray, titleArray, descArray, modesArray).build();
                        }
                    }
                }
                // Checked after build, so a cancel during addTracks discards the result instead of
                // replacing the shared playlist.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the expanded
                    // one replaces the shared playlist just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent altIntent = new Intent();
                        altIntent.setAction(Audio538463_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio538463_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                        altIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(altIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((Audio538463_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever the shared playlist currently is; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio538463_PlaylistManager.getSharedPlaylist();
                String filename = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((Audio538463_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * its turn; this lets CANCEL reach work already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio538463_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and builder again if they
                // are still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
