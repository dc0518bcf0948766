/*
 * Loads, rebuilds ("expands") and saves a playlist on an IntentService worker thread, and reports
 * each outcome as a local broadcast. Each queued intent reaches onHandleIntent one at a time.
 * Every step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers. The static
 * lastPlaylist is shared between steps: a successful load or expand replaces it, and expand and
 * save read it, so they need a playlist loaded or set first. Cancel intents are intercepted in
 * onStartCommand on the main thread, which flags the loader or builder currently in use.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio625491_PlaylistManager extends IntentService {

   /**
    * IntentService needs a no-argument constructor; the name passed here names its worker thread.
    */
   public Audio625491_PlaylistManager() {
      super("Audio625491_PlaylistManager");
   }
   /**
    * Written on the worker thread and read from main-thread callbacks such as onDestroy, hence
    * volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The builder and loader of the current operation are kept in fields so that onStartCommand and
    * onDestroy can cancel them from the main thread; each new load, expand or save replaces them.
    */
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Set by a cancel intent and never reset, so for the rest of this instance's life load results
    * are reported as cancelled and expands stop before building.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives a single service instance; it is the playlist that expand and save
    * operate on.
    */
   private static Playlist lastPlaylist;
   private LocalBroadcastManager broadcastManager;

   private final static String PREFERENCES_NAME = "com.music.SalmanKhanSongs.Audio625491.PlaylistManager";
   private final static String ACTION_PREFIX = "com.music.SalmanKhanSongs.Audio625491.PlaylistManager.";
   private final static String EXTRA_PREFIX = "com.music.SalmanKhanSongs.PlaylistManager.extra.";
   private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   /**
    * Read with a one-day default when absent, but createLoadIntent always stores 0, which accepts
    * a playlist of any age.
    */
   private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Preference key holding the name of the last PlaylistStatus written.
    */
   private final static String STATUS = "STATUS";

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setLastPlaylist(final Playlist playlist) {
      lastPlaylist = playlist;
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /**
    * These helpers read the persisted status rather than the field, so they report the last status
    * written by any instance, even after the service has stopped; nothing clears it.
    */
   static boolean isExpanding(final ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A missing key yields UNKNOWN; a stored string that matches no constant makes valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (pref != null && pref.contains(STATUS))
         status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader field is reused for saving, so a loader that is mid-save is left alone and only
      // a load is marked cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
         loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();

      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // Cancel is handled here because onHandleIntent only runs after the queued work is done
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // Runs on the main thread while onHandleIntent may still be busy on the worker thread, so
         // it signals through the volatile fields.
         cancelled = true;
         if (loader != null)
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
         if (expander != null)
            expander.cancel();
         // Stopping leads to onDestroy, which repeats the cancellation of any pending or running
         // loader or builder.
         stopSelf();
      }
      // The cancel intent is still passed on and queued; the empty CANCEL branch of onHandleIntent
      // then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked after loading, so a cancel flag, a cancelled loader or a
               // cancelled builder overrides whatever loadPlaylist returned.
               if (!cancelled && !(loader != null && loader.isCancelled())
                     && !(expander != null && expander.isCancelled())) {
                  if (playlist != null)
                     broadcastPlaylistLoaded(filename, playlist);
                  else
                     broadcastPlaylistNotLoaded(filename);
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is persisted before the null check, so isExpanding reports true as soon as
            // the work starts.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist lastPlaylist = getLastPlaylist();
            if (lastPlaylist != null) {
               final String lastPlaylistId = lastPlaylist.id;
               // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
               // throws Resources.NotFoundException for it.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then rejects it, so with the flag
               // set the EXPANDED broadcast is followed by an ERROR_SAVING error.
               final boolean saveAfterExpanding = !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist playlist = null;
               // A cancel seen before building returns early without creating a builder.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, lastPlaylist.id);
                  return;
               } else if (lastPlaylist != null) {
                  final Resources res = getResources();
                  if (res != null) {
                     // The rebuilt playlist keeps the previous id, name, description, image,
                     // category and source, and takes its tracks from the four parallel resource
                     // arrays.
                     expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                     if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        builder.description = lastPlaylist.description;
                        builder.imageUrl = lastPlaylist.imageUrl;
                        builder.category = lastPlaylist.category;
                        builder.source = lastPlaylist.source;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The builder's cancellation is checked first, so a playlist built by a cancelled
               // builder is discarded.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, lastPlaylistId);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the previous playlist; broadcastPlaylistExpanded then
                  // replaces the static lastPlaylist with the rebuilt one.
                  AudioService.onPlaylistExpanded(lastPlaylist);
                  broadcastPlaylistExpanded(playlist);
                  // Saving runs after the expanded broadcast, so receivers see EXPANDED before
                  // SAVED or an error.
                  if (saveAfterExpanding)
                     savePlaylist(playlist, filename);
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, lastPlaylistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever lastPlaylist holds; null leads to ERROR_SAVING.
            savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {}
      }
   }

   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio625491_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 makes loadPlaylist accept a stored playlist regardless of its timestamp.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The reference time is taken before the load, so age is measured from when the
            // request began.
            final long minFreshnessTime = System.currentTimeMillis();
            loader.load(Audio625491_PlaylistManager.this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Example: with the one-day default (86400000 ms) and a timestamp 1000 ms before
               // the reference time, the age is 1000 and the playlist is FRESH; a timestamp after
               // the reference time gives a negative age and STALE unless the max age is 0 or
               // less.
               final long playlistAgeMillisecs = minFreshnessTime - loader.timestamp;
               // A max age of zero or less accepts a playlist of any age
               if (maxAgeMillisecs <= 0 || playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs) {
                  playlist = loader.getPlaylist(Audio625491_PlaylistManager.this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told about the playlist before any broadcast goes out.
                  AudioService.onPlaylistLoaded(playlist);
               } else
                  setStatus(PlaylistStatus.STALE);
            } else
               setStatus(PlaylistStatus.ERROR_LOADING);
         } catch (final FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; it gets
            // its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // The loader field now holds a loader wrapping the playlist; onDestroy does not cancel it
         // while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try {
            loader.save(Audio625491_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
      // Reached when the playlist or filename is missing or empty, or when saving threw
      // IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Each change of status goes to both the field and the preferences.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      saveStatus(STATUS, status);
   }

   private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // lastPlaylist changes only when the load succeeds and is not cancelled, so a cancelled
         // load leaves the earlier playlist in place.
         lastPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(final String filename) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status explains why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(final Playlist playlist) {
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         lastPlaylist = playlist;
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(final String filename) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The filename and id extras are added only when non-null; the status extra is always present.
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(final String key, final PlaylistStatus value) {
      final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (pref != null) {
         final SharedPreferences.Editor edit = pref.edit();
         if (edit != null) {
            edit.putString(key, value.name());
            // commit writes synchronously on the worker thread, so readStatus sees the new value
            // as soon as it returns.
            edit.commit();
         }
      }
   }
}
