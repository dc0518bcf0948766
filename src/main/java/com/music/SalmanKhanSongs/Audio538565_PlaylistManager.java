/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a LocalBroadcastManager broadcast and recorded as a PlaylistStatus
 * in SharedPreferences, so other components can query it through readStatus and the
 * isLoading-style helpers even when the service is not running. A loaded or expanded playlist is
 * kept in a static field shared across the process. Save and expand both start from that field, so
 * a load (or a setSharedPlaylist call) has to happen first. Cancel requests are caught on the main
 * thread in onStartCommand, which sets a flag and cancels the current loader or builder so the
 * worker sees it between steps.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio538565_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix; createLoadIntent builds LOAD requests, and CANCEL is
     * acted on in onStartCommand rather than on the worker thread.
     */
    static final String ACTION_PREFIX = "com.music.SalmanKhanSongs.Audio538565.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Receivers filter on these actions; every broadcast sent here also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preference file and key holding the name of the last PlaylistStatus, written by setStatus
     * and parsed back by readStatus.
     */
    static final String SHARED_PREFS_NAME = "com.music.SalmanKhanSongs.Audio538565.PlaylistManager";
    static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    static final String EXTRA_PREFIX = "com.music.SalmanKhanSongs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Resource ids of the string arrays that supply an expansion's tracks. A missing extra
     * defaults to 0, which is not a valid resource id, so getStringArray throws
     * Resources.NotFoundException; callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the max age only when a LOAD intent has no
     * max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Written by the worker thread in loadPlaylist, savePlaylist and the expand branch, and read
     * on the main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request and never cleared in this class, so it lasts for the life of
     * this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Static, so the playlist outlives each request and is visible to other classes through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

	public Audio538565_PlaylistManager() {
		super("Audio538565_PlaylistManager");
        // Not persisted here; the stored status changes only on the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Created in onCreate rather than the constructor because the service has no base context
        // until it is attached.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 means these loads never come back STALE, whatever the file's timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio538565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expansion that the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; only a running load
        // or an unfinished save outside SAVING status is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
            return;
		}

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent, not to intents from
            // createLoadIntent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A null or empty filename ends the request with ERROR_LOADING before any loader is
            // created.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Any of the three cancellation sources ends the request with CANCELLED_LOADING, even
            // if loadPlaylist returned a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast goes out, so a receiver that calls
                    // getSharedPlaylist gets the new playlist.
                    setSharedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets its own status again and sends either a SAVED or an ERROR
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            final Playlist curPlaylist = getSharedPlaylist();
            if (curPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = curPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test because "".equals(null) is false. For example, a
            // null filename with the flag set gives true here, and savePlaylist then rejects the
            // null name with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
            if (cancelled) {
                // returns here, so the checks below do not run and broadcast again
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlaylist.id);
                return;
            } else {
                final Resources res = getResources();
                if (res != null) {
                    // Assigned to the field, not a local, so onStartCommand and onDestroy can
                    // cancel it while addTracks or build is running.
                    expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions;
                        final String[] trackTypes;
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        // Carries over the current playlist's metadata; only the tracks come from
                        // the resource arrays.
                        builder.description = curPlaylist.description;
                        builder.imageUrl = curPlaylist.imageUrl;
                        builder.category = curPlaylist.category;
                        builder.source = curPlaylist.source;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancellation during the build wins over a built playlist; the result is discarded
            // and not shared.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, because the
                // shared playlist is replaced only below.
                AudioService.onPlaylistExpanded(curPlaylist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before broadcasting, for the same reason as in the load branch.
                    setSharedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast, so receivers see EXPANDED and then either
                // SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the status becomes FRESH; otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled, neither branch
     * below sets a status, so it stays LOADING and onHandleIntent reports the cancellation through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long nowMillis;
        long ageMillis;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, ageMillis
                    // exceeds maxAge and the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    ageMillis = nowMillis - loader.timestamp;
                    // a non-positive maxAge accepts a playlist of any age
                    if (maxAge > 0) {
                        if (ageMillis < 0 || ageMillis > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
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
     * The only success path returns early after the SAVED broadcast. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving; onDestroy skips cancelling it because the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Reads the persisted status, so any context in the app can check it without binding to the
     * service; a missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistStatuses =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        final String defaultValStatus = PlaylistStatus.UNKNOWN.name();
        String status = defaultValStatus;
        if (playlistStatuses != null) {
            if (playlistStatuses.contains(SHARED_PREFS_KEY_STATUS)) {
                status = playlistStatuses.getString(SHARED_PREFS_KEY_STATUS, defaultValStatus);
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the status is stored before the worker goes on to the next
     * step.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences playlistStatuses =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistStatuses != null) {
            SharedPreferences.Editor edit = playlistStatuses.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Updates memory and preferences together so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Also counts EXPANDING as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper playlistManager) {
        PlaylistStatus status = readStatus(playlistManager);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper playlistManager) {
        PlaylistStatus status = readStatus(playlistManager);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
