/*
 * Drives Audio538459_PlaylistManager the way its screen does, but calls onHandleIntent directly on
 * the test thread. It then idles the main looper so each job's local broadcasts arrive before the
 * test asserts. setUp clears the shared current playlist and creates a fresh service. broadcasts()
 * turns what arrived into "NAME" or "NAME/STATUS" strings and clears the list, and getStatus reads
 * the stored PlaylistStatus. The tests cover failing loads and saves, expanding then saving and
 * reloading until stale, and jobs run after CANCEL.
 */
package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio538459_PlaylistManager driven as its screen drives it: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this Audio538459-specific prefix, while extras use X below, which
     * lacks it.
     */
    private static final String P = "com.music.SalmanKhanSongs.Audio538459.PlaylistManager.";
    private static final String X = "com.music.SalmanKhanSongs.PlaylistManager.extra.";
    /**
     * The playlist file lives in the service's files directory, as the File checks below assume.
     */
    private static final String FILE = "Audio538459_playlist.json";

    private final List<Intent> received = new ArrayList<>();
    private Audio538459_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so it is cleared first; SAVE then
        // has nothing to write.
        Audio538459_PlaylistManager.setCurrentPlaylist(null);
        // The service is only created, never started, so each job runs synchronously through
        // handle.
        manager = Robolectric.buildService(Audio538459_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void handle(String action, Intent extras) {
        Intent intent = new Intent(P + "action." + action, null, manager, Audio538459_PlaylistManager.class);
        if (extras != null) intent.putExtras(extras);
        // The job runs here to completion, and the idle then delivers the broadcasts it queued.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS sets how old the file may be; 86400000 ms is 24 hours.
        return new Intent().putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The broadcasts since the last call, as "NAME" or "NAME/STATUS". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(X + "STATUS");
            // For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED/NOT_FOUND", and a broadcast without STATUS stays its bare name.
            names.add(i.getAction().substring((P + "broadcast.").length()) + (status == null ? "" : "/" + status));
        }
        received.clear();
        return names;
    }

    @Test
    public void failuresAreReportedByStatusAndBroadcast() throws Exception {
        // No file exists yet, so the load reports NOT_FOUND in both the broadcast and the stored
        // status.
        handle("LOAD", load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED/NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio538459_PlaylistManager.getStatus(manager));

        // With no current playlist, SAVE fails as ERROR_SAVING and must write no file.
        handle("SAVE", new Intent().putExtra(X + "FILENAME", FILE));
        assertEquals(List.of("ERROR/ERROR_SAVING"), broadcasts());
        assertFalse(new File(manager.getFilesDir(), FILE).exists());

        // A file that exists but does not parse gives ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(manager.getFilesDir(), FILE).toPath(), "not a playlist".getBytes());
        handle("LOAD", load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED/ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio538459_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandSavesAndALaterLoadIsFreshUntilTooOld() throws Exception {
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder(manager);
        // The header carries only a name and an id; EXPAND fills in its tracks from the four
        // resource arrays.
        header.name = "Audio538459/playlist_1";
        header.id = "com.music.SalmanKhanSongs.Audio538459";
        Audio538459_PlaylistManager.setCurrentPlaylist(header.build());

        handle("EXPAND", new Intent()
                .putExtra(X + "FILES_RES_ID", R.array.Audio538459_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio538459_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio538459_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio538459_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes one EXPAND job send both broadcasts in this order and leave
        // the status at SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio538459_PlaylistManager.getStatus(manager));
        assertTrue(new File(manager.getFilesDir(), FILE).exists());
        Playlist expanded = Audio538459_PlaylistManager.getCurrentPlaylist();
        String[] files = manager.getResources().getStringArray(R.array.Audio538459_track_files);
        // One track is expected per entry in the files array.
        assertEquals(files.length, expanded.size());

        // The screen changes modes and position, then saves again.
        expanded.setCurrentIndex(1);
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        handle("SAVE", new Intent().putExtra(X + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

        // Loaded within a day of saving, the file is FRESH and becomes a new current playlist.
        handle("LOAD", load(86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Audio538459_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio538459_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a different object, yet the same playlist with the same tracks,
        // titles and types.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameTracks(expanded));
        for (int i = 0; i < files.length; i++) {
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).trackType, loaded.getItem(i).trackType);
        }
        // Index, repeat mode and shuffle mode survive the round trip through the file.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // After 5 ms the file is older than the 1 ms max age, so the load reports STALE.
        Thread.sleep(5);
        handle("LOAD", load(1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED/STALE"), broadcasts());
        // A stale load leaves the current playlist as it was.
        assertSame(loaded, Audio538459_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheManagerAndItsQueuedWorkReportsCancelled() {
        Playlist kept = new Playlist.PlaylistBuilder("owner", "list").build();
        Audio538459_PlaylistManager.setCurrentPlaylist(kept);
        // Saves first, so a cancelled LOAD would have a file to read; broadcasts() then discards
        // that save's output.
        handle("SAVE", new Intent().putExtra(X + "FILENAME", FILE));
        broadcasts();

        Intent cancel = new Intent(P + "action.CANCEL", null, manager, Audio538459_PlaylistManager.class);
        // CANCEL arrives through onStartCommand, as the system would deliver it, and the manager
        // must stop itself.
        manager.onStartCommand(cancel, 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // Work handled after the cancel does nothing and reports CANCELLED_LOADING, even with a
        // max age of 0, keeping the current playlist.
        handle("LOAD", load(0L));
        assertEquals(List.of("ERROR/CANCELLED_LOADING"), broadcasts());
        assertSame(kept, Audio538459_PlaylistManager.getCurrentPlaylist());

        // EXPAND after the cancel likewise reports CANCELLED_EXPANDING and stores that as the
        // status.
        handle("EXPAND", new Intent().putExtra(X + "FILENAME", FILE));
        assertEquals(List.of("ERROR/CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio538459_PlaylistManager.getStatus(manager));
    }
}
