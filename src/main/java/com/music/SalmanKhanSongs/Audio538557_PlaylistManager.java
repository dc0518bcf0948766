/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, chosen by the action suffix LOAD, EXPAND or SAVE after getActionPrefix(). Each
 * step records its PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can report progress to other components without a service instance. A loaded or expanded
 * playlist is kept in a static field and handed to AudioService, while outcomes reach the rest of
 * the app as local broadcasts. EXPAND works on whatever list LOAD left as current, so a LOAD must
 * succeed first. A CANCEL action is caught in onStartCommand on the main thread, sets flags the
 * worker checks after each step, and stops the service.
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

public class Audio538557_PlaylistManager extends IntentService {
    /// PlaylistManager private fields
    private volatile PlaylistStatus status;
    /**
     * Replaced for every load and save; onStartCommand and onDestroy read it from the main thread
     * to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created per EXPAND request and kept afterwards, so a later CANCEL or onDestroy can still
     * call cancel on it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL action and never reset, so every later LOAD or EXPAND handled by this
     * service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    // Playlist currently loaded
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.PLAYLIST_LOADED, so senders and receivers must use the same prefix.
     */
    public static String getActionPrefix() {
        return "com.music.SalmanKhanSongs.Audio538557.PlaylistManager.";
    }

    /**
     * Reads the status last committed by setStatus from the same preferences file and key, and
     * returns UNKNOWN when none was ever stored; Enum.valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        final String STATUS = "STATUS";
        final String PREFS = "com.music.SalmanKhanSongs.Audio538557.PlaylistManager";
        SharedPreferences prefs = null;
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    /**
     * True while a SAVE or an EXPAND is in progress, judged only from the persisted status, so no
     * running service instance is needed.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStoredStatus(cw);
        if ((storedStatus == PlaylistStatus.SAVING) ||
                (storedStatus == PlaylistStatus.EXPANDING))
            return true;
        else
            return false;
    }

    /**
     * Same persisted check, for a LOAD or an EXPAND in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStoredStatus(cw);
        if ((storedStatus == PlaylistStatus.LOADING) ||
                (storedStatus == PlaylistStatus.EXPANDING))
            return true;
        else
            return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStoredStatus(cw);
        if (storedStatus == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /**
     * Returns null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Builds a LOAD intent for the given file without a maximum file age
    static Intent newLoadIntent(Context context, String filename) {
        // Targets this service by class; the 0 age below turns off the freshness check in
        // loadPlaylist, whereas an intent without that extra gets the 24-hour default.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio538557_PlaylistManager.class);
        loadIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * IntentService needs a name for its worker thread; the UNKNOWN status here is kept in memory
     * only and is not persisted until the first setStatus.
     */
    public Audio538557_PlaylistManager() {
        super("Audio538557_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because the service Context is usable from onCreate on; every broadcast
        // method depends on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        if (!(status == PlaylistStatus.SAVING) && (playlistLoader != null))
            if (playlistLoader.isRunning() || playlistLoader.isPending())
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

        // Cancel expanding
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        // Call the superclass method
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Persisted before any work, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filenameParam = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
            final String maxAgeMillisecsParam = "com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

            Playlist loadedList = null;
            final String filename = intent.getStringExtra(filenameParam);
            // A missing extra falls back to 86400000 ms (24 hours); newLoadIntent sends 0, which
            // loadPlaylist treats as no limit.
            final long maxAgeMillisecs = intent.getLongExtra(maxAgeMillisecsParam, 86400000L);
            // Load playlist file - works only if the specified
            // file is not older than maxAgeMillisecs (24h by default)
            if ((filename != null) && !"".equals(filename))
                loadedList = loadPlaylist(filename, maxAgeMillisecs);
            else {
                // A null or empty filename is rejected before any loader is created; for an empty
                // name the error broadcast still carries the filename extra, since it is not null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation beats a result: a playlist returned by loadPlaylist is dropped and
            // currentPlaylist stays unchanged, although loadPlaylist has already handed it to
            // AudioService. The expander check also makes a LOAD report as cancelled after an
            // earlier cancelled EXPAND on this instance.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedList != null) {
                if (loadedList != null) {
                    // Build a "PlaylistLoaded" Intent, keep the loaded list
                    // as the current playlist and broadcast the intent locally.
                    Intent fileBroadcastIntent = new Intent();
                    fileBroadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
                    fileBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new list.
                    currentPlaylist = loadedList;
                    final String PLAYLIST_FILENAME_PARAM =
                            "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
                    fileBroadcastIntent.putExtra(PLAYLIST_FILENAME_PARAM, filename);
                    final String PLAYLIST_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
                    fileBroadcastIntent.putExtra(PLAYLIST_ID_PARAM, loadedList.id);
                    broadcastManager.sendBroadcast(fileBroadcastIntent);
                }
            } else {
                // Build a "PlaylistNotLoaded" Intent and broadcast it locally.
                Intent fileBroadcastIntent = new Intent();
                fileBroadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                fileBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Store the loading status
                final String STATUS_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
                // status holds the reason set by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
                // A loader failure reported without throwing also sets ERROR_LOADING.
                fileBroadcastIntent.putExtra(STATUS_PARAM, status.name());
                fileBroadcastIntent.putExtra(filenameParam, filename);
                broadcastManager.sendBroadcast(fileBroadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // Persisted as EXPANDING, which both isSavingOrExpanding and isLoadingOrExpanding
            // report.
            setStatus(PlaylistStatus.EXPANDING);

            // Playlist currently loaded
            final Playlist currentPlaylist = Audio538557_PlaylistManager.getCurrentPlaylist();
            // EXPAND needs a prior successful LOAD; without one it fails with ERROR_EXPANDING and
            // an error broadcast with neither filename nor ID.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts, so they name the list that was being expanded.
            String expandedListID = currentPlaylist.id;
            Playlist expandedList = null;

            final String FILES_RES_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID";
            final String TITLES_RES_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID";
            final String DESCRIPTIONS_RES_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            final String TRACK_TYPES_RES_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            final String SAVE_AFTER_EXPANDING_PARAM =
                    "com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

            // Each of the four IDs must name a string-array resource; the four arrays are passed
            // together, in this order, to addTracks.
            final int moreFilesResID = intent.getIntExtra(FILES_RES_ID_PARAM, 0);
            final int moreTitlesResID = intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
            final int moreDescriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
            final int tracksTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);

            final String filenameParam = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
            final String filename = intent.getStringExtra(filenameParam);

            // Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename is not
            // empty; a null filename still reads the flag, and savePlaylist then reports
            // ERROR_SAVING.
            boolean save = false;
            if (!"".equals(filename))
                save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);

            // A CANCEL received before this point stops the expansion before any resource is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Instantiate PlaylistExpander
                    playlistExpander =
                            new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (playlistExpander != null) {
                        // Load more files and categories resources
                        String[] moreFiles = res.getStringArray(moreFilesResID);
                        String[] moreTitles = res.getStringArray(moreTitlesResID);
                        String[] moreDescriptions = res.getStringArray(moreDescriptionsResID);
                        String[] tracksTypes = res.getStringArray(tracksTypesResID);

                        // Copy essential fields
                        playlistExpander.source = currentPlaylist.source;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        playlistExpander.category = currentPlaylist.category;

                        // Expand the playlist and build the expanded one
                        expandedList = playlistExpander.
                                addTracks(moreFiles, moreTitles, moreDescriptions, tracksTypes).build();
                    }
                }
            }

