/*
 * Shows one audio playlist in a list, with playback controls that drive a bound AudioService and
 * cache actions that go to AudioCacheService. onCreate either builds the playlist at once from
 * resource arrays, or asks the Audio538461_PlaylistManager service to load or expand it;
 * PlaylistManagerReceiver then installs the result, passes it to the player through
 * syncServicePlaylist, and refreshes the list. onStart binds the player and registers three
 * local-broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them. The per-row context menu leads to ringtone setting, which goes through a write-settings
 * step and then a storage-permission step before it reaches SetRingtoneService; it also leads to
 * sharing, a track-info dialog filled by background metadata tasks, and cache commands. Shuffle
 * and repeat choices are stored in shared preferences, and those stored values take priority over
 * the playlist's and the player's own modes.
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
 * The activity is its own click listener for the control buttons, and its own row-click and
 * row-context-menu listener; refreshPlaylistView passes `this` for all three roles when it creates
 * the AudioListAdapter.
 */
public class Audio538461 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener,
		AudioListAdapter.ItemContextMenuListener {
	/**
	 * Managed dialog ids. The progress dialog is shown first, and its onPrepareDialog starts the
	 * metadata lookup; when the result arrives the progress dialog is removed and
	 * DIALOG_TRACK_INFO is shown with the collected text.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the SET_* values, which serve as runtime-permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for row context-menu entries. Each entry's item id is the playlist index, and
     * onContextItemSelected picks the action by group. onCreateItemContextMenu adds only the
     * track-info, ringtone, notification, alarm and share groups, but every group here has a
     * branch in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PLAYER_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_PLAYER_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAYER_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * These values serve three purposes: the type held in pendingPermissionType, the request code
	 * passed to requestPermissions, and the case labels in onRequestPermissionsResult and
	 * requestStorageAndApply, which map them to RingtoneManager types.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

    // One day.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static boolean isFirstLaunch = true;
	/**
	 * Shared by every instance because it is static; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * True when the track resources need expanding by the playlist manager. The playlist then
	 * arrives asynchronously through PlaylistManagerReceiver and is saved again in onStop. It is
	 * kept across recreation in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once a playlist and the player are both available. onCreate
	 * resets it to false, so in the shown code only assignments elsewhere can turn it on.
	 */
	private boolean autoPlayOnLoad;
	private boolean needRefreshAction;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * onServiceConnected or refreshPlaylistView uses it at most once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Holds the row index, with pendingPermissionType as the action, while the write-settings
	 * screen or a permission request is pending. Each path that finishes, declines or cancels sets
	 * both back to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Set by the connection callback. Together with serviceBinding it stops onStart from binding
	 * twice, and it makes onStop unbind even when the bind is still pending.
	 */
	private boolean serviceConnected = false;

    /**
     * -1 means not yet resolved; onCreate replaces it with the app default colour, which is later
     * passed to AppDefaults.getDefaultTitle when sharing.
     */
    int defaultColor = -1;

    /**
     * Set to true just before a configuration-change retain and set back to false in every
     * onPause.
     */
    private boolean isRetainingForConfigChange;
    private int lastRotation = -1;
    private int toolbarSwatchColor;
    /**
     * Initial tints, replaced when applyToolbarColor runs at the end of onCreate and again from
     * onToolbarSwatchReady. The shuffle and repeat indicators read them on every update.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
	
	/**
	 * Feature switches checked twice: once when building a row's context menu, and again when one
	 * of its entries is selected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

    /**
     * Backing state for the track-info dialog. onPrepareDialog turns these strings into the
     * dialog's sections, and they survive recreation through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The background metadata lookup in flight, or null. The result callbacks clear it; cancelling
	 * the progress dialog and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
    /**
     * The row item whose info is being fetched. While non-null it is saved as "GettingTrackInfo",
     * so a recreated activity knows that a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Compared against a stream URI by isNewErrorHtml before a live-stream metadata task is
     * started; it is kept in instance state under "LastBad7Html".
     */
    volatile String lastErrorHtml;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the animation. It is also kept in instance state.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * The list shown on screen. It may be swapped for the player's own instance when both describe
	 * the same playlist, so that the current index and state are shared.
	 */
	private Playlist playlist;
	
	private AudioServiceReceiver receiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheControl cacheControl;

    private boolean cacheBound;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	private SeekBar seekBar;
    private Toast toast = null;
    private String statusText;

    private int pendingPermissionType = -1;

	private boolean serviceBinding = false;
	
	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy; every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes a reference to the service, and its get() may give null, which is
			// why the code below checks audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;

			updatePlaybackUi();
            // If this playlist is paused in the player when the binding completes, the
            // elapsed-time text starts blinking, just as it does when a Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
			
			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty player gets this playlist without autoplay. If the player already holds
                // the same playlist, the activity adopts the player's instance and rebinds the
                // adapter, so both sides share the current index. A different playlist in the
                // player is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
				} else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
				}

                // An explicit track from the launch intent wins over autoPlayOnLoad. Both are
                // cleared after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
			}

            // The indicators are redrawn after binding because the fallback mode lookups can
            // consult the player once audioService is set.
            updateShuffleIndicator(getPlaybackOrderOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
		}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceConnected = false;
		}
	};

    private AudioCacheService cacheService;

    /**
     * Once bound, the cache service is pointed at the shared cache file first and then merges this
     * activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio538461_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Both the bound flag and the cache-control handle are dropped on disconnect;
            // cacheService itself keeps its last reference.
            cacheControl = null;
        }
    };

	/**
	 * Each tick shows or hides the elapsed-time text and then flips blinkVisible, so consecutive
	 * ticks alternate. stopBlinking halts the blinker and forces the text back to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;
    private final Handler handler = new Handler();
	
	/**
	 * Moves the seek bar and the elapsed time to the player's position, then schedules itself one
	 * second later only while the player is playing, so the loop ends by itself after a pause or
	 * stop. A position of -1 shows as "0:00", and the progress bar clamps -1 to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and a streamable URL is appended after a space. With no title, the URL alone is
     * used. A null item, or one with neither title nor URL, leaves the text empty; any other
     * result is passed through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String value = item.title;

            if (value != null && value.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists whichever of artist, album and year are present, in
                // that order and separated by commas; for example album "B" alone gives "Song
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    value += " (";

                    if (hasArtist) {
                        value += artist;

                        if (hasAlbum) {
                            value += ", " + album;
                        }

                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasAlbum) {
                        value += album;

                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }

                    value += ")";
                }

                if (item.hasUrl()) {
                    if (value.length() > 0) {
                        value += " ";
                    }

                    value += item.uri;
                }

                text = value;
            } else {
                // Unlike the titled branch, this branch uses the URI whenever it is non-empty,
                // without checking hasUrl.
                value = item.uri;

                if (value != null && value.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the pending type and index first, so the dialog and permission callbacks can finish
     * the action later. There are three outcomes: show a rationale, then request; request at once;
     * or, when storage permission is already granted, apply immediately and clear the pending
     * values. The request code is the type itself, so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private void requestStorageAndApply(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored pendingPermissionType rather than the
                                        // type argument, so the request code is whatever was
                                        // pending when OK was pressed.
                                        ActivityCompat.requestPermissions(Audio538461.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // A type other than the three SET_* values falls through without action, but the
            // pending values are still cleared below.
            switch (type) {
                case SET_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * along. The outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to
     * expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.LOAD", null, this, Audio538461_PlaylistManager.class);

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538461_playlist.json");
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title is the item title plus,
     * after a blank line, the stream name if it has one, for example "Radio", blank line, "Hits".
     * The status block lists online state, listeners, peak, maximum and bitrate, one per line.
     * With null or the shared empty metadata only the title is set, and the status text stays
     * empty, so onPrepareDialog hides that section. Artist, album and year are always blanked
     * here.
     */
    private void loadTrackInfo(AudioItem item, StreamMetadata metadata) {
        String text = "";
        // The empty instance is recognised by identity, so only the object returned by
        // StreamMetadata.empty() counts as having no metadata.
        boolean hasMetadata = metadata != null && metadata != StreamMetadata.empty();

        if (hasMetadata) {
            String newline = System.getProperty("line.separator");
            String value;

            if (metadata.getName().length() > 0) {
                value = item.title + newline + newline + metadata.getName();
            } else {
                value = item.title;
            }

            trackInfoTitle = value;

            // A non-zero online value selects the online wording; zero selects the offline
            // wording.
            String status = getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);

            text = status;
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May run on a background task's thread, so the dialog work is posted to the handler created
     * with the activity. The pending-lookup fields are cleared first, so a state save from now on
     * no longer records a lookup in progress.
     */
    void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog must be removed before the info dialog is shown. The
                    // fields are filled before showDialog so that onPrepareDialog reads the new
                    // values.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    loadTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint. SHUFFLE only changes
     * the tint, keeping the drawable the indicator already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the player's playlist. When both exist and the
     * player's has the same tracks according to hasSameTracks, it is not shuffled a second time;
     * in all other SHUFFLE cases each playlist is shuffled on its own. The mode is then stored
     * under PLAYLIST_MODE, which getPlaybackOrderOrDefault reads first.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a lookup of the mode right after this call
                // already sees the new value.
                edit.commit();
            }
        }

        // Options-menu callers pass null and stay silent; the indicator button passes a message,
        // which is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the
     * active tint; OFF and unknown modes get the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the player first, then on the local playlist, then stores it under
     * REPEAT_MODE so that getRepeatModeOrDefault returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener handles both buttons and tells them apart by the `which` argument. Back
     * or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while the player both plays and holds this playlist;
     * otherwise the play button is shown. For example, if another playlist is playing, this screen
     * still offers play. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = false;
        boolean playcurrent = isCurrentPlaylistPlaying();

        if (isPlaying && playcurrent) {
            play = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastErrorHtml; a null input always
     * gives false.
     */
    private boolean isNewErrorHtml(String html) {
        boolean isNew = false;

        if (html != null && !html.equals(lastErrorHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path that the cache service derives from the name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the pending action and then explains why the system write-settings screen is needed.
     * OK opens that screen for this app's package, and its return is handled in onActivityResult
     * under REQUEST_WRITE_SETTINGS; Cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case Dialog.BUTTON_NEUTRAL:
                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndApply(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes a freshly loaded playlist to the player while keeping the player's current track. If
     * the player holds a different playlist, the method returns without changing anything. If the
     * player has no playlist, the new one is set directly. Otherwise the current index is carried
     * over, and the player's state is copied before the new playlist replaces the old one in the
     * player.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's own index is kept when it still points at the item being
                    // played. Otherwise the played item is looked up in the new playlist, first as
                    // an item and then by URI. For example, if the played item sits at index 5 of
                    // the new list, index 5 becomes current there; if no match is found, the index
                    // is left as it was.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if (newIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the player's state so that the new list shows the same play, pause or
                // stop status as the old one.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
	public void onClick(View v) {
		if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Hands this playlist to the player before sending PLAY, so the command
                    // targets it. It starts at the playlist's current index, or at 0 when there is
                    // no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                // When the player holds this playlist, previous and next are sent to it as
                // commands. Otherwise only the local cursor moves, and the rows are redrawn to
                // show the new current item without starting playback.
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // The shuffle button switches between its two modes. The repeat button cycles OFF,
                // then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
                case R.id.indicator_shuffle: {
                    if (getPlaybackOrderOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    switch (getRepeatModeOrDefault()) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = true;

        if (index != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a ringtone, notification or alarm sound first needs write-settings
                // access on Android 6.0 and later, then storage permission, and only then
                // setRingtone. Each step resumes the chain with the same type and index.
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, index);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ALARM: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, index);
                        }
                    }
                    break;
                }

                // Shares the row's description as plain text. An item with neither title nor URL
                // falls back to the app's default title inside the listening_to string.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            trackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                // Builds a PendingIntent that starts a PLAY on the player for this row once the
                // download finishes. It carries the playlist id, the manager's action prefix, the
                // title if there is one, and a nested PendingIntent for the manager's playlist
                // load request. Each PendingIntent gets its own request code from
                // RequestCodes.next(), because intents that differ only in extras would otherwise
                // match an existing PendingIntent and reuse its old extras.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String itemTitle = item2.title;
                            Intent playIntent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY", null, this,
                                    AudioService.class);

                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", cachePlaylist.id);
                            }

                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio538461_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio538461_PlaylistManager.createLoadIntent(this, "Audio538461_playlist.json");

                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // A bound cache service is called directly; otherwise the same
                            // download is requested through an intent carrying the URI and the
                            // autoplay PendingIntent.
                            if (contentIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item2.uri, false, true, contentIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT",
                                            contentIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);

                        // Live streams and items that are not downloadable are ignored. An unbound
                        // cache service is reached through an intent with autoplay turned off.
                        if (entry != null && entry.isDownloadable() && !entry.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(entry.uri);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem removeItem = playlist.getItem(index);

                        if (removeItem != null) {
                            cacheService.cancelDownload(removeItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Play and resume of a cached row both go through playTrack with that row's index.
                case CONTEXT_MENU_GROUP_CACHE_PLAY:
                case CONTEXT_MENU_GROUP_CACHE_RESUME: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the row that is current in the playlist the player
                // holds. For any other row the selection does nothing.
                case CONTEXT_MENU_GROUP_PLAYER_PAUSE: {
                    boolean canControlPlayer = false;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(index)) {
                            canControlPlayer = true;
                        }
                    }

                    if (canControlPlayer) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_PLAYER_STOP: {
                    boolean canControlPlayer = false;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(index)) {
                            canControlPlayer = true;
                        }
                    }

                    if (canControlPlayer) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the row the player is on, playback seeks to 0 and the saved cache progress
                // is reset. For any other row only the saved progress is reset, and only when the
                // cache service is bound. The rows are redrawn when either change happened.
                case CONTEXT_MENU_GROUP_PLAYER_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio538461_activity_title);

        // With NO_ID as the inflated id, the inflated layout keeps its own root id, which
        // onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The list is not null-checked here; later code calls recyclerView.getAdapter() directly
        // and relies on this lookup succeeding.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppDefaults.getDefaultColor(this);
        }

        boolean restoringTrackInfo;

        // A lookup still pending at save time counts as restoring the dialog, just like a dialog
        // that was open; this later stops the playlist load from using the one-day age limit.
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            // Puts the last shown status line back into the title view before the player
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // When the manager is idle, an expandable playlist is requested from the manager with an
        // age limit; a fixed playlist is built here from the resource arrays. It gets the same
        // name and class-name id that expandPlaylist uses, and the stored shuffle and repeat
        // modes.
        if (!Audio538461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio538461_track_types, R.array.Audio538461_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, a fresh start with no dialog passes 86400000 ms, while a rotation
                // with the info dialog open passes 0.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo
                        ? MAX_PLAYLIST_AGE_MILLISECS : 0L;

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio538461/playlist_2";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio538461_track_files,
                        R.array.Audio538461_track_titles,
                        R.array.Audio538461_track_descriptions,
                        R.array.Audio538461_track_types);

                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrderOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, expandability is worked out only on a fresh start, because
            // a restored state already has it. The refresh animation runs only while expansion is
            // in progress, and the result arrives through PlaylistManagerReceiver.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio538461_track_types, R.array.Audio538461_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio538461_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the colours from the toolbar theme, since no palette
        // swatch exists yet.
        applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;

		switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. OK and back both mark the dialog
                // as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops a running lookup, clears the pending item so that it is not
                // saved, and removes the managed dialog. With no task running the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Prefers the player's now-playing text, skipping the no_track placeholder, followed
            // by the current item's URL if it has one. Without a track in the player, the local
            // current item is described instead, and an empty result falls back to the default
            // title.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        isRetainingForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted because the description's new text has not been
                            // laid out yet, and an immediate scrollTo would have no effect.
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

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the lookup that fits the pending item. A live stream gets a MetadataTask, or
            // empty metadata at once when isNewErrorHtml gives false for its URI. A bundled asset
            // gets an AssetMetadataTask on an opened descriptor, and anything else gets a
            // FileMetadataTask on its URI. With no pending item the progress dialog is removed
            // again.
            final AudioItem currentItem = trackInfoItem;

            if (currentItem != null) {
                if (currentItem.trackType.isLiveStream()) {
                    if (isNewErrorHtml(currentItem.uri)) {
                        this.trackInfoItem = currentItem;
                        MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener() {
                            @Override
                            public void onResolved(StreamMetadata metadata) {
                                onTrackInfoReady(currentItem, metadata);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);

                        infoTask = task;
                        task.execute(currentItem.uri);
                    } else {
                        onTrackInfoReady(currentItem, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = currentItem;
                    // For asset and file items, metadata replaces the title only when its title is
                    // non-empty. Album, artist and year come from the metadata, or are blank when
                    // it is null, and the stream status section stays empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = metadata != null && metadata.title != null
                                                && metadata.title.length() > 0 ? metadata.title : currentItem.title;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);

                        infoTask = task;

                        try {
                            String fileUrl = currentItem.uri;
                            // Local files are opened from assets relative to the playlist folder,
                            // which is skipped while no playlist is loaded yet. For example,
                            // folder "music" and url "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                fileUrl = folder + "/" + fileUrl;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileUrl);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        onTrackInfoReady(currentItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);

                        infoTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();

            if (subMenu != null) {
                shuffle = subMenu.findItem(
                        (getPlaybackOrderOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();

            if (subMenu != null) {
                int menuId;

                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }

                repeat = subMenu.findItem(menuId);

                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio538461_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this, AudioService.class);

            // The START action with player type 0 is the bind intent; onServiceConnected does the
            // actual setup.
            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (receiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			receiver = new AudioServiceReceiver();

			if (receiver != null) {
				broadcastManager.registerReceiver(receiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		updatePlaybackUi();
	}
	
	/**
	 * Unbinds a completed or pending bind, so the next onStart binds again.
	 * Cached views are dropped so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is handed to the manager for saving, unless the manager is
		// already saving or expanding.
		if (playlistExpandable && !Audio538461_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		
		if (serviceConnected || serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (receiver != null) {
			broadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(toolbarSwatch);
    }

	@Override
	protected void onUserLeaveHint() {
		
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	/**
	 * Ignores every broadcast unless the player holds this playlist, so events from another
	 * playlist never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
			
			if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
				intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on any other
				// string or on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
                    // A pause makes the elapsed time blink, and playing, preparing or stopping
                    // ends the blinking. Playing also refreshes the whole control bar, which
                    // restarts the one-second progress loop.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

					case Playing: {
                        updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
						
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
							
						updatePlayPauseButtons(true);
						stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
						break;
					}
						
					// A stop resets progress to zero and blanks the title, unless it already shows
					// the no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
							
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default: {
						break;
					}
				}

                // Rows are redrawn after every state change so that the per-row play markers
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. When the player is stopped and the
				// current status is something other than that placeholder, the new text is blanked
				// instead, so a stopped player does not show a track name.
				String nowPlaying = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			} else if (!"com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.music.SalmanKhanSongs.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");

                if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Results are not shown to the user.
			if (!"com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * LOADED and EXPANDED both install the manager's playlist, with the stored shuffle and repeat
     * modes, then sync it with the player and refresh the list; LOADED also saves it again.
     * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the player's playlist
                // with the previous local one. The player is also given the new list when it had
                // none or held that same playlist.
                final boolean needsServiceSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrderOrDefault();
                Playlist loadedPlaylist = Audio538461_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaybackOrderOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean needsServiceSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrderOrDefault();
                Playlist expandedPlaylist = Audio538461_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaybackOrderOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.SalmanKhanSongs.Audio538461.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches the cache records for each playlist row against the files on disk and the player's
     * state, on a background thread. It has no constructor, so the activity field must be assigned
     * before execute is called. It returns whether any record changed, so the list is redrawn only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio538461 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // fileMayExist below is true only when NetworkUtil.isWifi() is true and the cached
                // file exists; when it is false, the record is downgraded.
                boolean allowMobileDownload = NetworkUtil.isWifi();
                boolean allowAnyDownload = NetworkUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isAddedPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isAddedPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.playlist.getItem(i);

                        if (entry != null) {
                            String hashKey = entry.uri;
                            boolean isCurrentItem = entry.matches(currentItem);

                            if (activity.cacheService.hasCacheItem(hashKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(hashKey);

                                // A record marked available whose file check fails loses the flag.
                                // A DOWNLOADED record without the flag regains it when the file
                                // checks out, and otherwise drops to NONE.
                                if (cacheItem.fileAvailable) {
                                    boolean fileMayExist = allowMobileDownload
                                            && activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileMayExist) {
                                        activity.cacheService.setItemFlag(hashKey, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMayExist = allowMobileDownload
                                                && activity.cacheFileExists(cacheItem.fileName);

                                        if (fileMayExist) {
                                            activity.cacheService.setItemFlag(hashKey, true);
                                        } else {
                                            activity.cacheService.setItemStatus(hashKey, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED records are sent to download when downloads are allowed.
                                // A PLAYING or STREAMING record on a row that is not the player's
                                // current item is marked STOPPED.
                                if (allowAnyDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(entry.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isAddedPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(hashKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the player is on gets STREAMING or PLAYING while it plays,
                            // and PAUSED when paused. A stopped player leaves its status as it is.
                            if (isAddedPlaylist && isCurrentItem) {
                                boolean playing = activity.audioService.isPlaying();

                                if (playing) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    AudioCacheService service = activity.cacheService;
                                    CacheItem.CacheState status = streaming
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    service.setItemStatus(hashKey, status);
                                    changed = true;
                                } else {
                                    boolean paused = activity.audioService.isPaused();

                                    if (paused) {
                                        activity.cacheService.setItemStatus(hashKey, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, so playback statuses are left
                    // untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.playlist.getItem(i);

                        if (entry != null) {
                            String hashKey = entry.uri;

                            if (activity.cacheService.hasCacheItem(hashKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(hashKey);

                                if (cacheItem.fileAvailable) {
                                    boolean fileMayExist = allowMobileDownload
                                            && activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileMayExist) {
                                        activity.cacheService.setItemFlag(hashKey, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMayExist = allowMobileDownload
                                                && activity.cacheFileExists(cacheItem.fileName);

                                        if (fileMayExist) {
                                            activity.cacheService.setItemFlag(hashKey, true);
                                        } else {
                                            activity.cacheService.setItemStatus(hashKey, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            boolean wasChanged = ((Boolean) result).booleanValue();

            if (isCancelled()) {
                return;
            }

            if (wasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace the text on screen instead of
     * queueing up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme's primary colour, or stays unchanged
     * when the theme attribute does not resolve (resource id 0); any other value is used as the
     * active colour directly. The inactive colour is the theme's secondary colour relative to the
     * active one, or equals the active colour when there is no theme.
     */
    private void applyToolbarColor(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                toolbarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, resourceId));
                activeColor = toolbarSwatch;
            }
        } else {
            activeColor = toolbarSwatch;
        }

        inactiveColor = activeColor;

        int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, resourceId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and, for ringtones, that the device has
	 * telephony. Only then does it send the item, the playlist folder and the sound type to
	 * SetRingtoneService, whose result comes back as a broadcast.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position >= 0) {
			playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (allowRingtone && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
			}

            if (allowNotification) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
			}

            if (allowAlarm) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
			}

            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Seeds the manager's current playlist with a playlist built from a builder that has only the
	 * name, id and modes set, with no resource arrays. It then asks the manager to expand the
	 * resource arrays into the JSON file, saving afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538461_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio538461/playlist_2";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrderOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        Audio538461_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio538461_track_files);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio538461_track_titles);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio538461_track_descriptions);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio538461_track_types);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538461_playlist.json");
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only rebinds it. Autoplay then happens
	 * only if the player is stopped, or is paused on a different playlist. For example, a player
	 * paused on this same playlist keeps its position, and autoPlayTrack is cleared anyway.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio538461));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Returns early, before autoPlayOnLoad is cleared, because there was nothing to
                // autoplay.
                return;
            }

            autoPlayOnLoad = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file from getPreferences that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and player
     * fallbacks apply only when getPrefs returns null. The same holds for the shuffle order below.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getPlaybackOrderOrDefault() {
        Playlist.ShuffleMode order = loadSavedPlaybackOrder();

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            order = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return order;
    }

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * When no row is fully visible, -1 is stored as 0. The playlist's playback state and current
	 * index are saved alongside the position.
	 */
	private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds the same playlist as this screen, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 this permission is granted at install time, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device without a TelephonyManager is treated as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh menu item does not exist yet, progressWhenReady is left true so that
	 * onCreateOptionsMenu starts the animation later; otherwise the action view is expanded now
	 * and the flag cleared.
	 */
	private void startRefreshAnimation() {
        boolean isActive = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isActive = false;
        }

        progressWhenReady = isActive;
	}

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time. With the player on this playlist, it enables seeking,
     * sets the maximum, times and title, starts the progress loop while playing, and lets user
     * drags seek the player. Otherwise it resets every control to the idle "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status text exists, or
                    // the status is the no_track placeholder, so a status line already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
	/**
	 * Puts the local playlist into the manager's static slot before sending SAVE, so the manager
	 * writes this playlist to the JSON file.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538461.PlaylistManager.action.SAVE", null,
                this, Audio538461_PlaylistManager.class);

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538461_playlist.json");
        Audio538461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Only the three RingtoneManager types map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
			}
				
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(resId);
	}
	
	/**
	 * Moves the local cursor, then takes the item from the adapter's position. Only when that item
	 * exists and the player is present is the playlist handed over and PLAY sent with the index.
	 * If the binding is not complete, the activity binds with the same intent; otherwise the
	 * controls are refreshed at once.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (item != null) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", track);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi or setTrackTitle
				// look it up and replace the title.
				trackTitleView = null;

				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * statusText is kept with the view text so that receivers can compare it with the no_track
	 * placeholder and onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
	
	/**
	 * Only acts once the elapsed-time view has been cached; the view is then forced visible,
	 * because the blinker may have stopped it while hidden.
	 */
	private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio538461_activity_title);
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
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
