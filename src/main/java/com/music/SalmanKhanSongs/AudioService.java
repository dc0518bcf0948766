/*
 * Plays a playlist through one MediaPlayer, rebuilt per track. Commands arrive as intents in
 * onStartCommand. play or skip leads to startTrack, which sets a data source (asset, cached
 * download or network URL) and prepares it asynchronously; onPrepared then starts playback, and
 * onCompletion advances according to the repeat and shuffle modes. Every state change goes through
 * setState, which keeps the foreground notification current and broadcasts STATE_CHANGED. A PLAY
 * carrying a playlist id instead waits until the cache service is bound and the matching playlist
 * has arrived through onPlaylistLoaded, and only then plays.
 */
package com.music.SalmanKhanSongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service: one MediaPlayer over the playlist a screen hands it. Screens bind to it,
 * command it with PLAY / PAUSE / STOP / PREVIOUS / NEXT intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared or a failure; Paused can also be entered
     * during Preparing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.music.SalmanKhanSongs.audio.action.";
    private static final String EXTRA = "com.music.SalmanKhanSongs.extra.";
    private static final String BROADCAST = "com.music.SalmanKhanSongs.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Index a pending automatic start (download-autoplay) begins at. */
    public int startIndex;
    /**
     * Set for a pending automatic start; cleared once startPending fires it, or when the playlist
     * load intent was cancelled.
     */
    private boolean autoPlay;
    /**
     * Only a playlist with this id can satisfy the pending start.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used only when there is no playlist; setRepeatMode writes both this and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Null between tracks and after release; a new instance is made for each track.
     */
    private MediaPlayer player;
    /**
     * Guards position, duration and seek, which return -1 or do nothing until onPrepared has run.
     */
    private boolean prepared;
    /**
     * Set when pause arrives during preparation, so onPrepared leaves the track paused instead of
     * starting it.
     */
    private boolean pauseWhenPrepared;
    /**
     * Null after stop or a failure, which makes hasTrack() false.
     */
    private AudioItem currentItem;
    /** The list the current item was started from. */
    private Playlist currentPlaylist;
    /**
     * True only when the source is the item's network URL, not an asset or a cached copy.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /** Tracks completed since the last explicit start; ends a shuffled pass with repeat off. */
    private int tracksPlayed;
    /**
     * Rebuilt for every track and attached to each notification setState posts.
     */
    private PendingIntent contentIntent;

    /** The cache service, bound at the first download-autoplay PLAY: where downloaded copies are found. */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's result, so a failed bind is not retried and is not unbound in onDestroy.
     */
    private boolean cacheBound;
    private boolean cacheConnected;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is unwrapped to the service object. Connecting retries the pending start,
            // which waits for this whenever the bind succeeded.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            startPending();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            cacheConnected = false;
        }
    };

    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the service's own callbacks run, so the check and the
        // start do not race with them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Ignored unless an automatic start is pending and the loaded playlist's id equals
                // the one requested.
                if (service != null && service.autoPlay && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                    service.startPending();
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded hook reach this instance.
        instance = this;
        // From Android O, notifications need their channel to exist; low importance keeps the
        // player notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback, removes the notification and drops the cache binding if one was made.
        releasePlayer();
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        // Cleared only when it still points here, so a newer instance is not cleared by an older
        // one's teardown.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PLAY with a PLAYLIST_ID is the download-autoplay request; without one it plays the given
        // index, and a missing index is -1, which play() replaces. Unknown actions are ignored.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null) {
                requestDownloadedTrack(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        // If the system kills the service, it is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins when there is one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays index of the service's playlist; the paused current track resumes instead of restarting. */
    private void play(int index) {
        // Nothing happens without a playlist.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An out-of-range index falls back to the current index, else 0; for example, -1 with
            // current index 3 plays index 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Asking for the loaded track of the same list resumes it (or cancels a pending pause)
        // rather than restarting it.
        if (currentItem != null && playlist.isSamePlaylist(currentPlaylist) && AudioItem.isSameTrack(currentItem, item)) {
            currentPlaylist = playlist;
            resume();
            return;
        }
        // An explicit start begins a new pass, so the shuffle end count restarts.
        tracksPlayed = 0;
        startTrack();
    }

    /**
     * The download-autoplay PLAY, sent by the cache service once the file is cached: the track starts when
     * the cache service is bound (to find the copy) and the service holds the list, which its manager
     * reloads when it is another one.
     */
    private void requestDownloadedTrack(String playlistId, int index, Intent intent) {
        // The index, the flag and the id are stored first, so whichever of binding or playlist
        // loading finishes last can still start the track.
        startIndex = index;
        autoPlay = true;
        pendingPlaylistId = playlistId;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // The title is shown early only when nothing is loaded, so a playing track's text is not
        // replaced.
        if (title != null && !hasTrack()) {
            nowPlayingText = title;
        }
        if (!cacheBound) {
            // The cache service is bound once, so startTrack can find the downloaded copy.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The list's load intent is sent only when the service has no playlist or a different one.
        // A cancelled intent abandons the automatic start, because the playlist could never
        // arrive.
        if (load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
        // Covers the case where binding and the playlist were both ready already.
        startPending();
    }

    private void startPending() {
        // If the bind failed, the start proceeds without the cache, and the track then streams.
        // The flag is cleared before playing so the start fires once.
        if (autoPlay && (cacheConnected || !cacheBound) && playlist != null && pendingPlaylistId.equals(playlist.id)) {
            autoPlay = false;
            play(startIndex);
        }
    }

    private void pause() {
        // A pause while Preparing only records the wish. Pauses in Paused or Stopped are ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            // A paused track that was never prepared goes back to Preparing, and onPrepared will
            // start it.
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                pauseWhenPrepared = false;
                setState(PlaybackState.Preparing);
            }
        } else if (state == PlaybackState.Preparing) {
            // A pause that was waiting for preparation is cancelled.
            pauseWhenPrepared = false;
        }
    }

    private void stop() {
        // The Stopped state removes the notification, and stopSelf ends the service.
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            // Moving forward or back always restarts playback on the new current item, even when
            // it is the same one.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        tracksPlayed = 0;
        startTrack();
    }

    /** Loads the playlist's current item into a new MediaPlayer: asset, cached copy or network URL. */
    private void startTrack() {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            // A missing current item ends playback and the service.
            stop();
            return;
        }
        currentItem = item;
        currentPlaylist = playlist;
        pauseWhenPrepared = false;
        streaming = false;
        nowPlayingText = item.title != null ? item.title : "";
        // The playlist id is used as the activity class name. The flags bring an existing instance
        // of that screen forward rather than stacking a new one.
        Intent intent = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent = PendingIntent.getActivity(this, RequestCodes.next(), intent, 0);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        String assetPath = null;
        // Looked up before loading: assets never use the cache.
        String cached = item.isAsset() ? null : cachedPath(item);
        try {
            if (item.isAsset()) {
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; an empty
                // folder uses the uri as is.
                assetPath = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try {
                    // The AssetFileDescriptor overload exists from API 24. Older versions pass the
                    // descriptor with offset and length, because the asset is a slice of the APK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // The player needs the descriptor only during setDataSource, so it is closed
                    // right away.
                    afd.close();
                }
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A set assetPath means the asset itself failed to open, so the message names that
            // path.
            fail(assetPath != null ? getString(R.string.error_asset_track_not_found, assetPath)
                    : getString(R.string.error_track_not_found));
            return;
        }
        // Broadcasts go out only once the source is set up. The Preparing state that follows posts
        // the notification.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
    }

    /** The downloaded copy of a cached, non-live http item whose file exists, or null. */
    private String cachedPath(AudioItem item) {
        // Live streams and assets are never taken from the cache, and the item must be flagged as
        // cached.
        if (cacheService != null && item.isDownloadable() && !item.trackType.isLiveStream()
                && cacheService.isItemCached(item.uri)) {
            String path = cacheService.getCachePath(item.uri);
            // The index can say cached while the file is gone; in that case the URL is streamed
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void fail(String message) {
        // Like stop, except the service keeps running and an ERROR broadcast carries the message.
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so position queries return -1 from now on.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track paused during preparation stays prepared but silent until resume starts it.
        if (!pauseWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Counts completions since the last play or skip; startTrack does not reset it.
        tracksPlayed++;
        if (playlist == null) {
            stop();
            return;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.OFF) {
            // With repeat off, a shuffled list stops after as many completions as it has tracks,
            // and a sequential one after its last index. With 5 tracks, sequential play stops
            // after index 4.
            boolean last = playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    ? tracksPlayed >= playlist.size()
                    : playlist.getCurrentIndex() >= playlist.size() - 1;
            if (last) {
                stop();
                return;
            }
        }
        // ONE_TRACK replays the same item, because the playlist is not advanced before startTrack.
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_track_not_found));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position the seek reached.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the foreground notification. Every other state posts it again, with
            // a pause icon when Paused and a play icon otherwise.
            stopForeground(true);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                            : android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false);
            startForeground(NOTIFICATION_ID, builder.build());
        }
        // Broadcast on every call, even when the state is unchanged. PLAYER_TYPE is always the
        // STREAM ordinal.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