            // A cancel that reached the builder during addTracks or build takes precedence over a
            // built list.
            if ((playlistExpander != null) &&
                    playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedListID);
            } else if (expandedList != null) {

                // EXPANDED is set before the notification and broadcast; if saving follows,
                // savePlaylist moves it to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service
                AudioService.onPlaylistExpanded(currentPlaylist);

                // Build a "PlaylistExpanded" Intent, keep the expanded list
                // as the current playlist and broadcast the intent locally.
                Intent fileBroadcastIntent = new Intent();
                fileBroadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
                fileBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Written through the class name because the local variable of the same name
                // shadows the field.
                Audio538557_PlaylistManager.currentPlaylist = expandedList;
                final String PLAYLIST_ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
                fileBroadcastIntent.putExtra(PLAYLIST_ID_PARAM, expandedList.id);
                broadcastManager.sendBroadcast(fileBroadcastIntent);
                // Saving runs after the broadcast, so listeners learn of the expansion before the
                // file is written.
                if (save)
                    savePlaylist(expandedList, filename);
            } else {
                // Reached when resources or the builder were unavailable or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedListID);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE writes whatever list is current; a null list or a null or empty filename ends
            // in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final String filenameParam = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
            savePlaylist(Audio538557_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(filenameParam));
        }
    }

    /**
     * Returns the playlist only for an uncancelled, unfailed, fresh enough load; otherwise null,
     * with status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when cancelled. Example:
     * maxAgeMillisecs 86400000 and a loader timestamp 3600000 ms before beginTime give fileAge
     * 3600000, within the limit, so FRESH; a timestamp 90000000 ms earlier gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand and onDestroy can cancel this load
        // from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
            try {
                // Load the list of tracks from the given file
                final long beginTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long fileAge = beginTime - playlistLoader.timestamp;
                // If no maximum age is given or the file containing
                // the list is not older than maxAgeMillisecs, build
                // the current track list from the loaded file.
                if (!(maxAgeMillisecs > 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded list to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed()) {
                    // A loader that reports failure without throwing maps to ERROR_LOADING; a
                    // cancelled one leaves the status unchanged.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException, so a missing file yields NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Writes the list through a loader built from it; success broadcasts PLAYLIST_SAVED, and every
     * other path, including a null list or a null or empty filename, ends with an ERROR broadcast
     * carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field while status is SAVING, so onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
        } else
            setStatus(PlaylistStatus.ERROR_SAVING);
        // The saved flag gives one outcome broadcast per call: PLAYLIST_SAVED on success, ERROR
        // otherwise.
        if (!saved)
            broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the same name to shared preferences, so getStoredStatus in any
     * component sees each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String savedPlaylistFilename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        final String PLAYLIST_FILENAME_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
        playlistSavedIntent.putExtra(PLAYLIST_FILENAME_PARAM, savedPlaylistFilename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Uses the same preferences file as getStoredStatus; commit writes synchronously on the
     * calling thread, so the value is stored before the next step runs.
     */
    private void storeStatus(String PARAM, PlaylistStatus status) {
        final String PREFS = "com.music.SalmanKhanSongs.Audio538557.PlaylistManager";
        SharedPreferences prefs = null;
        prefs = this.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PARAM, status.name());
                editor.commit();
            }
        }
    }

    // If a param is not null, include it as a parameter in the broadcast Intent;
    private void broadcastError(String filenameParm, String sourceID) {
        // Build an "Error" Intent and broadcast it locally.
        Intent fileBroadcastIntent = new Intent();
        // The STATUS extra holds the status field, so callers set the failing status before
        // calling this.
        fileBroadcastIntent.setAction(getActionPrefix() + "broadcast" + ".ERROR");
        fileBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Store the status
        final String PLAYLIST_STATUS_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS";
        fileBroadcastIntent.putExtra(PLAYLIST_STATUS_PARAM, status.name());
        if (filenameParm != null) {
            final String FILENAME_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME";
            fileBroadcastIntent.putExtra(FILENAME_PARAM, filenameParm);
        }
        if (sourceID != null) {
            final String ID_PARAM = "com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID";
            fileBroadcastIntent.putExtra(ID_PARAM, sourceID);
        }
        broadcastManager.sendBroadcast(fileBroadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL takes
     * effect while an earlier request is still running; the CANCEL intent is then still queued,
     * and onHandleIntent ignores it since no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading
            if (playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            // Cancel expanding
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Leads to onDestroy, which repeats the cancellation on loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
