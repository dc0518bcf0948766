/*
 * Drives a screen that lists one audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, sending it action intents for play, pause, stop, previous and next and
 * updating the controls from its local broadcasts. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded, expanded and saved by a playlist manager
 * service whose replies arrive as broadcasts in PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop unbinds and unregisters them, so
 * service-driven UI updates arrive only while the screen is started. Most controls act through the
 * service only when it holds the same playlist as this screen (isPlayingCurrentPlaylist);
 * otherwise they change only the local copy. Context-menu items also reach a cache service for
 * downloads and a ringtone service that exports a track once the write-settings and storage
 * permissions are granted.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the list adapter, which refreshPlaylistView builds with this activity in three argument
 * positions.
 */
public class Audio538566 extends AndromoActivity
                   implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
                              AudioListAdapter.ItemContextMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent screen can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no theme has been chosen yet; onCreate replaces it with
     * AppDefaults.getDefaultColor, and the value is later passed to AppDefaults.getDefaultTitle
     * for the fallback share text.
     */
    int themeId = -1;
    /**
     * Set by audioConnection when the bind completes, and cleared by onServiceDisconnected and
     * onStop; together with bindInProgress it stops onStart from binding twice.
     */
    private boolean audioServiceBound = false;
    /**
     * Comes from the ServiceBinder's serviceReference when the bind completes, so it stays null
     * until then and is cleared again in onDestroy; nearly every control path checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Set before each bindService call; onServiceConnected does not clear it, so it stays true
     * until onStop unbinds and resets both flags.
     */
    private boolean bindInProgress = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; while it is null, download and delete requests fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A cache reconciliation task; onStop cancels it and drops the reference so its loop stops at
     * the next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with R.string.no_track to decide whether a stopped track's
     * title should be cleared.
     */
    private String statusText;
    /**
     * Scroll offset of the track-info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Together with the following track-info strings, filled by showTrackInfo and read by
     * onPrepareDialog for dialog 2; all of them are saved and restored so the dialog can be
     * rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata for this item is being fetched for the progress dialog 3; a non-null
     * restored value makes onCreate ask for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, which is cancelled when the progress dialog is cancelled and in
     * onDestroy; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewLastBad compares a live stream's URI with this value, and when they match the stream
     * metadata fetch is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the tracks must go through the playlist
     * manager; it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing once both the service and the playlist are ready; both
     * onServiceConnected and refreshPlaylistView clear it after use so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the options menu, or null when the menu has not been built or
     * the refresh action was removed; showRefreshSpinner and hideRefreshSpinner expand and
     * collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner as soon as refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; it is true only for expandable playlists and is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog 2 is on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be the very same object the service holds after
     * onServiceConnected or syncServicePlaylist hands it over.
     */
    private Playlist playlist;
    private AudioCacheControl cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Remembers a pending export across the permission flow: this field holds the export kind (1
     * ringtone, 2 notification, 3 alarm) and permissionRequestType the playlist index; -1 in
     * either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls; applyThemeColors replaces it, but keeps it when the toolbar
     * theme attribute resolves to 0 and no title colour is given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean titleVisible = false; // used for blinking "current time" while paused
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries, and the
     * share action bar item; all start enabled and nothing shown here turns them off.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; the first of
     * onServiceConnected and refreshPlaylistView that has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Called when the bind that onStart or playTrack requested completes or drops.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service, so audioService can still be null here,
            // which is why every step below checks it again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Refreshes the seek bar, times and buttons first, so the controls match the service
            // before any playlist hand-over below.
            updatePlayerControls();
            // If the service is paused on this playlist, restarts the blinking current-time text
            // that signals the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service without tracks receives this screen's playlist but does not start
                // playing; startIndex is reset to 0 with it.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(Audio538566.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance so both share the current index and playback state, and
                    // the adapter is pointed at it; a different playlist is left alone so other
                    // playback is not interrupted.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // An explicit track from the launching intent wins over autoPlayFirst, and both
                // are cleared so the track starts only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Start playing from the beginning
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redrawn after binding because the effective modes can fall back on the service's
            // values when the playlist is missing.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file first and then merges the records stored in this
            // activity's own cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio538566_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the flag when the cache service goes away.
            cacheBinding = null;
        }
    };
    /**
     * Each tick applies the current titleVisible value and then flips it, so the current-time text
     * alternates between visible and invisible while paused.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Reposts itself every second only while the service is playing, so the chain ends by itself
     * when playback stops or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the time text shows
                // 0:00 instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so playTrack never
     * receives them.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu item's group id and the row position in its item id, which
     * onContextItemSelected decodes; nothing is added when the position is outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the row has an item; without one the header falls
            // back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                // The ringtone entry appears only on devices with a phone radio, since setRingtone
                // refuses ringtones without telephony anyway.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request code 50 is the write-settings screen launched by requestWriteSettingsPermission;
        // the grant is checked again with canWriteSettings rather than trusting resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending export resumes only if both remembered values survived; a denial
                // clears them so a later grant cannot replay a stale request.
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    startExportWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service and starts it at the playlist's current
                    // index, so Play resumes at the highlighted row rather than at the top.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                                    audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex(); // get the track index
                    }
                    startIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go through the service;
                // otherwise only the local index moves and the list is redrawn to show the new
                // current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                    audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always turns shuffle off
                // in that case.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position chosen in onCreateItemContextMenu; -1 marks items this
        // screen did not add, which go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        // Storing the item and showing dialog 3 makes onPrepareDialog start the metadata fetch for
        // it.
        if (type == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            switch (type) {
            case 1: // ringtone
                // Each export kind first needs the write-settings grant; without it the kind and
                // index are remembered and the system settings page is opened, and
                // onActivityResult continues the export.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        startExportWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        startExportWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        startExportWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item without a title or URI gives empty text, which falls back to
                            // the default app title wrapped in R.string.listening_to.
                            String msg = buildListeningText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped without any
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep this PendingIntent
                        // and the playlist-load PendingIntent from matching earlier ones and
                        // reusing their extras.
                        int pendingIntentCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The intent the cache service fires after the download: it plays this
                        // index of this playlist, and carries a nested PendingIntent that reloads
                        // the saved playlist JSON, presumably so the track can be played even if
                        // the playlist must be rebuilt.
                        Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY", null, this,
                                            AudioService.class);
                        intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
                        intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio538566_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio538566_PlaylistManager.createLoadIntent(this, "Audio538566_playlist.json");
                        intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, pendingIntentCode, intent, 0);
                        if (contentIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD action that carries the
                            // same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, contentIntent);
                            } else {
                                Intent startIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(startIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            // Download without playback; the unbound fallback sends AUTOPLAY false
                            // and no autoplay intent.
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the request is silently
                // ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
            case 15: // play (long duration audio playlists)
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the row is the current track of the same playlist
                // held by the service, so a row menu cannot pause a different track.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                                        && (playlist.isCurrentIndex(index)));
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                                        && (playlist.isCurrentIndex(index)));
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // clear progress
                // Resets the stored playback progress of the row to 0; for the current track the
                // service also seeks to 0, and the list is redrawn only when a progress value was
                // actually written or the track was rewound.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                                        && (playlist.isCurrentIndex(index)));
                    boolean updateItemProgress = false;
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist
                                                .getUri(index), 0);
                        }
                        updateItemProgress = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist
                                                .getUri(index), 0);
                            updateItemProgress = true;
                        }
                    }
                    if (updateItemProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the track URI to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        // Every recognised group reports the item as handled, even when its checks did nothing.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538566_activity_title);
        // Inflates the player controls in place of the stub; NO_ID lets the inflated root keep the
        // id declared in its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the following calls and most list updates
        // use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when the restored state shows the track-info dialog or a pending metadata
        // fetch, which forces a fresh playlist load instead of one up to a day old.
        boolean refreshing = false;

        if (themeId == -1) {
            themeId = AppDefaults.getDefaultColor(this);
        }

        // Restores what onSaveInstanceState wrote; the keys here, including "LastBad7Html", must
        // match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                refreshing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track to start.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not already loading, an expandable playlist is loaded from the saved
        // JSON and a plain one is built from resource arrays right away; if it is loading, the
        // broadcast receivers will deliver the playlist instead.
        if (!Audio538566_PlaylistManager.isLoading(this)) {
            // if not loading, ensure that playlists are immediately visible
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538566_track_types, R.array.Audio538566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist through the PlaylistManager
                long maxAgeMillis = 24 * 60 * 60 * 1000; // one day
                if (showingTrackInfo || refreshing) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // get the playlist for this activity and update the list view
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio538566/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                                R.array.Audio538566_track_files,
                                R.array.Audio538566_track_titles,
                                R.array.Audio538566_track_descriptions,
                                R.array.Audio538566_track_types);
                // Builds with the effective shuffle and repeat modes and the class name as id, the
                // same id expandPlaylist uses, so a playlist built either way carries the same id.
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values it
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio538566_track_types, R.array.Audio538566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner, which PLAYLIST_EXPANDED or
            // ERROR_EXPANDING hides later.
            if (Audio538566_PlaylistManager.isExpanding(this)) {
                // If playlist is expanding, show progress spinner
                showRefreshSpinner();
            }
        }
        // Set the volume controls to stream music while this activity is active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // store the initial screen rotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The default display may be missing, in which case lastRotation stays -1.
        if (d != null) lastRotation = d.getRotation();

        // -1 asks applyThemeColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady calls it again once a swatch colour is known.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState read the dialog's
            // views through it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    // OK and cancel both clear the flag so a recreated activity
                                    // does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            }
                    )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }
                    )
                .create();
            break;
        case 3: // getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and removes the dialog, so the
                        // next showDialog(3) creates and prepares it anew instead of reusing it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            break;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar; with showShareMenu false the item is removed
        // entirely.
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // Stops a pending metadata fetch so its result is not delivered to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            // Share text prefers the service's now-playing text (unless it is the
            // R.string.no_track placeholder) followed by the track URI, then the playlist's
            // current item, then the default title.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0) {
                    if (!text.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, text);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildListeningText(audioItem);
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Shuffle and repeat choices set result to false so the final return also passes the item
        // to the base class; with no playlist, the repeat choices change nothing.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.refresh:
            // Saves the scroll position before starting a new expansion, so the list can return to
            // it when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // True results short-circuit; a false one lets the base class handle the item too.
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Persists the scroll position and current track whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: // track info
            // Each section (artist, album, year, stream stats, description) with its heading and
            // divider is shown only when its text is non-empty and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the R.string.track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the description has been
                            // laid out; scrolling earlier could clamp against a shorter content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: // getting track info
            // Starts the fetch for the item stored by onContextItemSelected; a live stream whose
            // URI equals lastBadHtml gets empty metadata without any network task.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener() {
                                @Override
                                public final void onResolved(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    final AudioItem audioItemFinal = audioItem;
                    MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener() {
                            @Override
                            public final void onResolved(StreamMetadata metadata) {
                                showTrackInfo(audioItemFinal, metadata);
                            }
                        };
                    if (audioItem.isAsset()) {
                        // asset
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            // Assets live under the playlist folder when one is set; for example
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // file
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the spinner is removed once
                // onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        }
                    );
                }
            }
            break;
        default:
            break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current effective shuffle mode and, below, the
        // current repeat mode, each time the menu opens.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                int menuResId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                int menuResId = R.id.repeat_mode_off;
                switch (repeat) {
                case ONE_TRACK:
                    menuResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuResId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(menuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                        String permissions[],
                                        int[] grantResults) {
        // The request code is the export kind set by startExportWithPermission (1, 2 or 3), mapped
        // to the RingtoneManager type, with the remembered row index from permissionRequestType.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whether permission was granted, denied, or the code
        // belonged to another request.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an expandable playlist is expanded again or reloaded
        // depending on the status the manager last recorded.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio538566_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day max age (in millis)
                long maxAge = 24 * 60 * 60 * 1000;
                // reload the saved playlist
                loadPlaylist(maxAge);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // statusText is already restored in onCreate
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing, otherwise
        // the last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioServiceBound && !bindInProgress) {
            bindInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in audioConnection.
            Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // This activity listens for AudioService broadcasts to update the Activity's UI
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new
                IntentFilter("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls immediately; they are redrawn again when the service connection
        // completes.
        updatePlayerControls();
    }
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so this
        // does not start a save on top of running work.
        if (playlistExpandable && !Audio538566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a completed or pending bind, and resets bindInProgress with it.
        if (audioServiceBound || bindInProgress) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start; with seekBar
        // null, progressUpdater stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner, which also clears any deferred spinner request.
        hideRefreshSpinner();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour; the control bar is recoloured only for a real one, and the
        // title colour is still passed on to applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's local broadcasts, ignoring all of them unless the service
         * holds this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update the UI

            if (!isPlayingCurrentPlaylist()) {
                // ignore updates from other playlists / players
                return;
            }

            if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // any other string, including null.
                String stateName = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");

                intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // In Preparing and Playing, true shows the pause button; Stopped and Paused
                    // show the play button. Preparing also shows the new title and resets the bar
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped track's title is blanked, but the "no track" placeholder is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing positions count as 0; the same value drives the seek bar and the
                    // time text.
                    int secondsElapsed = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secondsElapsed);
                    setCurrentTime(TimeFormat.format(secondsElapsed));
                }
            } else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder, and while stopped any other title
                // is blanked, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.music.SalmanKhanSongs.broadcast.ERROR".equals(action)) {
                // This local shadows the field, but setTrackTitle still stores the error message
                // in the field.
                String statusText = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replaces the displayed playlist with the one the manager loaded or expanded, keeping the
         * screen's shuffle and repeat modes, and manages the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one the screen was showing.
                boolean isAudioServiceInSync = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio538566_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes are read before the swap and reapplied, so a freshly loaded playlist
                    // does not override the user's choices.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    // Refresh adapter / list view
                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Only a loaded playlist is saved here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (isAudioServiceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                             audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if the PlaylistManager couldn't load the SAVED
                // playlist, expand the playlist
                expandPlaylist();
            } else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioServiceInSync = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio538566_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    // Refresh adapter / list view
                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (isAudioServiceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Walks the playlist and brings the cache service's records in line with files on disk and
     * with the service's playback; it returns true when any record changed so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio538566 activity;
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkUtil.isWifi();
                boolean wifiOnlyDownloadPreference = NetworkUtil.isDownloadAllowed();
                String filePath;
                String fileName;
                boolean matchesCurrentItem;
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist the comparison item is AudioItem.empty(), so
                    // matchesCurrentItem is computed against an empty item.
                    AudioItem currentAudioItem = (isPlayingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {
                        // Checked on every track so a cancel from onStop ends the walk early.
                        if (this.isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filePath = audioItem.uri;
                            matchesCurrentItem = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.hasCacheItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.fileAvailable) {
                                    // cached file expected on disk
                                    boolean isCachedFileExists = false;
                                    if (networkAvailable) {
                                        if (activity.cacheService != null) {
                                            fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String cachedFilePath = activity.cacheService.getCachePath(fileName);
                                                File file = new File(cachedFilePath);
                                                if (file.exists()) {
                                                    isCachedFileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCachedFileExists) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        result = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the file flag gets the flag back
                                    // when its file exists, or is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFileExists = false;
                                        if (networkAvailable) {
                                            if (activity.cacheService != null) {
                                                fileName = cacheItem.fileName;
                                                if (fileName != null && fileName.length() > 0) {
                                                    String cachedFilePath = activity.cacheService.getCachePath(fileName);
                                                    File file = new File(cachedFilePath);
                                                    if (file.exists()) {
                                                        isCachedFileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (isCachedFileExists) {
                                            activity.cacheService.setItemFlag(filePath, true);
                                        } else {
                                            activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requested again when
                                // NetworkUtil.isDownloadAllowed reports that downloading is
                                // permitted, skipping live streams and undownloadable items.
                                if (wifiOnlyDownloadPreference && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            activity.cacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !matchesCurrentItem) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused.
                            if (isPlayingCurrentPlaylist && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; playback states are
                    // left unchanged.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {
                        if (this.isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filePath = audioItem.uri;
                            if (activity.cacheService.hasCacheItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.fileAvailable) {
                                    // cached file expected on disk
                                    boolean isCachedFileExists = false;
                                    if (networkAvailable) {
                                        if (activity.cacheService != null) {
                                            fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String cachedFilePath = activity.cacheService.getCachePath(fileName);
                                                File file = new File(cachedFilePath);
                                                if (file.exists()) {
                                                    isCachedFileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCachedFileExists) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFileExists = false;
                                        if (networkAvailable) {
                                            if (activity.cacheService != null) {
                                                fileName = cacheItem.fileName;
                                                if (fileName != null && fileName.length() > 0) {
                                                    String cachedFilePath = activity.cacheService.getCachePath(fileName);
                                                    File file = new File(cachedFilePath);
                                                    if (file.exists()) {
                                                        isCachedFileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (isCachedFileExists) {
                                            activity.cacheService.setItemFlag(filePath, true);
                                        } else {
                                            activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never touches the list, even if its walk already changed records.
            if (!this.isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    private void restoreListPosition() {
        // Activity-private preferences written by saveListPosition; a first run scrolls to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    private SharedPreferences getPrefs() {
        // Unlike getPreferences, this file name is the Java package name plus ".AudioActivity", so
        // any class in the same package that builds the name the same way reads the same shuffle
        // and repeat settings.
        SharedPreferences prefs = getSharedPreferences(getClass().getPackage().getName()
                                    + ".AudioActivity", 0);
        return prefs;
    }
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing these first means a later onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted to the UI handler so the dialogs are swapped on the main thread after the
            // current callback returns.
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        String shoutcast = "";
                        // Reference comparison with the shared empty instance: only real metadata
                        // adds the stream name, after a blank line, and the five-line stream
                        // status block.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            String NL = System.getProperty("line.separator");
                            if (metadata.getName().length() > 0) {
                                trackInfoTitle = audioItem.title + NL + NL + metadata.getName();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            shoutcast = getString((metadata.online != 0)
                                                    ? R.string.metadata_status_online
                                                    : R.string.metadata_status_offline) + NL +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + NL +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + NL +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + NL +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are blanked so values from an earlier track never
                        // appear, and the description comes from the playlist item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewLastBad(audioItem.uri);
                    }
                }
            );
        }
    }
    // Hands the newly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both callers have already set the field to newPlaylist, so this compares the
                // service's playlist with the new one; identical playlists skip the index mapping.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    // A service holding some other playlist keeps it untouched and the new one is
                    // not handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item
                    // being played; otherwise the item is searched in the new list by identity and
                    // then by URI, for example index 3 becomes 5 when the track moved.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that cannot be found stays -1 and leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state so the list shows the right playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the existing icon with the primary colour; every other mode also
        // resets the icon and uses the secondary colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The screen's playlist is reshuffled as soon as shuffle turns on; turning it off only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean areSame = false;
                if (playlist != null) {
                    // The service's playlist is reshuffled only when its tracks differ from the
                    // screen's, since a playlist with the same tracks was just reshuffled above.
                    areSame = servicePlaylist.hasSameTracks(playlist);
                }
                if (!areSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save in SharedPreferences (for a restarted activity)
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getEffectiveShuffleMode reads the new value at
                // once and a restarted activity gets it too.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; button clicks pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                // ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the
                // primary tint, OFF with the secondary tint.
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service
        if (audioService != null) {
            // The service is updated through its own setter as well as the local playlist field,
            // so the mode holds even when the two are separate objects.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save in SharedPreferences (for a restarted activity)
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart through the which argument; the
        // cancel listener covers back and touches outside the dialog.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    private void updatePlayPauseButtons(boolean paused) {
        // The pause button shows only when the argument is true and the service holds this
        // playlist; in all other cases the play button shows.
        boolean isCurrentPlaylist = paused && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private boolean isNewLastBad(String html) {
        // A null URI counts as not new, so no metadata task is started for it.
        return html != null && !html.equals(lastBadHtml);
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no row fully visible, for example an empty list) is stored as 0 so
            // restoreListPosition always gets a valid position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current index are stored with the scroll position
                        // under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int rowItemId) {
        // Remembered until onActivityResult handles request code 50, or cleared right away when
        // the user declines.
        permissionRequestCode = ringtoneType;
        permissionRequestType = rowItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user can let this app change system
                        // settings; the outcome returns to onActivityResult.
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
    }
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private int toolbarColor;
    private void applyThemeColors(int titleColor) {
        // -1 takes the primary colour from the toolbar theme swatch; any other value is used
        // directly.
        if (titleColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0)  {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, styleId));
            }
        } else {
            primaryColor = titleColor;
        }
        // The secondary colour equals the primary unless the theme provides a swatch, from which
        // it is derived using the primary as input.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0)  {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, styleId), primaryColor);
        }

        // Main controls and times use the primary colour, while the shuffle and repeat indicators
        // use the secondary one until their update methods retint them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon != null) {
            shuffleIndicatorIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon != null) {
            repeatIndicatorIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }

    }
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant, so writing is allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    private void setRingtone(int itemId, int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; each failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The ringtone service gets the item, its asset folder and the RingtoneManager
                    // type; its outcome comes back as broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void playTrack(final int clickedItemNumber) {
        // tell the service to start playing the track selected in the list
        // view
        if (playlist != null) {
            // The local index is set even if the service is not available, so the row is
            // highlighted anyway.
            playlist.setCurrentIndex(clickedItemNumber);
        }
        // The adapter must be an AudioListAdapter; the clicked item is read from it rather than
        // from the playlist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(clickedItemNumber);
        }
        // Nothing is sent unless both the item and the service exist; the playlist is handed over
        // without autoplay before the PLAY intent names the track.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", clickedItemNumber);
            startService(intent);
            // Dropped so the next setTrackTitle finds the title view again.
            trackTitleView = null;
            // An unbound service is bound with the same PLAY intent; a bound one has its controls
            // refreshed right away.
            if (!audioServiceBound) {
                bindInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId = -1;
        switch  (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }
    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the status survives in the saved instance
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void startExportWithPermission(int type, int itemId) {
        // Remembers the export so the permission callbacks can finish it after the user answers.
        permissionRequestCode = type;
        permissionRequestType = itemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // storage permission is missing; ask the user for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio538566.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                // type is unique for the dialog, so we can use type for the request code
            }
        } else {
            // With storage permission already granted, the export runs immediately and the pending
            // request is cleared.
            switch (type) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.EXPAND", null,
                                        getApplicationContext(), Audio538566_PlaylistManager.class);
        // The manager receives an empty playlist with this screen's name, id and modes as a
        // template, plus the resource arrays and file name it needs to expand and then save it.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio538566/playlist_11";
        playlistBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio538566_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio538566_track_files);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio538566_track_titles);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio538566_track_descriptions);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio538566_track_types);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538566_playlist.json");
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on the first call and reused afterwards with the new playlist.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio538566);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored after every playlist change.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts playback; the pending track is cleared even when it did not
            // play.
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistInSync)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistInSync)) {
                    playTrack(0);
                }
            } else {
                // Without pending autoplay, the method returns before clearing autoPlayFirst.
                return; // auto-play not needed
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // saved value takes precedence
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();

        // The saved preference wins, then the playlist's mode, then the service's mode, then
        // SEQUENTIAL; because loadSavedShuffleMode supplies a default, the fallbacks apply only
        // when no preferences object is returned.
        if (shuffle == null) {
            // no saved value
            if (playlist != null) {
                // playlist takes precedence
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                // use service value
                shuffle = audioService.getShuffleMode();
            } else {
                // default value
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // saved value takes precedence
        Playlist.RepeatMode repeat = loadSavedRepeatMode();

        // Same precedence as for shuffle, ending in OFF.
        if (repeat == null) {
            // no saved value
            if (playlist != null) {
                // playlist takes precedence
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                // use service value
                repeat = audioService.getRepeatMode();
            } else {
                // default value
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; an unknown stored name throws IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private void showRefreshSpinner() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady, and
        // onCreateOptionsMenu picks it up.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    private void updatePlayerControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is missing or holds another playlist, the controls are reset to an idle
        // state with the "no track" title and the blink stopped.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            // The duration sets the bar's maximum, so positions and seek targets use the same unit
            // as the service.
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service's now-playing text replaces the title only when no title, or the
            // placeholder, is showing, so an error message is not overwritten.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            if (duration != -1) {
                setTotalTime(TimeFormat.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the one-second progress chain only while playing; progressUpdater reschedules
            // itself from there.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress,
                                                boolean fromUser) {
                // Only user drags seek, and only when the service holds this playlist; otherwise
                // just the time text follows the thumb.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The buttons show pause while the service is playing and play otherwise.
        updatePlayPauseButtons(audioService.isPlaying());
    }
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.LOAD", null,
                                   this, Audio538566_PlaylistManager.class);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538566_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist.
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538566.PlaylistManager.action.SAVE", null,
                                   this, Audio538566_PlaylistManager.class);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538566_playlist.json");
        // The playlist to save is passed through the manager's static current-playlist slot, which
        // must be set before the SAVE intent is sent.
        Audio538566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void stopTitleBlink() {
        // Stopping also forces the time text visible, so the blink cannot leave it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * With title "Song", artist "A", album "B" and year "1999" the text is "Song (A, B, 1999)".
     * Album and year alone give "Song (B, 1999)", and no details give "Song". Web links append the
     * URI after a space. Without a title the URI alone is used, and a non-empty result is wrapped
     * in R.string.listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        // A title is required for the detailed form; without one the URI alone is used, and with
        // neither the result is empty.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String year = audioItem.year;
            String artist = audioItem.artist;
            String album = audioItem.album;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = audioItem.title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                }
                text += ")";
            } else {
                text = audioItem.title;
            }
            // Only items whose URI counts as a web link add it after the text.
            if (audioItem.hasUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null
                && audioItem.uri.length() > 0) {

            text = audioItem.uri;
        }
        // Empty text stays empty, so callers can substitute their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
}
