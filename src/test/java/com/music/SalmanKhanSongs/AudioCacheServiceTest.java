/*
 * Exercises AudioCacheService end to end. Actions go in through startService, the service object
 * comes back through a bind, and results arrive as local broadcasts. The receiver collects every
 * listed broadcast into received. await polls that list through host.waitFor and consumes one
 * matching intent at a time. StandInServer runs for the whole class and supplies the URLs to
 * download. The cache tests check downloading, repeats, errors, cancelling and deleting, and the
 * index tests save, reload and merge.
 */
package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.music.SalmanKhanSongs.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService driven by intents and binding, downloading from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of action, broadcast and extra names, as in P + "AudioCache.action.DOWNLOAD"
     * or P + "extra.TO_PATH".
     */
    private static final String P = "com.music.SalmanKhanSongs.";
    /**
     * A key only ever set in the index and never downloaded, so the index tests need no network.
     */
    private static final String KEY = "http://localhost/audio/song.wav";
    private static StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ServiceHost binds the service, waits for conditions and tears services down after each test.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast is kept until await takes it, so one test can await several
            // in turn.
            received.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these seven actions are recorded; any other broadcast from the service is ignored.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED",
                "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // With CATEGORY_DEFAULT in the filter, intents carrying that category match, as do intents
        // carrying none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopServices() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the services after each test keeps one test's service and its index out of
        // the next.
        host.destroyAll();
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectory() throws Exception {
        String uri = server.url("/audio/tone.wav");
        start("DOWNLOAD", uri);
        await("DOWNLOADING");
        // The path of the new file comes from the TO_PATH extra of DOWNLOADED.
        File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        AudioCacheService service = bind();
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The server's /audio/tone.wav must arrive byte for byte equal to the app asset, read
        // relative to the test's working directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.getCacheItem(uri).fileAvailable);
    }

    @Test
    public void downloadOfACachedFileSaysAlreadyInCache() {
        String uri = server.url("/audio/tone.wav");
        start("DOWNLOAD", uri);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The second DOWNLOAD of the same uri must answer ALREADY_IN_CACHE with the same path
        // rather than fetch again.
        start("DOWNLOAD", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(bind()).isForegroundStopped()); // no download runs, so no progress notification stays
    }

    @Test
    public void downloadOfAPageOrAMissingFileIsAnErrorAndKeepsNoFile() {
        AudioCacheService service = bind();
        // Both the server's root page and a missing file must end in ERROR state for their uri.
        for (String uri : new String[] {server.url("/"), server.url("/audio/missing.wav")}) {
            start("DOWNLOAD", uri);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        }
        // After both failures the cache directory must hold no file, partial or otherwise.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() {
        // The test relies on /stream still downloading when cancelDownload is called.
        String uri = server.url("/stream");
        AudioCacheService service = bind();
        start("DOWNLOAD", uri);
        await("DOWNLOADING");
        service.cancelDownload(uri);
        // Cancelling finishes asynchronously, so the test polls until the item reaches CANCELLED.
        host.waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = server.url("/audio/tone.wav");
        start("DOWNLOAD", uri);
        File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        start("DELETE", uri);
        // DELETED carries the uri it removed in FROM_URI.
        assertEquals(uri, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(bind().isItemCached(uri));
    }

    @Test
    public void savedIndexLoadsAgain() {
        AudioCacheService service = bind();
        service.setCurrentFile("saved_cache.dat");
        // Consumes that ERROR so it cannot satisfy a later await.
        await("ERROR"); // nothing saved under that name yet
        service.setItemFlag(KEY, true);
        // The flag and the DOWNLOADED state set here are what isItemCached and getCacheItem must
        // report after the reload.
        service.setItemStatus(KEY, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE needs no uri; the index is saved under the current file name, returned in
        // FILENAME.
        start("SAVE_CACHE", null);
        assertEquals("saved_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        host.destroyAll(); // the process ends, and the next one starts with an empty index in memory
        // Registers an empty map under the same name, so the bound service starts without the
        // saved entry, as hasCacheItem confirms.
        AudioCacheService.registerCache("saved_cache.dat", new AudioCacheMap(1024, null));
        service = bind();
        service.setCurrentFile("saved_cache.dat");
        assertFalse(service.hasCacheItem(KEY));
        start("LOAD_CACHE", null);
        await("LOADED");
        assertTrue(service.isItemCached(KEY));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(KEY).state);
    }

    @Test
    public void loadAndMergeTakesInTheScreensFileAndDeletesIt() throws Exception {
        // Builds a second index in the screen's own file, holding KEY as cached.
        AudioCacheMap screens = new AudioCacheMap(1024, null);
        screens.setItemFlag(KEY, true);
        screens.setItemStatus(KEY, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio538459_cache.dat", screens);
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        // An entry already in memory, whose progress of 5 must survive the merge, so the merge
        // adds entries rather than replacing the map.
        service.setItemProgress("http://localhost/other.wav", 5);
        service.loadAndMerge("Audio538459_cache.dat");
        assertEquals("Audio538459_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The screen's file may be deleted after LOADED is sent, so the test polls for its
        // removal.
        host.waitFor(() -> !app.getFileStreamPath("Audio538459_cache.dat").exists());
        assertTrue(service.isItemCached(KEY));
        assertEquals(5, service.getCacheItem("http://localhost/other.wav").progress);
    }

    private void start(String action, String uri) {
        // Each action is an explicit intent to AudioCacheService, with the uri in FROM_URI; a null
        // uri still puts the extra.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Registers the binding with host before binding, so destroyAll can undo it.
        host.bind(intent);
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is read from the weak reference in ServiceBinder.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected; if no connection arrives, null is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private Intent await(String name) {
        Intent[] found = new Intent[1];
        host.waitFor(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                    // The return follows the removal at once, so iteration does not go on over the
                    // changed list. The first match in arrival order is taken.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
