/*
 * Shows a list of audio tracks and controls playback through AudioService, which it binds to. The
 * service reports back through local broadcasts that the inner receivers turn into seek bar,
 * button and title updates. The playlist is either built at once from resource arrays, or loaded
 * or expanded by Audio538459_PlaylistManager. Those results arrive through PlaylistManagerReceiver
 * and are handed to the service with syncServicePlaylist. onStart binds the service and registers
 * three local receivers; onStop saves the playlist, unbinds and unregisters them, so audioService
 * is checked for null before most uses. Shuffle and repeat modes are kept in shared preferences
 * and copied onto both the activity's and the service's playlist, while context-menu actions set
 * sounds after permission round trips, share tracks, show a track info dialog or drive
 * AudioCacheService downloads.
 */
package com.music.SalmanKhanSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the item-click and
 * context-menu listener for the list adapter, so every user action on this screen is routed
 * through one instance and its fields.
 */
public class Audio538459 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    private static boolean autoStartEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentNavHelper =
        new AndromoActivity.ParentChecker();


    /**
     * Last primary color other than -1 received in onToolbarSwatchReady; it is used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Text shown by the track info dialog (id 2). showTrackInfo fills these fields,
     * onSaveInstanceState writes them and onCreate reads them back, so the dialog content survives
     * recreation. A null or empty field hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save only while
     * the dialog is showing, and reapplied in onPrepareDialog by a posted runnable.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching. Non-null means a fetch is
     * requested or running. It is parcelled on save, and onCreate treats its presence as an
     * interrupted fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that onDestroy and the progress dialog's cancel handler
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream for which no metadata was obtained. isNewHtml compares against
     * it, so the same stream is not queried again until a different one fails. showTrackInfo
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it. onCreate uses it to pass a maximum age of 0 instead of one day when loading.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation recorded at the end of onCreate; -1 before that.
     */
    private int lastRotation = -1;

    /**
     * The activity's playlist. onServiceConnected can replace it with the service's instance, and
     * PlaylistManagerReceiver with the manager's. It stays null until one of the creation paths
     * produces a list.
     */
    private Playlist playlist;
    /**
     * True when the resource track list must be expanded by the playlist manager rather than built
     * directly. It decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent.
     * onServiceConnected or refreshPlaylistAdapter consumes it once and then resets it to -1, so
     * it never fires twice.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both the playlist and the service exist; it is cleared
     * whenever it is acted on.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set. onCreate fills it from the app default, and the share paths pass it
     * when building the default title.
     */
    int accentColor = -1;

    /**
     * The refresh action whose action view is expanded while the playlist expands. It is null
     * before the menu exists, or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshProgress call made before the menu existed, so onCreateOptionsMenu can
     * start the progress once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. It defers
     * showTrackInfo's UI work and dialog removal until the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and again after onDestroy; onStop unbinds but keeps the reference.
     */
    private AudioService audioService;
    /**
     * Used by onStart and playTrack to bind AudioService. On connect it refreshes the UI,
     * reconciles the activity's playlist with the service's, then runs any auto-play request; that
     * request has to wait until here because playTrack needs the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so this first pass compares
            // against whatever playlist the service held at connect time.
            updatePlayerUi();

            // If we are playing this playlist and our state was paused, stop the
            // title blinking. Otherwise, start it in the ServiceReceiver.
            if (audioService != null)
            {
                // Paused is the one state where blinking must stop; the other states start or keep
                // it through the STATE_CHANGED handling in AudioServiceReceiver.
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }
            }

            // update the playlist to ensure it is the same one we are using
            if (playlist != null && audioService != null)
            {
                // If the service holds an empty or null list it adopts the activity's list. If it
                // holds a different non-empty list, that list is left alone and only the auto-play
                // step below runs.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // if the service does not yet have a playlist, set the activity's playlist on the
                    // service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both describe the same playlist, the activity switches to the service's
                    // instance so both share one current index and playback state. The adapter is
                    // pointed at the same object.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // the playlists match, so use the playlist the service has
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter ad = (AudioListAdapter)recyclerView.getAdapter();
                        if (ad != null)
                        {
                            ad.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index takes priority over the generic pending request. Both
                // flags are cleared, so a later reconnect does not replay the request.
                if (autoPlayTrack >= 0)
                {
                    // if we have an auto-play index, use it to play the selected track automatically
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // if we have an auto-play request pending, this will issue playTrack for the
                    // first track in the list
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are updated last, after the playlist may have been replaced. They
            // reflect the saved preference first, then the adopted playlist's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // The service is gone, but audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. bindRequested stays true, so onStart will not bind again;
            // onStop unbinds and resets both flags.
            serviceBound = false;
        }
    };


    /**
     * Cache service taken through cacheConnection; null while it is not connected. Download,
     * delete and progress paths then start AudioCacheService with an intent or skip the step.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl trackLoader;
    /**
     * Background pass over the cache records; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * On connect it stores the service, sets audio_cache.dat as the current cache file, then calls
     * loadAndMerge with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio538459_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            // trackLoader is cleared along with the flag, so nothing keeps using the loader once
            // the cache service is gone.
            cacheBound = false;
            trackLoader = null;
        }
    };


    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Resolves the repeat mode in priority order: saved preference, then the activity's playlist,
     * then the service, then OFF. loadSavedRepeatMode falls back to OFF when nothing is stored, so
     * the later fallbacks run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same resolution as getRepeatMode for shuffle: preference, playlist, service, then
     * SEQUENTIAL. The preference read already falls back to SEQUENTIAL, so the other sources
     * matter only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preferences file that any code can open with the same name. The per-activity
     * getPreferences file holds only the list position and playback snapshot, while this one holds
     * the two modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. Enum valueOf throws IllegalArgumentException if the stored string
     * is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Shuffle mode is stored under PLAYLIST_MODE, the key setShuffleMode writes. A missing key
     * yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible index saved by saveListPosition, or 0 when none was
     * saved. refreshPlaylistAdapter calls it every time the adapter gets a playlist.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
     * stores the playlist's playback state and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION)
            {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The override does not call super, so the base implementation does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Compares lists only: true when the service's playlist is the same playlist as this
     * activity's by isSamePlaylist, whether or not audio is playing. It is false when either side
     * is missing, so a true result also means audioService is non-null.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean match = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                match = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return match;
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored while the
     * service holds a different playlist, so this screen only reflects playback of its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            // Enum valueOf throws if the STATE extra is missing or is not a PlaybackState name.
            // After the state is handled, the whole list is redrawn, whatever the state was.
            if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
                intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    // Preparing shows the pause button and resets the position to 0:00 before any
                    // POSITION_CHANGED arrives for the new track.
                    case Preparing: {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused stops the blinking and shows the play button, but keeps the seek bar
                    // and time so the user sees where playback stopped.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                        break;
                    }
                    // onStop nulls seekBar, so it is looked up again here. The title is cleared to
                    // empty unless it shows no_track or statusText is null.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Broadcasts are received only between onStart and onStop, after onCreate has set
                // recyclerView, so it is used here without a check.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar has not been looked up;
                // updatePlayerUi sets it and onStop nulls it.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npTxt = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty title, unless the title currently shows no_track or
                // statusText is null, matching the Stopped branch above.
                if (npTxt == null || npTxt.length() == 0)
                {
                    npTxt = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            npTxt = "";
                        }
                    }
                }
                setTrackTitle(npTxt);
            }
            else if ("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.music.SalmanKhanSongs.broadcast.ERROR".equals(action))
            {
                // handle errors here
                String msg = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it was.
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with this screen's modes and hand it to the service. LOADED also saves the list and
     * refreshes the player UI, while EXPANDED ends the refresh progress. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceHasSame is computed against the old playlist, before it is replaced
                // below. A service with no playlist counts as matching, so it is given the new
                // list.
                boolean serviceHasSame = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        // playlist is null on service, so it must match
                        serviceHasSame = true;
                    }
                    else
                    {
                        serviceHasSame = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // The modes are read before playlist is replaced. Because preferences are read
                // first, the saved choices override any modes stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, the same one that
                // savePlaylist and expandPlaylist write before starting it.
                Playlist pendingPlaylist = Audio538459_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already set the list on the service. The
                    // serviceHasSame branch below sets it again whether or not it did.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist so that the current index and other state are kept
                    savePlaylist();

                    // serviceHasSame can only be true when audioService was non-null above, so the
                    // service is used here without a further check.
                    if (serviceHasSame)
                    {
                        // playlist is the same as the one served up by AudioService, so update
                        // the one in AudioService so its currentIndex is consistent with the
                        // one we have
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null)
                    {
                        // if we're playing this playlist and our state was paused, stop the
                        // title blinking; otherwise it's handled by the AudioServiceReceiver
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (titleBlinker != null)
                                {
                                    titleBlinker.stop();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the playlist could not be loaded, so expand it again
                expandPlaylist();
            }
            else
            if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean serviceHasSame = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        // playlist is null on service, so it must match
                        serviceHasSame = true;
                    }
                    else
                    {
                        serviceHasSame = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio538459_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasSame)
                    {
                        // playlist is the same as the one served up by AudioService; update
                        // the one in AudioService so its currentIndex is consistent with the
                        // one we have
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager had no playlist to hand over, so
                // the spinner cannot stay on after a failed expansion.
                hideRefreshProgress();
            }
            else
            if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen, by ending the refresh progress. Enum
                // valueOf throws if the status string is not a PlaylistStatus name.
                String statusStr = intent.getStringExtra(
                    "com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's list is
     * identical to the playlist field (callers set that field to newPlaylist first), only the
     * playback state is copied. A same-but-not-identical list has its current index carried over.
     * A different playlist on the service makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // play list is same as service's but we need to preserve the
                    // current index to make sure we can keep playing
                    int idx = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 2, but the service is now playing the
                    // track found at index 5 of newPlaylist. isSameTrack fails, indexOf returns 5,
                    // and newPlaylist's current index becomes 5. If neither indexOf nor indexOfUri
                    // finds it, idx stays -1.
                    if (idx == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(idx),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1)
                            {
                                // check by uri only
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            idx = -1;
                        }
                    }

                    // The index is applied only when isValidIndex accepts it; otherwise
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(idx))
                    {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // preserve the player's playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all. startIndex is reset to 0 after
            // every hand-over, as in the other places that set the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk. CacheSyncTask calls it from its background pass.
     */
    private boolean isCachedFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent,
     * so setCurrentPlaylist has to run before startService. The file name must match the one used
     * by startPlaylistLoad and expandPlaylist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.SAVE", null,
            this, Audio538459_PlaylistManager.class);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538459_playlist.json");

        Audio538459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps one Toast instance and replaces its text on each call, creating it on first use. Null
     * or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * updatePlayerUi looks it up and onStop nulls it, so receivers and the progress runnable must
     * allow for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Looks the view up once and caches it; the text is dropped if the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Cached total-time view, looked up on first use by setTotalTimeText.
     */
    private TextView totalTimeView;

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private TextView titleView;

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * still see the latest text. playTrack and onStop null titleView to force a fresh lookup.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Sound request kept across the permission round trips. The type is 1, 2 or 3 (ringtone,
     * notification, alarm, the same numbers as the context-menu groups), and the index is the list
     * row. Both are -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Records the request first. With storage write permission already granted, it runs
     * setAsRingtone at once and clears the pending values. Without it, it asks for the permission,
     * after an explanation dialog when the platform says one is due, and leaves the values for
     * onRequestPermissionsResult. Example: type 2 for row 4 with permission granted calls
     * setAsRingtone(4, TYPE_NOTIFICATION).
     */
    private void setAsSoundWithPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain that we need permission to save the track as a ringtone
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // chose not to set the ringtone
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type doubles as the request code, which is how
                                // onRequestPermissionsResult maps the answer back to a sound type.
                                ActivityCompat.requestPermissions(Audio538459.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            }
                            default: {
                                // cancelled
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation is needed, so the system dialog is shown directly, again with the
                // sound type as request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Any type other than 1, 2 or 3 does nothing, but the pending values are still cleared
            // below.
            switch (type)
            {
                case 1:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {

                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Checks in order before handing the work to SetRingtoneService: storage is mounted, a
     * playlist exists, the index names an item, the item is not a live stream, and a ringtone
     * needs a phone radio. Each failed check shows a long toast instead. The type must be one of
     * the three RingtoneManager constants, because getSoundTypeName throws for any other.
     */
    private void setAsRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem fileItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    fileItem = playlist.getItem(index);
                }

                Intent intent = null;
                if (fileItem != null)
                {
                    if (fileItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone type is refused there.
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder it lives in and the sound
                    // type.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", fileItem);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, which would surface from the toasts in setAsRingtone.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * A missing telephony service counts as having a phone, so the ringtone option is withheld
     * only when the device reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only null and length 0 count as blank; whitespace-only text does not.
     */
    static boolean isBlankOrNull(String text)
    {
        return text == null || text.length() == 0;
    }

    /**
     * Marks the index current, then continues only when the adapter returns an item for it and the
     * service is connected. The service then gets this playlist and a play intent carrying the
     * index. With no service nothing starts, though the playlist's current index has already
     * moved.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(itemIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The play intent also serves as the bind intent below, targeting whatever class
                // the connected service instance has.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // the service may be started but not yet bound; if so, we'll
                // bind it to update status
                titleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    // bindRequested is set before binding so that onStart does not issue a second
                    // bind. onStop later unbinds it.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The local named paused is true exactly when the pause button should show: the caller reports
     * playing and this playlist is the service's. In every other case the play button shows and
     * the pause button is hidden, so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean paused = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (paused)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (paused)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1990" and uri "song.mp3" give "Song (A, 1990) song.mp3".
     * Parentheses appear only when at least one of artist, album or year is non-empty. With no
     * title only the uri is used, and with neither the text is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String trackInfo = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean haveArtist = !isBlankOrNull(itemArtist);
                boolean haveAlbum = !isBlankOrNull(itemAlbum);
                boolean haveYear = !isBlankOrNull(itemYear);
                if (haveArtist || haveAlbum || haveYear)
                {
                    itemTitle += " (";
                    if (haveArtist)
                    {
                        itemTitle += itemArtist;
                        if (haveAlbum)
                        {
                            itemTitle += (", " + itemAlbum);
                        }

                        if (haveYear)
                        {
                            itemTitle += (", " + itemYear);
                        }
                    }
                    else
                    if (haveAlbum)
                    {
                        itemTitle += itemAlbum;
                        if (haveYear)
                        {
                            itemTitle += (", " + itemYear);
                        }
                    }
                    else
                    if (haveYear)
                    {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                // With a title, the uri is appended only when hasUrl() is true. Without a title,
                // the raw uri is used whenever it is non-empty.
                boolean haveUri = item.hasUrl();
                if (haveUri)
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }
                trackInfo = itemTitle;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }

        // The empty result lets callers fall back to the app's default title.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position plays that row through playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row index;
     * onContextItemSelected recovers both from there. The groups are 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid position gets no entries, and the
     * ringtone entry also needs hasCellularPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // With no item at the position, the menu keeps the generic title and gets no track
                // info entry, but the sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasCellularPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio538459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Tint for the transport controls and for the active state of the indicators. It keeps this
     * initial value until applyThemeColors replaces it.
     */
    private int primaryColor = 0xDfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from the primary color and the
     * toolbar theme.
     */
    private int secondaryColor = 0xDfffffff;

    /**
     * An overrideColor of -1 takes the primary color from the toolbar theme swatch, keeping the
     * current value when no theme attribute resolves; any other value is used directly. The
     * secondary color starts equal to the primary and is derived from the swatch when there is
     * one. Indicator updates made before this call use the initial colors.
     */
    private void applyThemeColors(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, themeId));
            }
        }
        else
        {
            primaryColor = overrideColor;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, themeId),
                primaryColor);
        }

        ImageView imageView;
        TextView detailsView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        detailsView = (TextView)findViewById(R.id.track_title);
        if (detailsView != null)
        {
            detailsView.setTextColor(primaryColor);
        }

        detailsView = (TextView)findViewById(R.id.time_current);
        if (detailsView != null)
        {
            detailsView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        detailsView = (TextView)findViewById(R.id.time_total);
        if (detailsView != null)
        {
            detailsView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop send the matching service actions. Prev and next go to the service
     * only when it holds this playlist; otherwise they just move this list's selection and redraw
     * it.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    // Play does nothing while the service is not connected; the playlist is not
                    // started locally.
                    if (audioService != null)
                    {
                        Intent intent = null;
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    // isCurrentPlaylistPlaying returns true only with a non-null audioService, so
                    // it is safe to use here.
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Without service control, previous only moves the selection. Nothing
                        // plays until the user presses play, which starts the new current index.
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so a click while shuffled
                    // switches back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    switch (getRepeatMode())
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // onCreate uses views from audio_main: the music_controls stub, the buttons and the
        // recycler view, which it dereferences directly.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the style name material.
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is still pending, the storage permission step runs
     * next; otherwise the pending request is dropped. Every result, including 50, then goes on to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setAsSoundWithPermission. A grant runs
     * setAsRingtone for the saved index and type; a denial does nothing. The pending values are
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Wires the controls, list and colors and restores dialog and refresh state after recreation.
     * It then obtains a playlist: an expandable list is loaded by the manager unless a load or
     * expansion is already running, and any other list is built from resource arrays at once. The
     * service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538459_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each transport and indicator button found in the layout is sent to onClick; missing
        // buttons are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib;

        ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must provide it.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringInfo = false;

        if (accentColor == -1)
        {
            accentColor = AppDefaults.getDefaultColor(this);
        }

        // check the saved state to see if we were displaying the Track Info dialog and
        // other states in case we changed orientation or were killed
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was cut off by the recreation.
            // restoringInfo then makes the load below pass a maximum age of 0.
            if (pendingTrackInfoItem != null)
            {
                restoringInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The last title text is shown again right away, before the service connects and
            // possibly replaces it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh flags come back too, so onCreateOptionsMenu can resume a spinner that
            // was running before recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. Any requested index is held until both the playlist
            // and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding for this screen, no new load is started
        // and only the refresh flags are set up in the else branch.
        if (!Audio538459_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the parallel track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio538459_track_types, R.array.Audio538459_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is sent as the maximum age. 0 is
                // sent instead while the info dialog is showing or being restored.
                startPlaylistLoad(((!showingTrackInfo && !restoringInfo) ? (24 * 60 * 60 * 1000) : 0));
            }
            else
            {
                // simply create the playlist with the file list and the
                // repeat and shuffle modes
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                // The name and id set here match expandPlaylist's builder, so both paths give
                // playlists the same identity fields.
                builder.name = "Audio538459/playlist_1";
                builder = builder.fromResources(this, R.array.Audio538459_track_files,
                    R.array.Audio538459_track_titles, R.array.Audio538459_track_descriptions,
                    R.array.Audio538459_track_types);
                builder.autoMode = Playlist.AutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                // audioService is still null in a new instance, because onStart has not bound yet.
                // Any auto-play request therefore waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the saved value from
            // the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio538459_track_types, R.array.Audio538459_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshMenuItem is still null in onCreate, so this only sets progressStartPending,
            // which onCreateOptionsMenu acts on.
            if (Audio538459_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // The theme colors are applied first; onToolbarSwatchReady may apply them again later with
        // the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // A delayed ad load goes into the same content ad layout that onCreate used.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running metadata task and forgets the pending item. The service reference is
     * dropped here, while unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable lists act here. An EXPANDED status from the manager triggers another
     * expansion, and a SAVED status reloads the file with the one-day maximum age. Any other
     * status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio538459_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll offset is written only while the info dialog is showing with its view inflated,
     * so after other recreations onCreate reads it back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The last failed stream uri is kept so that a recreated screen still skips it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position on every pause, so a later restoreListPosition returns to the same
     * row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it true.
        retainingConfig = false;
    }

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and time text, then reposts itself through the seek bar. The chain stops as soon as the
     * service is not playing, the seek bar is gone or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int curPos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, and the time shows 0:00.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormat.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // repost to update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fills managed dialogs each time showDialog displays them. Dialog 2, track info, shows each
     * of the artist, album, year, stream and description sections with its heading and line only
     * when its text is non-empty; the title falls back to track_has_no_title. Dialog 3, the
     * progress dialog, starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        View divider;
                        TextView infoText;

                        infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (infoText != null)
                        {
                            infoText.setText((trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        }

                        View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.VISIBLE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.GONE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }

                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.VISIBLE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.GONE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }

                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.VISIBLE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.GONE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }

                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.GONE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        TextView trackDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }

                            if (trackDescriptionText != null)
                            {
                                trackDescriptionText.setText(trackInfoDescription);
                                trackDescriptionText.setVisibility(View.VISIBLE);

                                // restore the scroll position
                                final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posting runs the scroll after the pending layout pass, once
                                    // the new text has its height. The scroll is restored only
                                    // when a description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.GONE);
                            }

                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }

                            if (trackDescriptionText != null)
                            {
                                trackDescriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // A live stream is queried for stream metadata unless its uri is the last one that
            // returned none; in that case the info dialog opens at once with empty metadata. Other
            // items read tags from an asset or a file uri. Each path ends in showTrackInfo, which
            // also removes this progress dialog.
            case 3:
            {
                final AudioItem infoItem = pendingTrackInfoItem;
                if (infoItem != null)
                {
                    if (infoItem.trackType.isLiveStream())
                    {
                        if (isNewHtml(infoItem.uri))
                        {
                            pendingTrackInfoItem = infoItem;
                            MetadataTask task = new MetadataTask(new MetadataTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(StreamMetadata metadata)
                                {
                                    showTrackInfo(infoItem, metadata);
                                }
                            });
                            trackInfoTask = task;

                            task.execute(new String[]{infoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {   // non-live
                        pendingTrackInfoItem = infoItem;
                        MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener() {
                            @Override
                            public final void onResolved(StreamMetadata metadata)
                            {
                                showTrackInfo(infoItem, metadata);
                            }
                        };

                        // Assets are opened through a file descriptor from the asset manager; any
                        // other non-live item is passed to FileMetadataTask by uri.
                        if (infoItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetName = infoItem.uri;

                                // assets reside inside the source folder, so prepend it here
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !("".equals(folder)))
                                {
                                    // Example: folder audio and uri a.mp3 open audio/a.mp3 from
                                    // the assets. A null or empty folder uses a.mp3 as is.
                                    assetName = folder + "/" + assetName;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // A failed asset open still opens the info dialog without
                                // metadata. The call is posted, so it runs after onPrepareDialog
                                // returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {   // show TrackInfo dialog without metadata
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(infoItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{infoItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed by a runnable that runs after this call returns.
                    if (handler != null)
                    {   // empty dialog
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on both playlists and shuffles each only once: the service's list is
     * reshuffled only when it does not have the same tracks as this one. Then it updates the
     * indicator, saves the mode under PLAYLIST_MODE, which getShuffleMode reads first, and shows
     * the toast if the text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // if they share the same items, the shuffle has already been generated
                // above, so don't repeat it here
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the UI
        updateShuffleIndicator(mode);

        // save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * The service is told through setRepeatMode, while the activity's playlist field is set
     * directly. The saved REPEAT_MODE then takes priority in getRepeatMode, so the choice persists
     * across screens and restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor and leaves the image as it is.
     * SEQUENTIAL and any other value reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in tint, secondary versus primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The last setColorFilter call decides the tint, so primaryColor in SRC_IN
                    // mode is what remains.
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Gives the manager a playlist built without the fromResources step, with the same name, id
     * and modes as onCreate's builder. It also passes the resource array ids to fill it from, and
     * asks the manager to save to the shared JSON file afterwards. The shell goes through the
     * static slot before startService. The progress started here is hidden on PLAYLIST_EXPANDED,
     * on an ERROR_EXPANDING status, or in onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio538459_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.name = "Audio538459/playlist_1";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio538459_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio538459_track_files);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio538459_track_titles);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio538459_track_descriptions);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio538459_track_types);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538459_playlist.json");
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.LOAD", null,
            this, Audio538459_PlaylistManager.class);

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538459_playlist.json");
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Only the cases that set handled stop here. The shuffle items never set it, and the repeat
     * items set it only with a playlist, so those otherwise also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This option only reports that there is no current track; it never scrolls the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The position is saved first, so that restoreListPosition after PLAYLIST_EXPANDED
                // returns to the same row.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Share text prefers the service's now-playing text, skipped when it is no_track, plus
            // its item's url when the service has a track. Otherwise it uses the selected playlist
            // item through describeTrack. Failing both, it uses listening_to with the app's
            // default title. Example: now-playing text Song and url u give the listening_to text
            // for Song, a space, then u.
            case R.id.share:
            {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // report the service's current item
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0)
                    {
                        if (!s.equals(getString(R.string.no_track)))
                        {
                            trackInfo = getString(R.string.listening_to, s);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl())
                    {
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += item.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // report the selected item
                    AudioItem item = playlist.getCurrentItem();
                    trackInfo = describeTrack(item);
                }

                // no track title, so use the app title
                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to,
                        AppDefaults.getDefaultTitle(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Unlike the repeat items, the shuffle items leave handled false, so the base class
            // also sees them after the mode is set.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each time the menu is shown, it checks the submenu entries that match the current modes. The
     * mode getters read preferences first, so the checks follow the saved choices.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // shuffle mode
        MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
        if (shuffleTop != null)
        {
            SubMenu shuffleMenu = shuffleTop.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
        if (repeatTop != null)
        {
            SubMenu repeatMenu = repeatTop.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the starting value, so any mode the switch does not list checks the off
                // entry.
                int idCheck = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                    {
                        idCheck = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        idCheck = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        idCheck = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkItem = repeatMenu.findItem(idCheck);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog without a button goes to
     * cancelListener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the request, then on confirmation opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // explain that we need permission to save the track as a ringtone
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // chose not to set the ringtone
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                        Audio538459.this.startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        // cancelled
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // cancelled
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M) on, writing system settings needs the per-app toggle that
        // Settings.System.canWrite reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // manifest permission covers it on older OS versions
        return true;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new. Example:
     * after stream u returned no metadata, u is not queried again until another stream fails and
     * replaces it.
     */
    private boolean isNewHtml(String uriPath)
    {
        String lastHtml = lastBadHtml;
        return (uriPath != null &&
            (lastHtml == null || !uriPath.equals(lastHtml)));
    }

    /**
     * Builds a managed dialog the first time its id is shown; onPrepareDialog fills it each time.
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK button and cancel both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops a running metadata task.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                d = new ProgressDialog(this);
                ((ProgressDialog)d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)d).setIndeterminate(true);
                ((ProgressDialog)d).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds it fresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    /**
     * The item id is the row index and the group id is the action, as onCreateItemContextMenu sets
     * them. An id of -1 or an unknown group goes to the base class. Each handled group returns
     * true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int idx = item.getItemId();
        if (idx == -1)
        {
            return super.onContextItemSelected(item);
        }
        else
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 first need the write-settings permission and then storage
                // permission through setAsSoundWithPermission. The pending type and index carry
                // the request through both round trips.
                case 1:
                {
                    if (showRingtoneOption)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(1, idx);
                        }
                        else
                        {
                            setAsSoundWithPermission(1, idx);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (showNotificationOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, idx);
                        } else {
                            setAsSoundWithPermission(2, idx);
                        }
                    }
                    break;
                }

                case 3: {
                    if (showAlarmOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, idx);
                        } else {
                            setAsSoundWithPermission(3, idx);
                        }
                    }
                    break;
                }

                // Share uses describeTrack for the row and falls back to the app's default title
                // when that is empty.
                case 4:
                {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(idx);
                            if (item2 != null) {
                                String msg = describeTrack(item2);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                        AppDefaults.getDefaultTitle(
                                            this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows progress dialog 3. onPrepareDialog starts the fetch,
                // and showTrackInfo later replaces the dialog with the info dialog.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null)
                        {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Live streams and items that are not downloadable are ignored. The play intent
                // carries the index, playlist id, manager prefix, optional title and a
                // PendingIntent that loads the playlist file. It is wrapped in a PendingIntent for
                // AudioService, which goes either to the connected cache service or to a newly
                // started DOWNLOAD action.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream())
                        {
                            // set up to download the file to cache; playback starts
                            // when the file is cached
                            int requestCode = RequestCodes.next();
                            Playlist downloadPlaylist = playlist;
                            String title = item2.title;

                            Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY", null,
                                this, AudioService.class);

                            intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", idx);
                            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                            if (downloadPlaylist != null)
                            {
                                intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio538459_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);
                            }
                            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                    Audio538459_PlaylistManager.newLoadIntent(
                                        this, "Audio538459_playlist.json"),
                                        0));

                            PendingIntent downloadReceiveIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                            // If the PendingIntent cannot be created, only a toast is shown and no
                            // download starts.
                            if (downloadReceiveIntent != null)
                            {
                                // if there's an active AudioCacheService, ask it to download;
                                // otherwise, start it
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(item2.uri, false, true,
                                        downloadReceiveIntent);
                                }
                                else
                                {
                                    intent = new Intent(
                                        "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT",
                                        downloadReceiveIntent);

                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads to the cache without auto-play: through the connected service if there
                // is one, otherwise by starting AudioCacheService with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream())
                        {
                            // if there is a valid AudioCacheService, call it to download
                            // the file; if not, start the service with the download
                            // action
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling works only with a connected cache service; otherwise nothing happens.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem item2 = playlist.getItem(idx);
                            if (item2 != null)
                            {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }

                    break;
                }

                // Both groups play the row through playTrack, the same path as a tap on the row.
                case 14:
                case 15:
                {
                    playTrack(idx);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // only act when this playlist is the service's and the item is loaded
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(idx))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    // only act when this playlist is the service's and the item is loaded
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(idx))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // With no connected cache service, a row that is not the service's current track
                // is left alone. The list is redrawn only when some progress was actually reset.
                case 18:
                {
                    // reset the progress of the item; if it is the service's current track,
                    // seek the player to the start as well
                    if (audioService != null && playlist != null)
                    {
                        boolean updateProgress = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(idx))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(idx), 0);
                            }
                            updateProgress = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(idx), 0);
                            updateProgress = true;
                        }

                        if (updateProgress)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                            {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file, directly through the connected cache service or
                // by starting the service with the DELETE action.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null)
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.music.SalmanKhanSongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
    }

    /**
     * Binds AudioService unless it is already bound or a bind was requested; BIND_AUTO_CREATE
     * creates the service if needed, and onServiceConnected finishes the setup. Each of the three
     * local receivers is registered once, with a null field meaning not registered. The UI is then
     * refreshed from whatever service reference is held.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the player selection from user preferences
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this,
                AudioService.class);

            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Clears the task fields at once, then on the main thread removes the progress dialog, fills
     * the info fields and shows dialog 2. Metadata other than the shared empty instance puts the
     * stream name under the title, two line breaks apart, and builds a status block with online
     * state, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run() {
                    removeDialog(3);
                    // The empty metadata is recognised by reference, so only the shared
                    // StreamMetadata.empty() instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        // got stream metadata
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getName().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                            lineSep + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                            lineSep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                            lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {   // could not get stream metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item; the scroll offset is reset, so
                    // a new dialog opens at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that produced no metadata is recorded in lastBadHtml, so
                    // isNewHtml skips it next time.
                    if ((metadata == null || metadata == StreamMetadata.empty()) &&
                        item.trackType.isLiveStream() && isNewHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and clears both bind flags, and unregisters the
     * receivers. It also drops the cached title and seek bar views and stops the refresh progress.
     * audioService is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the playlist if it is expandable and not already being saved
        if (playlistExpandable && !Audio538459_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes the next lookups find fresh views, and makes receivers skip seek bar
        // updates until updatePlayerUi runs again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet,
     * progressStartPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean startPending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }

        progressStartPending = startPending;
    }

    /**
     * Collapses the refresh action view if there is one, and drops any request still waiting for
     * the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Switches for the context-menu entries and the share action. They start true and no code in
     * this class changes them.
     */
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * true from a bindService call until onStop. onStart binds only when both are false, while
     * playTrack binds whenever serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Toast toast = null;

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then restores
     * the saved scroll position. Any auto-play request is consumed once both the playlist and the
     * service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio538459));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // The requested track plays when the service is stopped, or when it is paused on a
            // different list. While it is playing, preparing, or paused on our list, the request is
            // dropped. Either way it is cleared. Example: AutoPlayTrack 3 while the service is
            // paused on another list calls playTrack(3).
            if (autoPlayTrack >= 0)
            {
                // play the selected track index, instead of the current track, since we have
                // an intent telling us the one to play
                boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (differentList)
                    {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                // check for pending auto-play, and if we have it, start playing
                if (autoPlayPending)
                {
                    // Same rule as for an explicit index, but the track started is always 0.
                    boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped())
                    {
                        playTrack(0);
                    }
                    else if (audioService.isPaused())
                    {
                        if (differentList)
                        {
                            playTrack(0);
                        }
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service is absent or holds another list,
     * the controls reset: disabled seek bar, 0:00 times, play button, no_track title and blinking.
     * Otherwise the seek bar spans the track duration and the positions come from the service,
     * with -1 shown as 0:00. Polling starts while playing, and drags seek the service.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // set the title from the service when there is no current status text
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPos = audioService.getPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormat.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalPos = audioService.getDuration();
                    if (totalPos != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalPos));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // repost to update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag seeks the service only while it
                // still holds this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        if (fromTouch && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {}

                    public final void onStopTrackingTouch(SeekBar seekbar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Starts the blinker only when the current-time view has already been looked up, and makes
     * that view visible first.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean titleVisible = false;
    /**
     * Each time BlinkController runs the runnable, the current-time view flips between visible and
     * invisible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Pins share to the toolbar with its icon, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and finding it replays a progress request made before the menu
     * existed. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A primary color of -1 leaves the controls bar as it is; any other value colors it.
     * applyThemeColors then uses the body text color, and a -1 body color makes it fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout llc = (LinearLayout)findViewById(R.id.music_controls);
            if (llc != null)
            {
                llc.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    // updates the cache status of every playlist item from the cache service and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground dereferences this field without a check and reads the activity's playlist
         * and services through it from the background thread, so it must be set before execute.
         */
        Audio538459 activity;

        /**
         * Reconciles cache records with the disk and the player. A record marked available whose
         * file is missing, or whose storage is unavailable, loses its flag. A DOWNLOADED record
         * without the flag gets it back if the file exists, and is reset to NONE otherwise. The
         * result tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkUtil.isStorageAvailable();
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // isServicePlaylist alone already stops the status updates further down.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.fileAvailable)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads allowed, a QUEUED record is asked to download,
                                // unless it is a live stream or not downloadable.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(playlistItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!isServicePlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. In any other state continue leaves its
                            // record as it is.
                            if (isServicePlaylist && isCurrentItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only file availability is reconciled. The continue
                    // statements skip rows that need no change, so changed is set only for rows
                    // actually updated.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.fileAvailable)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the background pass changed something and the task was not
         * cancelled. onCancelled does nothing, so a cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
