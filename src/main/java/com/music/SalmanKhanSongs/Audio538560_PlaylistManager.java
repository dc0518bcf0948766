/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome to other components through LocalBroadcastManager. Every step goes
 * through setStatus, which keeps the status in a volatile field and also writes it to
 * SharedPreferences, so the static helpers can query progress without a service instance. A
 * successful load stores its playlist in the static currentPlaylist. EXPAND builds from that
 * playlist and SAVE writes it, so both depend on an earlier load or expand. CANCEL intents are
 * acted on in onStartCommand on the main thread, which flags the loader and expander and then
 * stops the service.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.music.SalmanKhanSongs.Playlist.PlaylistBuilder;
import com.music.SalmanKhanSongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  An {@link IntentService} subclass for managing a {@link Playlist}.  The PlaylistManager has
 *  the ability to LOAD a Playlist instance from a file, SAVE a Playlist to a file,
 *  and EXPAND a playlist that was loaded from a file to include metadata.
 *  <p>
 *  It also broadcasts messages to let other components know when a Playlist has been
 *  loaded or expanded.
 */
@SuppressWarnings("WeakerAccess")
public class Audio538560_PlaylistManager extends IntentService {

    /**
     * Volatile because these are assigned on the worker thread but read on the main thread by
     * onStartCommand and onDestroy to request cancellation.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after reading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is readable through getCurrentPlaylist;
     * it is replaced after a successful load or expand and is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio538560_PlaylistManager() {
        super("Audio538560_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist treats as "accept any age", instead of the
     * 24-hour default onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        String action = ACTION_LOAD;
        Intent intent = new Intent(action, null, context, Audio538560_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp passes the age test; every other path returns null, having set NOT_FOUND, STALE or
     * ERROR_LOADING, or, for a cancel, leaving the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader != null) {

            try {

                // Taken before the read, so time spent reading the file does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read changes no status here, and a failed read sets ERROR_LOADING.
                // Either way null is returned.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Check the timestamp
                    long ageMillis = nowMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp one hour old,
                    // ageMillis is 3,600,000 and the playlist is FRESH. A timestamp in the future
                    // makes ageMillis negative, which is STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException nfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts the
     * filename and returns early. Invalid arguments or an IOException both fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status, so it works from any context without the service running; it
     * gives UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException for a
     * stored string that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String restoreStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(restoreStatus);
            }
        }
        return s;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Receivers tell the cause of the error from EXTRA_STATUS; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is assigned in onCreate, which the framework runs before any intent is
        // handled.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This helper and the two below read SharedPreferences rather than the status field, so
     * callers need only a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus audisStatus = readStatus(c);
        return (audisStatus == PlaylistStatus.LOADING
                || audisStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus audisStatus = readStatus(c);
        return (audisStatus == PlaylistStatus.SAVING
                || audisStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Retrieve the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * savePlaylist also puts its loader in the same field, so the SAVING check keeps a save in
     * progress from being flagged as cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isLoading())) {
            loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD action
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the sender
                // omitted the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked even when a playlist came back, so a cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING and the playlist is not
                    // stored.
                    boolean wasCancelled = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            // Broadcast receipt of the loaded playlist
                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save the playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                // currentPlaylist is assigned before sendBroadcast, so a receiver
                                // calling getCurrentPlaylist gets this playlist.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            }

            // EXPAND action
            else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so even a missing playlist passes through EXPANDING
                // before ending at ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // The four ids name string-array resources and are passed to addTracks in the
                    // order tracks, titles, descriptions, types.
                    int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename gives false whatever the flag says. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean shouldSaveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here skips building and is reported at once; cancelReported
                    // below keeps it from being reported a second time.
                    boolean isCancelled = cancelled;
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            expandedPlaylist = null;
                            Resources res = getResources();
                            if (res != null) {

                                // The builder is seeded with the current playlist's id and name,
                                // so the expanded playlist's id, which is broadcast below, comes
                                // from it.
                                expander = new PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] sources = res.getStringArray(tracksResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy some basic stuff from the original Playlist into
                                    // the expander so it too will have a title, etc.
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.source = playlist.source;

                                    expandedPlaylist = expander.addTracks(sources, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }


                        }
                    }

                    // expander.isCancelled catches a cancel made while addTracks or build was
                    // running, which the earlier check could not see.
                    boolean cancelReported = isCancelled;
                    isCancelled = cancelReported || (expander != null && expander.isCancelled());
                    if (isCancelled) {
                        if (!cancelReported) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the playlist as it was before expansion; the variable is
                            // switched to the expanded one only below.
                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast receipt of the expanded playlist
                            if (expandedPlaylist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save the expanded playlist
                                currentPlaylist = expandedPlaylist;
                                playlist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist
                            if (shouldSaveAfterExpanding) {
                                // savePlaylist replaces EXPANDED with SAVED or ERROR_SAVING, so
                                // after a save the persisted status is a save status.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE action
            else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null or the filename is missing or empty, savePlaylist
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            // CANCEL action
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
     * earlier work is still running on the worker thread; stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel the loader
                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
                }

                // Cancel the expander
                if (expander != null) {
                    expander.cancel();
                }

                // Immediately terminate
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent, which
        // does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    private static final String ACTION_LOAD =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.CANCEL";

    /**
     * Package-visible so receivers can register filters for these broadcast actions and read the
     * extras below.
     */
    static final String ACTION_PLAYLIST_SAVED_BROADCAST =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED_BROADCAST =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR_BROADCAST =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preference file and key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String SHARED_PREFS_NAME =
            "com.music.SalmanKhanSongs.Audio538560.PlaylistManager";
    private static final String STATUS_KEY =
            "STATUS";

    /**
     * Matches the start of every ACTION_ constant and the preference file name, but not the EXTRA_
     * keys, which lack the Audio538560 segment.
     */
    public static String getPrefix() {
        return "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.";
    }
}
