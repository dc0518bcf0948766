/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Progress is tracked as a
 * PlaylistStatus, kept both in a field and in private SharedPreferences so other components can
 * query it through the static getStatus helpers. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age; EXPAND rebuilds the current
 * playlist from resource string arrays with Playlist.PlaylistBuilder and may then save it; SAVE
 * writes the current playlist. Outcomes go out as local broadcasts carrying the filename, playlist
 * id or status name. CANCEL is acted on in onStartCommand, and the static currentPlaylist passes
 * playlists between operations and callers.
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

public class Audio538564_PlaylistManager extends IntentService {
    /**
     * Reads the status last committed by setStatus from any instance, and returns UNKNOWN when the
     * key was never written. valueOf needs the stored text to be a constant name, which putStatus
     * provides by writing s.name().
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return s;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both checks read the persisted status once, so the caller compares against a single value
     * even if the service changes it right afterwards.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Shared by every service instance and by callers. It is set after a successful load or
     * expand, and read by EXPAND and SAVE as their input.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Creates an intent that loads the playlist stored in filename, whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept any file age; an intent lacking this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio538564_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio538564_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast helper uses this manager, so it must exist before the first intent is
        // handled, which onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * If the PlaylistStatus is SAVING, don't try to kill the PlaylistLoader
         * that is doing the saving.
         */
        if (status != PlaylistStatus.SAVING &&
                (storage != null && (storage.isPending() || storage.isRunning()))) {
            storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        
        /*
         * If a Playlist building or expanding operation is running,
         * try to kill it.
         */
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            // Unlike the loader, the builder is cancelled whatever the status.
            builder.cancel();
        }
        
        // Cancel requests are issued before IntentService's onDestroy stops the worker looper.
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is committed before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;
                
                
                // A missing or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Fail if loading was cancelled.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (this.builder != null && this.builder.isCancelled())) {
                        // The builder field is not reset between intents. A cancelled builder from
                        // an earlier EXPAND in this instance therefore also sends a load here,
                        // after the file has already been read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
    
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one; status stays FRESH as
                            // loadPlaylist set it.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, which a failed read also sets.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null filename is left out of the error broadcast, and an empty one is sent
                    // as it is.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist newPlaylist = null;
                int filesResid = 0;
                int titlesResid = 0;
                int descriptionsResid = 0;
                int trackTypesResid = 0;
                boolean saveAfterExpanding = false;
                String saveFilename = "";
                // Expansion works on the current playlist. Without one it ends at once with
                // ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                Playlist playlist = getCurrentPlaylist();
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the filename extra is absent, saveFilename is null and "".equals(null)
                    // is false, so the flag can still be true; savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // The cancel flag is checked only here, before building starts; a cancel that
                // arrives during building is caught through the builder below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    /*
                     * Expand the playlist from the resource arrays.
                     */
                    Resources r = getResources();
                    if (r != null) {
                        // The builder keeps the old playlist's id and name and copies its source,
                        // description, category and image URL. It then takes its tracks from the
                        // four string arrays named by the resource id extras.
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.builder != null) {
                            String[] files = r.getStringArray(filesResid);
                            String[] titles = r.getStringArray(titlesResid);
                            String[] descriptions = r.getStringArray(descriptionsResid);
                            String[] types = r.getStringArray(trackTypesResid);
                            this.builder.source = playlist.source;
                            this.builder.description = playlist.description;
                            this.builder.category = playlist.category;
                            this.builder.imageUrl = playlist.imageUrl;
                            newPlaylist = builder.addTracks(files, titles,
                                    descriptions, types).build();
                        }
                    }
                }
        
                // Checked after build, so a cancel that arrived mid-build is reported as
                // CANCELLED_EXPANDING rather than as success.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist that was expanded, not the newly built
                    // object, and gets it before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    /*
                     * Save the playlist as a part of expansion processing.
                     */
                    if (saveAfterExpanding) {
                        // Saving runs on this worker thread after the expanded broadcast, moving
                        // status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued. This
        // lets a cancel reach the loader or builder while the worker is still busy.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {

            /*
             * Update class state before stopSelf() so that queued work
             * sees the cancel request.
             */
            cancelled = true;
    
            if (storage != null) {
                /*
                 * Ask the PlaylistLoader to stop.
                 */
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
                
            /*
             * Ask the PlaylistBuilder to stop.
             */
            if (builder != null) {
                builder.cancel();
            }
            
            // stopSelf() with no start id asks the service to stop even if more intents are
            // queued, which leads to onDestroy.
            stopSelf();
        }
        
        // The cancel intent still goes to super, which queues it; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field feeds the status extra of the broadcasts, while the preference lets other
     * components read the status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the new status can be read by getStatus before
                // the next step runs.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // storage now points at the saver, so a cancel from onStartCommand targets it,
                // while onDestroy leaves it alone as long as status is SAVING.
                storage = new Playlist.PlaylistLoader(p);
                if (storage == null) {
                    return;
                }
                storage.save(this, filename);
                
                // Reached only if save returned without throwing; an IOException skips to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                
                broadcastSaved(filename);
                
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_SAVING);
                
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the status field, so callers set the failing status first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String id) {
        // Let interested classes know that a playlist operation failed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        // Let interested classes know that a playlist was saved.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the playlist stored in playlistFilename into memory, unless it is
     * older than maxAgeMillisecs (a value of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Kept in the field so onStartCommand and onDestroy can reach the running loader.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return playlist;
        
        try {
            // The age is measured from when loading began, not from when it ended.
            final long loadStart = System.currentTimeMillis();
            storage.load(this, playlistFilename);

            // Nothing is taken over if loading was cancelled or is still busy.
            if (storage.isCancelled() || storage.hasFailed()) {
                // Leave status unchanged if cancelled; a failed read sets ERROR_LOADING.
                if (!storage.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // With the one-day default of 86,400,000 ms, a file stamped 3 hours before the
                // load has an age of 10,800,000 and is FRESH, while one stamped 25 hours before is
                // STALE. A timestamp after loadStart gives a negative age, which is STALE unless
                // the max age is 0 or less.
                final long fileAge = loadStart - storage.timestamp;
                if (maxAgeMillisecs <= 0
                        || (fileAge >= 0
                            && fileAge <= maxAgeMillisecs)) {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh file is turned into a Playlist and passed to AudioService; a
                    // stale one leaves the result null.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes; extras use the
     * separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.music.SalmanKhanSongs.Audio538564.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.music.SalmanKhanSongs.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.music.SalmanKhanSongs.Audio538564.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist error broadcast values
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Written on the main thread by onStartCommand and read on the worker, hence volatile. Nothing
	 * shown resets it, so after a cancel any later EXPAND this instance handles stops before
	 * building, and any later LOAD with a filename reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status set, read by the broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String STATUS_KEY = "STATUS";
    
    /**
     * The loader of the latest load or save; it is replaced by each one and left in place
     * afterwards.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Created by each EXPAND and never cleared, so the cancel checks of later intents still see
     * it.
     */
    private volatile Playlist.PlaylistBuilder builder;
}
