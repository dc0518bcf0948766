/*
 * Shows one audio playlist in a list and drives its playback through a bound AudioService, keeping
 * a mini player of seek bar, times, title, buttons and shuffle/repeat indicators in step. The
 * playlist is either built from resource arrays or obtained from a playlist manager service that
 * answers by local broadcasts, which PlaylistManagerReceiver turns into the shared playlist field
 * and syncs into the player. Player changes arrive through AudioServiceReceiver and through a
 * progress runnable that reposts itself each second while playing. onStart binds the player and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so broadcast updates
 * arrive only between those calls.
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
 * Acts as the click listener for the mini-player buttons, which onCreate wires up. It is also the
 * adapter's item-click and context-menu listener, because refreshPlaylistView passes this activity
 * for the context and for both listener arguments when it creates the AudioListAdapter.
 */
public class Audio538462 extends AndromoActivity
			   implements View.OnClickListener,
			              AudioListAdapter.OnItemClickListener,
			              AudioListAdapter.ItemContextMenuListener {
	// Reconciles the cache state of every playlist item with the player and the cache files.
	final class CacheSyncTask extends AsyncTask {
	    /**
	     * Left empty, so a task cancelled in onStop does no UI work; AsyncTask calls onCancelled
	     * instead of onPostExecute after a cancellation.
	     */
	    @Override
	    protected final void onCancelled() {
	    }
	    /**
	     * Walks the playlist once and returns a Boolean that is true only when some cache flag or
	     * status changed, so onPostExecute redraws the list only then. Each step of either loop
	     * checks isCancelled, so cancel(true) from onStop ends the walk between items. Nothing is
	     * reconciled when the playlist or the cache service is missing.
	     */
	    @Override
	    protected final Object doInBackground(Object[] params) {
	        Playlist playlist = activity.playlist;
	        boolean requestStreamUpdate = false;
	        if (playlist != null && activity.audioCacheService != null) {
	            // The network is sampled once per run, so every item is judged against the same
	            // Wi-Fi and download-allowed state even if the connection changes partway through
	            // the walk.
	            boolean wifi = NetworkUtil.isWifi();
	            boolean cellNetwork = NetworkUtil.isDownloadAllowed();
	            if (activity.audioService != null) {
	                // When the player holds another playlist, serviceItem is AudioItem.empty(), so
	                // no item here counts as the player's current item and the status block for
	                // the current item below is skipped.
	                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int count = activity.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.uri;
	                        boolean sameItem = item.matches(serviceItem);
	                        // Only items the cache service already tracks have their flags and
	                        // statuses reconciled; an item without a cache entry can still get a
	                        // playing status from the current-item block below.
	                        if (activity.audioCacheService.hasCacheItem(uri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	                            if (cacheItem.fileAvailable) {
	                                // A cached file stays flagged as available only while on Wi-Fi
	                                // and while the file exists on disk; on any other network the
	                                // flag is cleared even if the file is present. For example,
	                                // with wifi false the condition is true and setItemFlag(uri,
	                                // false) runs.
	                                if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
	                                    activity.audioCacheService.setItemFlag(uri, false);
	                                    requestStreamUpdate = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                // A DOWNLOADED entry without the availability flag is flagged
	                                // again when on Wi-Fi with its file present; otherwise its
	                                // status drops back to NONE. Either way the list must be
	                                // redrawn.
	                                if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
	                                    activity.audioCacheService.setItemFlag(uri, true);
	                                } else {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                                requestStreamUpdate = true;
	                            }
	                            CacheItem.CacheState itemStatus = cacheItem.state;
	                            // Queued entries are handed to the downloader only when downloads
	                            // are allowed on the current network, and never for items that are
	                            // not downloadable or are live streams.
	                            if (cellNetwork && itemStatus == CacheItem.CacheState.QUEUED) {
	                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
	                                    activity.audioCacheService.requestDownload(item.uri);
	                                }
	                            } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
	                                itemStatus == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
	                                // A leftover PLAYING or STREAMING status on an item the player
	                                // is not on, whether in another playlist or at another
	                                // position, becomes STOPPED, so only the player's item shows
	                                // as active.
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	                                requestStreamUpdate = true;
	                            }
	                        }
	                        // The player's current item mirrors the service: STREAMING or PLAYING
	                        // while playing, PAUSED while paused. A stopped player leaves the
	                        // status as set above.
	                        if (samePlaylist && sameItem) {
	                            if (activity.audioService.isPlaying()) {
	                                if (activity.audioService.isStreaming()) {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
	                                } else {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
	                                }
	                                requestStreamUpdate = true;
	                            } else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
	                                requestStreamUpdate = true;
	                            }
	                        }
	                    }
	                }
	            } else {
	                // Without a bound player only the file flags are reconciled; no download is
	                // requested and no playing status is touched.
	                int count = activity.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.uri;
	                        if (activity.audioCacheService.hasCacheItem(uri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	                            if (cacheItem.fileAvailable) {
	                                if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
	                                    // The continue statements skip setting
	                                    // requestStreamUpdate, so an entry whose flag already
	                                    // matches its file state does not cause a redraw.
	                                    continue;
	                                }
	                                activity.audioCacheService.setItemFlag(uri, false);
	                            } else {
	                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                                    continue;
	                                }
	                                if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
	                                    activity.audioCacheService.setItemFlag(uri, true);
	                                } else {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                            }
	                            requestStreamUpdate = true;
	                        }
	                    }
	                }
	            }
	        } else if (activity.playlist != null) {
	            AudioCacheService cacheService = activity.audioCacheService;
	        }
	        return requestStreamUpdate;
	    }
	    @Override
	    protected final void onPostExecute(Object param1) {

	        // doInBackground has a single return of a boolean, so the result here is always a
	        // Boolean.
	        Boolean requestStreamUpdate = (Boolean)param1;

	        // Cancellation is checked again because the task can be cancelled after doInBackground
	        // has finished but before this runs.
	        if (!isCancelled() && requestStreamUpdate && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter =
	                activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	    }
	    /**
	     * Read by doInBackground and onPostExecute without a null check, so it must be assigned
	     * before the task is executed.
	     */
	    Audio538462 activity;
	}
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, recorded even when the title view is missing. Several
	 * places compare it with the no_track string to decide whether the title may be replaced, and
	 * it is saved and restored with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Each receiver field, together with setRingtoneReceiver and playlistManagerReceiver, is
	 * non-null exactly while that receiver is registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection. Every use is null-checked, and the context-menu cache actions
	 * fall back to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
	 * them into trackInfoView, and they are saved and restored with the instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set by the track-info context action before the progress
	 * dialog is shown, read by onPrepareDialog to start the lookup, and cleared by showTrackInfo,
	 * by cancelling the progress dialog and by onDestroy. It is saved as a parcelable, and a
	 * restored non-null value makes onCreate treat the info dialog as showing.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Lookup task currently running for the info dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last stream whose metadata lookup failed, written from the lookup's error
	 * callback. hasChangedStatus compares against it so the same failing stream is not queried
	 * again; volatile makes that write visible to the UI thread whichever thread runs the
	 * callback. It survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding by the playlist manager. It selects between going
	 * through the manager and building the playlist directly in onCreate, and it gates reloading
	 * in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the player are available;
	 * onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu runs, and kept null
	 * when that method removes the refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays
	 * it, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists in onCreate
	 * and saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo shows the info dialog until it is dismissed with OK or
	 * cancelled; saved so onCreate can tell a dialog was showing.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl cacheState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no accent colour yet; onCreate replaces it with AppDefaults.getDefaultColor, and it
	 * is passed to AppDefaults.getDefaultTitle for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * -1 means nothing pending. These two carry the chosen permission request code and track index
	 * across the confirm dialog, the system write-settings screen and the permission result,
	 * because those callbacks receive only a request code. The dismiss, cancel, denial and result
	 * paths reset both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the toolbar foreground colour. activeColor tints the controls and active indicators;
	 * inactiveColor tints indicators whose mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and disconnection; bindPending is true from
	 * each bindService call until onStop. Together they stop onStart from binding twice and let
	 * onStop unbind a connection that has not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Each of these switches gates both the entry onCreateItemContextMenu adds and the matching
	 * action in onContextItemSelected; shareOptionEnabled gates the share action in the options
	 * menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Blink phase for titleBlinker, flipped on every tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; showTrackInfo and the lookup error paths use it to leave task callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once, by
	 * whichever of onServiceConnected and refreshPlaylistView first finds both a playlist and a
	 * player, and is then set back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to the player. On connect it refreshes the mini player, reconciles the local and
	 * service playlists, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className,
	                                         IBinder svc) {
	        // The binder exposes the service through serviceReference; the null checks on
	        // audioService below cover a get() that yields null.
	        audioService = (AudioService)((ServiceBinder)svc).serviceReference.get();
	        serviceBound = true;

	        refreshPlaybackUi();
	        // A player already paused on this playlist makes the current time text blink right
	        // away.
	        if (audioService != null && isPlayingThisPlaylist() &&
	            audioService.getState() == AudioService.PlaybackState.Paused) {
	            startBlinking();
	        }

	        // If the service already holds a non-empty playlist that isSamePlaylist matches, the
	        // activity adopts the service's instance, with its current track and state, and shows
	        // it in the adapter. If the service holds nothing, the local playlist is handed to it.
	        // A service busy with a different playlist is left as it is.
	        if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null && servicePlaylist.size() != 0) {
	                if (playlist.isSamePlaylist(servicePlaylist)) {
	                    playlist = servicePlaylist;
	                    // The service's startIndex is reset and its auto-play switched off,
	                    // leaving playback to the explicit playTrackAt calls below.
	                    audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
	                }
	            } else {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
	                audioService.setAutoPlay(false);
	            }
	            // A track from the intent wins over autoPlayPending; both are cleared after one
	            // use so a later rebind does not restart playback.
	            if (autoPlayTrack >= 0) {
	                playTrackAt(autoPlayTrack);
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            } else if (autoPlayPending) {
	                playTrackAt(0);
	                autoPlayPending = false;
	            }
	        }
	        // Indicators are redrawn after the service exists because getShuffleMode and
	        // getRepeatMode can fall back to the service's modes.
	        updateModeIndicators();
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};
	/**
	 * Connection to the cache service; on disconnect it clears cacheBound and cacheState.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className,
	                                         IBinder aService) {
	        ServiceBinder binder = (ServiceBinder)aService;
	        audioCacheService = (AudioCacheService)binder.serviceReference.get();
	        cacheBound = true;

	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.loadAndMerge("Audio538462_cache.dat");
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        cacheState = null;
	    }
	};
	// Toggles the current time text so that it blinks while playback is paused.
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
	    @Override
	    public final void run() {
	        // Each tick applies the current phase and then flips it, so successive ticks alternate
	        // the current time text between hidden and shown: a tick with titleVisible false hides
	        // it, the next one shows it. stopBlinking forces it back to visible.
	        if (Audio538462.this.currentTimeView != null) {
	            int state = View.INVISIBLE;
	            if (Audio538462.this.titleVisible) {
	                state = View.VISIBLE;
	            }
	            Audio538462.this.currentTimeView.setVisibility(state);
	            Audio538462.this.titleVisible = !Audio538462.this.titleVisible;
	        }
	    }
	});
	/**
	 * Reposts itself through seekBar.postDelayed every 1000 ms only while the service reports
	 * playing, so the chain ends on pause or stop, and it also ends once onStop clears seekBar.
	 * refreshPlaybackUi starts a new chain.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {
	        if (Audio538462.this.audioService != null) {
	            if (Audio538462.this.seekBar != null) {
	                int pos = Audio538462.this.audioService.getPosition();
	                // -1 from getPosition means no position, and the time text then shows "0:00".
	                if (pos != -1) {
	                    Audio538462.this.seekBar.setProgress(pos);
	                    String timeText = TimeFormat.format(pos);
	                    Audio538462.this.setCurrentTimeText(timeText);
	                } else {
	                    Audio538462.this.seekBar.setProgress(pos);
	                    String timeText = "0:00";
	                    Audio538462.this.setCurrentTimeText(timeText);
	                }

	                if (Audio538462.this.audioService.isPlaying()) {
	                    Audio538462.this.seekBar.postDelayed(Audio538462.this.progressUpdater, 1000L);
	                }
	            }
	        }
	    }
	};
	/**
	 * Ids of the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog whose preparation
	 * starts the lookup, DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Used both as pendingPermissionRequest values and as the requestCode passed to
	 * requestPermissions, so onRequestPermissionsResult can map each back to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE_SET = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND_SET = 2;
	private static final int PERMISSION_REQUEST_ALARM_SET = 3;
	/**
	 * Keys in getPrefs holding enum names; reading back uses valueOf, which throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	private static final String PREFS_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_AUDIO_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult,
	 * not in onRequestPermissionsResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Builds the share text for an item. With title T, album A, artist R and year Y the result is
	 * "T (A, R, Y)". With only an artist it is "T (R)", and with only a year it is "T (Y)". A
	 * shareable item gets " " plus its URI appended. An item with no title gives just its URI. A
	 * null item, or one with neither title nor URI, gives an empty text; every other result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
	    String nowPlayingText = "";
	    if (item != null) {
	        String title = item.title;
	        if (title == null || title.length() <= 0) {
	            String uri = item.uri;
	            if (uri != null && uri.length() > 0) {
	                nowPlayingText = item.uri;
	            }
	        } else {
	            String album = item.album;
	            String artist = item.artist;
	            String year = item.year;

	            boolean albumSet = false;
	            if (album != null && album.length() > 0) {
	                albumSet = true;
	            }
	            boolean artistSet = false;
	            if (artist != null && artist.length() > 0) {
	                artistSet = true;
	            }
	            boolean yearSet = false;
	            if (year != null && year.length() > 0) {
	                yearSet = true;
	            }

	            // Worked case with no album: title "Song", artist "Band" and year "1999" take the
	            // last branch and give "Song (Band, 1999)".
	            if (albumSet || artistSet || yearSet) {
	                String appendText = title + " (";
	                if (albumSet) {
	                    appendText += album;
	                    if (artistSet) {
	                        appendText += ", " + artist;
	                    }
	                    if (yearSet) {
	                        appendText += ", " + year;
	                    }
	                } else if (!artistSet) {
	                    if (yearSet) {
	                        appendText += year;
	                    }
	                } else {
	                    appendText += artist;
	                    if (yearSet) {
	                        appendText += ", " + year;
	                    }
	                }
	                title = appendText + ")";
	            }

	            if (item.hasUrl()) {
	                if (title.length() > 0) {
	                    title += " ";
	                }
	                nowPlayingText = title + item.uri;
	            } else {
	                nowPlayingText = title;
	            }
	        }
	    }
	    // An empty text is returned as it is, so both share actions can detect it and substitute
	    // the default title.
	    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	private static String getEventName() {
	    return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Treats a device with no TelephonyManager as having a phone, and reports false only when the
	 * phone type is PHONE_TYPE_NONE. The result hides the ringtone context entry and blocks
	 * setting a ringtone in setRingtoneOrSound.
	 */
	private boolean hasPhoneRadio() {
	    boolean phoneEnabled = false;
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager == null) {
	        phoneEnabled = true;
	    } else {
	        int phoneType = telephonyManager.getPhoneType();
	        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
	            phoneEnabled = true;
	        }
	    }
	    return phoneEnabled;
	}
	/**
	 * Accepts only the ringtone, notification and alarm types used by setRingtoneOrSound. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
	    String name;
	    switch (type) {
	        case RingtoneManager.TYPE_RINGTONE:
	            name = getString(R.string.ringtone);
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            name = getString(R.string.notification_sound);
	            break;
	        case RingtoneManager.TYPE_ALARM:
	            name = getString(R.string.alarm_sound);
	            break;
	        default:
	            throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return name;
	}
	/**
	 * With color -1 the active colour comes from the toolbar theme swatch's primary colour, and
	 * stays as it was when the theme defines no toolbar_theme; any other value is used directly.
	 * The inactive colour starts equal to the active one and is then derived from the swatch when
	 * a toolbar theme exists. Play, pause, previous and next icons and the title and time texts
	 * take the active colour; both mode indicators start inactive until updateShuffleIndicator and
	 * updateRepeatIndicator recolour them.
	 */
	private void applyThemeColors(int color) {
	    if (color == -1) {
	        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	        if (toolbarThemeId != 0) {
	            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, toolbarThemeId));
	        }
	    } else {
	        activeColor = color;
	    }
	    inactiveColor = activeColor;

	    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	    if (toolbarThemeId != 0) {
	        inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, toolbarThemeId), activeColor);
	    }

	    ImageView iv = (ImageView)findViewById(R.id.play);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(activeColor, mode);
	    }

	    iv = (ImageView)findViewById(R.id.pause);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(activeColor, mode);
	    }

	    TextView tv = (TextView)findViewById(R.id.track_title);
	    if (tv != null) {
	        tv.setTextColor(activeColor);
	    }

	    tv = (TextView)findViewById(R.id.time_current);
	    if (tv != null) {
	        tv.setTextColor(activeColor);
	    }

	    iv = (ImageView)findViewById(R.id.prev);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(activeColor, mode);
	    }

	    iv = (ImageView)findViewById(R.id.next);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(activeColor, mode);
	    }

	    iv = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(inactiveColor, mode);
	    }

	    iv = (ImageView)findViewById(R.id.indicator_repeat);
	    if (iv != null) {
	        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	        iv.setColorFilter(inactiveColor, mode);
	    }

	    tv = (TextView)findViewById(R.id.time_total);
	    if (tv != null) {
	        tv.setTextColor(activeColor);
	    }
	}
	/**
	 * Stores the request and track first, because the permission result callback receives only the
	 * request code and reads the track from pendingPermissionTrack. With the storage permission
	 * already granted the sound is set at once and the pending pair cleared. Otherwise, when
	 * Android asks for a rationale, a confirm dialog explains the need and its OK button makes the
	 * request; without a rationale the request is made directly.
	 */
	private void handleStoragePermission(int request, int itemNumber) {
	    pendingPermissionRequest = request;
	    pendingPermissionTrack = itemNumber;
	    int permissionCheck = ContextCompat.checkSelfPermission(this,
	                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            String message = getString(R.string.file_save_permission_request);
	            // The listener reads pendingPermissionRequest when clicked rather than the request
	            // argument; Cancel, any other button, and cancelling the dialog clear the pending
	            // pair.
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                            ActivityCompat.requestPermissions(Audio538462.this,
	                                new String[] {
	                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
	                                }, pendingPermissionRequest);
	                            break;
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                            pendingPermissionRequest = -1;
	                            pendingPermissionTrack = -1;
	                            break;
	                    }
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	                @Override
	                public final void onCancel(DialogInterface dialog) {
	                    pendingPermissionRequest = -1;
	                    pendingPermissionTrack = -1;
	                }
	            };
	            showConfirmDialog(message, listener, cancelListener);
	        } else {
	            ActivityCompat.requestPermissions(this,
	                        new String[] {
	                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
	                        }, request);
	        }
	    } else {
	        // Only the three known request codes act; any other code does nothing, but the pending
	        // pair is still cleared.
	        switch (request) {
	            case PERMISSION_REQUEST_RINGTONE_SET:
	                setRingtoneOrSound(itemNumber, RingtoneManager.TYPE_RINGTONE);
	                break;
	            case PERMISSION_REQUEST_NOTIFICATION_SOUND_SET:
	                setRingtoneOrSound(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            case PERMISSION_REQUEST_ALARM_SET:
	                setRingtoneOrSound(itemNumber, RingtoneManager.TYPE_ALARM);
	                break;
	            default:
	                break;
	        }
	        pendingPermissionRequest = -1;
	        pendingPermissionTrack = -1;
	    }
	}
	/**
	 * True only for a non-null value that differs from lastBadHtml. For example, after a lookup
	 * for stream URI u fails and lastBadHtml is u, asking again for u gives false and the info
	 * dialog opens without a new query; a null argument also gives false.
	 */
	private boolean hasChangedStatus(String html) {
	    boolean changed = false;
	    if (html != null && !html.equals(lastBadHtml)) {
	        changed = true;
	    }
	    return changed;
	}
	/**
	 * False without a cache service or with a null or empty name; otherwise it checks that the
	 * file at the cache service's path for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String path) {
	    return audioCacheService != null && path != null && path.length() > 0 &&
	           new File(audioCacheService.getCachePath(path)).exists();
	}
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
	 * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAge) {
	    Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.LOAD",
	            null, this, Audio538462_PlaylistManager.class);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538462_playlist.json");
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
	}
	/**
	 * Android versions below API 23 have no runtime write-settings permission, so they count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
	    boolean canWriteSettings = true;
	    if (Build.VERSION.SDK_INT >= 23) {
	        canWriteSettings = Settings.System.canWrite(this);
	    }
	    return canWriteSettings;
	}
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; read-only and every other
	 * state give false.
	 */
	private static boolean isExternalStorageMounted() {
	    boolean mounted = false;
	    String mountPointState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(mountPointState)) {
	        mounted = true;
	    }
	    return mounted;
	}
	/**
	 * Keeps the request and track, then asks the user to grant the write-settings permission. OK
	 * opens the system screen for this app's package with ACTION_MANAGE_WRITE_SETTINGS_REQUEST,
	 * and onActivityResult continues to the storage permission step if access was granted. Cancel,
	 * other buttons and cancelling the dialog clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int request, final int itemNumber) {
	    pendingPermissionRequest = request;
	    pendingPermissionTrack = itemNumber;
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public final void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	                case DialogInterface.BUTTON_POSITIVE:
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
	                    startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST);
	                    break;
	                case DialogInterface.BUTTON_NEGATIVE:
	                default:
	                    pendingPermissionRequest = -1;
	                    pendingPermissionTrack = -1;
	                    break;
	            }
	        }
	    };
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	        @Override
	        public final void onCancel(DialogInterface dialog) {
	            pendingPermissionRequest = -1;
	            pendingPermissionTrack = -1;
	        }
	    };
	    String message = getString(R.string.write_settings_permission_request);
	    showConfirmDialog(message, listener, cancelListener);
	}
	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
	 * playing, paused or stopped; false without a service or a local playlist. The mini player,
	 * seeking and AudioServiceReceiver are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
	    boolean playing = false;
	    if (audioService != null && playlist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (playlist.isSamePlaylist(servicePlaylist)) {
	            playing = true;
	        }
	    }
	    return playing;
	}
	/**
	 * Null or empty messages are ignored. One Toast is created lazily and reused, so each call
	 * shows the new text on the same toast object.
	 */
	private void showToast(String message) {
	    if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
	    }
	}
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and commits
	 * the mode name to getPrefs synchronously. Because getRepeatMode reads that preference first,
	 * the stored value is what the indicator, the options menu and the next toggle see.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
	    if (audioService != null) {
	        audioService.setRepeatMode(mode);
	    }
	    if (playlist != null) {
	        playlist.repeatMode = mode;
	    }
	    updateRepeatIndicator(mode);
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREFS_AUDIO_REPEAT_MODE, mode.name());
	            editor.commit();
	        }
	    }
	    if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
	    }
	}
	/**
	 * Marks the index as current in the local playlist, then looks the item up through the
	 * adapter, so the index is a list position. Only when that item exists and a service is known
	 * is the playlist handed over and a play intent carrying TRACK_INDEX started; the local
	 * current index is changed even when nothing plays. recyclerView must already be set, which
	 * onCreate does.
	 */
	private void playTrackAt(int positionIndex) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(positionIndex);
	    }
	    AudioItem audioItem = null;
	    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	    if (adapter != null) {
	        audioItem = (AudioItem)adapter.getItem(positionIndex);
	    }
	    if (audioItem != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setAutoPlay(false);

	        Intent serviceIntent = new Intent(audioService.getPlayAction(),
	                                          null,
	                                          this,
	                                          audioService.getClass());
	        serviceIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", positionIndex);
	        startService(serviceIntent);

	        // Clearing titleView makes refreshPlaybackUi take its title branch and setTitleText
	        // look the view up again, so the new track's text replaces the old title.
	        titleView = null;
	        // Starting the service does not bind it; without a binding one is made here, and
	        // onServiceConnected refreshes the UI once it completes.
	        if (!serviceBound) {
	            bindPending = true;
	            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	        } else {
	            refreshPlaybackUi();
	        }
	    }
	}
	/**
	 * SHUFFLE only recolours the icon as active and leaves its drawable; every other mode resets
	 * the drawable and colours it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	    ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (iv != null) {
	        switch (shuffleMode) {
	            case SEQUENTIAL:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
	                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
	    }
	}
	/**
	 * The view is looked up once and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
	    if (currentTimeView == null)
	        currentTimeView = (TextView)findViewById(R.id.time_current);
	    if (currentTimeView != null) {
	        currentTimeView.setText(text);
	    }
	}
	/**
	 * Rebuilds the mini player from the service. seekBar is looked up again on every call because
	 * onStop clears it. Without a service, or with the service on another playlist, everything is
	 * reset to an empty "no track" state and the list is redrawn. Otherwise the bar is enabled,
	 * and when the service has a track the maximum, position, times and title are filled and the
	 * progress chain is restarted if playing.
	 */
	private void refreshPlaybackUi() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if (audioService == null || isPlayingThisPlaylist() == false) {
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	            updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTitleText(getString(R.string.no_track));
	            stopBlinking();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else {
	            seekBar.setEnabled(true);

	            if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
	                // The title is replaced only when no title view is cached, no status was set,
	                // or the status is the no_track string, so text already set by broadcasts or
	                // errors is kept.
	                if (titleView == null || statusText == null ||
	                    statusText.equals(getString(R.string.no_track))) {
	                    setTitleText(audioService.getNowPlayingText());
	                }

	                String progressText;
	                int position = audioService.getPosition();
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    progressText = TimeFormat.format(position);
	                } else {
	                    seekBar.setProgress(0);
	                    progressText = "0:00";
	                }

	                setCurrentTimeText(progressText);
	                int duration = audioService.getDuration();
	                // A duration of -1 means unknown and shows as "0:00".
	                if (duration != -1) {
	                    setTotalTimeText(TimeFormat.format(duration));
	                } else {
	                    setTotalTimeText("0:00");
	                }

	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            } else {
	                seekBar.setProgress(0);
	            }

	            // The listener is installed again on each refresh. It checks isPlayingThisPlaylist
	            // at drag time, since the service may have switched playlists after this refresh;
	            // when it has, only the time text follows the thumb and no seek is sent.
	            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    if (fromUser && Audio538462.this.audioService != null) {
	                        if (Audio538462.this.isPlayingThisPlaylist()) {
	                            Audio538462.this.audioService.seekTo(progress);
	                        }
	                        Audio538462.this.setCurrentTimeText(TimeFormat.format(progress));
	                    }
	                }

	                @Override
	                public final void onStartTrackingTouch(SeekBar seekBar) {
	                }

	                @Override
	                public final void onStopTrackingTouch(SeekBar seekBar) {
	                }
	            };
	            seekBar.setOnSeekBarChangeListener(listener);
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
	    }
	}
	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
	 * ALL_TRACKS the plain icon active; any other mode looks like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
	    ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
	    if (iv != null) {
	        switch (mode) {
	            case OFF:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ONE_TRACK:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ALL_TRACKS:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
	    }
	}
	/**
	 * Both modes come from the saved preferences first, so the indicators match what the options
	 * menu shows.
	 */
	private void updateModeIndicators() {
	    updateShuffleIndicator(getShuffleMode());
	    updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * Applies the mode to the local playlist and, when it exists, to the service's playlist,
	 * shuffling only when the new mode is SHUFFLE; then redraws the indicator, commits the mode
	 * name to getPrefs and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
	    if (playlist != null) {
	        playlist.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
	        }
	    }

	    Playlist servicePlaylist = null;
	    if (audioService != null) {
	        servicePlaylist = audioService.getPlaylist();
	    }
	    if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;

	        // The service playlist is only shuffled here when it was not already shuffled above.
	        if (mode == Playlist.ShuffleMode.SHUFFLE &&
	            (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
	            servicePlaylist.shuffle();
	        }
	    }
	    updateShuffleIndicator(mode);
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREFS_AUDIO_PLAYLIST_MODE, mode.name());
	            editor.commit();
	        }
	    }
	    if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
	    }
	}
	/**
	 * Uses the activity's own preferences file, separate from getPrefs; the stored index defaults
	 * to 0, the top of the list.
	 */
	private void restoreListPosition() {
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	        int listIndex = prefs.getInt("listIndex", 0);

	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
	        }
	    }
	}
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index when a playlist exists. onPause and the
	 * refresh action call it.
	 */
	private void saveListPosition() {
	    if (layoutManager == null) return;
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (index == RecyclerView.NO_POSITION) {
	        index = 0;
	    }
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putInt("listIndex", index);

	            if (playlist != null) {
	                prefsEditor.putString("playerState", playlist.playbackState.name());
	                prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            prefsEditor.commit();
	        }
	    }
	}
	/**
	 * The playlist object travels through the manager's static setCurrentPlaylist, not through the
	 * intent, which carries only the file name; it is set before the service is started.
	 */
	private void savePlaylistToFile() {
	    Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.SAVE",
	            null, this, Audio538462_PlaylistManager.class);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538462_playlist.json");
	    Audio538462_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has a phone radio; each failure
	 * shows its own long toast. When all pass, SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int positionIndex, int type) {
	    if (isExternalStorageMounted() == false) {
	        String typeName = getSoundTypeName(type);
	        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
	        Toast.makeText(Audio538462.this, message, Toast.LENGTH_LONG).show();
	    } else {
	        if (playlist != null) {
	            AudioItem audioItem = null;
	            if (playlist.isValidIndex(positionIndex)) {
	                audioItem = playlist.getItem(positionIndex);
	            }
	            if (audioItem != null) {
	                if (audioItem.trackType.isLiveStream()) {
	                    String typeName = getSoundTypeName(type);
	                    String message = getString(R.string.unable_to_set_live_stream, typeName);
	                    Toast.makeText(Audio538462.this, message, Toast.LENGTH_LONG).show();
	                } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
	                    Toast.makeText(Audio538462.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                } else {
	                    Intent intent = new Intent(Audio538462.this, SetRingtoneService.class);
	                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
	                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService(intent);
	                }
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	}
	private void setTotalTimeText(String text) {
	    if (totalTimeView == null)
	        totalTimeView = (TextView)findViewById(R.id.time_total);
	    if (totalTimeView != null) {
	        totalTimeView.setText(text);
	    }
	}
	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * otherwise the play button shows. For example, updatePlayPauseButtons(true) while the service
	 * plays another playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
	    boolean visible = false;

	    if (playing && isPlayingThisPlaylist()) {
	        visible = true;
	    }
	    if (playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);

	    if (playButton != null) {
	        if (visible) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
	    }

	    if (pauseButton == null)
	        pauseButton = (ImageButton)findViewById(R.id.pause);

	    if (pauseButton != null) {
	        if (visible) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            pauseButton.setVisibility(View.GONE);
	        }
	    }
	}
	/**
	 * Reads the saved name with SEQUENTIAL as the default, so it returns null only when getPrefs
	 * gives no preferences; a stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
	    SharedPreferences prefs = getPrefs();
	    Playlist.ShuffleMode mode;
	    if (prefs != null) {
	        String modeName = prefs.getString(PREFS_AUDIO_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
	        mode = Playlist.ShuffleMode.valueOf(modeName);
	    } else {
	        mode = null;
	    }
	    return mode;
	}
	/**
	 * Same as loadSavedShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
	    SharedPreferences prefs = getPrefs();
	    Playlist.RepeatMode mode;
	    if (prefs != null) {
	        String modeName = prefs.getString(PREFS_AUDIO_REPEAT_MODE,
	                                          Playlist.RepeatMode.OFF.name());
	        mode = Playlist.RepeatMode.valueOf(modeName);
	    } else {
	        mode = null;
	    }
	    return mode;
	}
	/**
	 * Collapses the refresh action view when the menu exists and always clears refreshSpinning, so
	 * a spinner requested before the menu was built is not replayed.
	 */
	private void stopRefreshSpinner() {
	    if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    refreshSpinning = false;
	}
	/**
	 * With the menu built the refresh action view is expanded at once; before that,
	 * refreshSpinning records the request for onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpinner() {
	    if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        refreshSpinning = false;
	    } else {
	        refreshSpinning = true;
	    }
	}
	/**
	 * Preferences file with a fixed name holding the shuffle and repeat modes; the list position
	 * goes to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
	    String prefsName = "com.music.SalmanKhanSongs.AudioActivity";
	    SharedPreferences prefs = getSharedPreferences(prefsName,
	                                                   Context.MODE_PRIVATE);
	    return prefs;
	}
	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
	 * latest text.
	 */
	private void setTitleText(String text) {
	    statusText = text;
	    if (titleView == null)
	        titleView = (TextView)findViewById(R.id.track_title);
	    if (titleView != null) {
	        titleView.setText(text);
	    }
	}
	/**
	 * The saved preference comes first; only when there are no preferences does it fall back to
	 * the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
	    Playlist.ShuffleMode mode = loadSavedShuffleMode();
	    if (mode == null) {
	        if (playlist != null) {
	            mode = playlist.shuffleMode;
	        } else if (audioService != null) {
	            mode = audioService.getShuffleMode();
	        } else {
	            mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
	    }
	    return mode;
	}
	/**
	 * Same order as getShuffleMode, ending with OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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
	/**
	 * Called from the lookup callbacks and error paths. It clears infoTask and pendingInfoItem at
	 * once, so cancelling the progress dialog afterwards finds no task, and posts the dialog work
	 * to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
	    infoTask = null;
	    pendingInfoItem = null;
	    if (handler != null) {
	        Runnable runnable = new Runnable() {
	            @Override
	            public final void run() {
	                // removeDialog discards the progress dialog so it is created afresh for the
	                // next lookup.
	                Audio538462.this.removeDialog(DIALOG_GET_TRACK_INFO);
	                String infoText = "";
	                if (metadata != null && metadata != StreamMetadata.empty()) {
	                    String eol = System.getProperty("line.separator");
	                    int length = metadata.getName().length();
	                    // A stream name is appended under the item title after two line
	                    // separators, so title "Live" and name "Station" give "Live", a blank
	                    // line, then "Station". Null metadata or StreamMetadata.empty() leaves
	                    // just the title and no stream section.
	                    if (length > 0) {
	                        Audio538462.this.trackInfoTitle = audioItem.title + eol + eol + metadata.getName();
	                    } else {
	                        Audio538462.this.trackInfoTitle = audioItem.title;
	                    }
	                    int stringId = R.string.metadata_status_offline;
	                    // Any non-zero online value counts as online.
	                    if (metadata.online != 0) {
	                        stringId = R.string.metadata_status_online;
	                    }
	                    String statusText = Audio538462.this.getString(stringId);
	                    String listenerText = Audio538462.this.getString(R.string.metadata_current_listeners,
	                                                                metadata.currentListeners,
	                                                                metadata.uniqueListeners);
	                    String peakListenerText = Audio538462.this.getString(R.string.metadata_peak_listeners,
	                                                                        metadata.peakListeners);
	                    String maxListenerText = Audio538462.this.getString(R.string.metadata_max_listeners,
	                                                                        metadata.maxListeners);
	                    String bitrateText = Audio538462.this.getString(R.string.metadata_bitrate,
	                                                                    metadata.bitrate);

	                    // The stream section lists status, current and unique listeners, peak,
	                    // maximum and bitrate, one per line.
	                    infoText = statusText + eol +
	                               listenerText + eol +
	                               peakListenerText + eol +
	                               maxListenerText + eol +
	                               bitrateText;
	                } else {
	                    Audio538462.this.trackInfoTitle = audioItem.title;
	                    infoText = "";
	                }
	                Audio538462.this.trackInfoShoutcast = infoText;
	                // Artist, album and year are cleared, so onPrepareDialog hides those sections
	                // for info built here, and the scroll offset is reset to the top.
	                Audio538462.this.trackInfoArtist = "";
	                Audio538462.this.trackInfoAlbum = "";
	                Audio538462.this.trackInfoYear = "";
	                Audio538462.this.trackInfoDescription = audioItem.description;
	                Audio538462.this.trackInfoScrollY = 0;

	                Audio538462.this.showingTrackInfo = true;
	                Audio538462.this.showDialog(DIALOG_TRACK_INFO);
	                Audio538462.this.hasChangedStatus(audioItem.uri);
	            }
	        };
	        handler.post(runnable);
	    }
	}
	/**
	 * Builds an empty playlist shell with this screen's name, automatic mode, the current shuffle
	 * and repeat modes and the class name as id, the same id onCreate gives a playlist built from
	 * resources. The shell goes to the manager through its static setter, and the intent asks it
	 * to fill the shell from the four resource arrays and save the file afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
	    Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.action.EXPAND",
	            null, this.getApplicationContext(), Audio538462_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.name = "Audio538462/playlist_3";
	    builder.autoMode = Playlist.AutoMode.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
	    builder.id = this.getClass().getName();
	    Audio538462_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538462_track_files);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538462_track_titles);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538462_track_descriptions);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538462_track_types);
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538462_playlist.json");
	    intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    startRefreshSpinner();
	}
	/**
	 * Creates the adapter on first use with this activity as both listeners, otherwise swaps in
	 * the current playlist, then restores the saved scroll position. Once both playlist and
	 * service exist it performs at most one auto-play, from autoPlayTrack or, failing that,
	 * autoPlayPending.
	 */
	private void refreshPlaylistView() {

	    if (recyclerView == null) return;

	    if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new AudioListAdapter(this,
	                                       this,
	                                       this,
	                                       playlist,
	                                       R.layout.audio_list_row_audio538462));
	    } else {
	        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	            adapter.setPlaylist(playlist);
	        }
	    }

	    restoreListPosition();
	    if (playlist != null && audioService != null) {
	        // autoPlayTrack is consumed even when the player state blocks playing, so it is tried
	        // only once.
	        if (autoPlayTrack >= 0) {
	            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            // Reads as isStopped() || (isPaused() && !samePlaylist). Auto-play starts only
	            // while the player is stopped, or is paused on another playlist.
	            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
	                playTrackAt(autoPlayTrack);
	            }
	            autoPlayTrack = -1;
	        } else {
	            if (!autoPlayPending) {
	                // Without any auto-play request nothing more is needed.
	                return;
	            }
	            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
	                playTrackAt(0);
	            }
	        }
	        autoPlayPending = false;
	    }
	}
	// Moves the freshly loaded playlist into the player, keeping the track the player is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
	    if (audioService != null && newPlaylist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null) {
	            Playlist.ensureLoaded();
	            // When the service playlist is the very object held here nothing needs moving.
	            // When PlaylistManagerReceiver calls this, the playlist field has already been set
	            // to newPlaylist, so this compares the service playlist with the new one.
	            if (!servicePlaylist.isIdentical(playlist)) {
	                // A service on another playlist keeps it: the method returns without handing
	                // newPlaylist over.
	                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
	                    return;
	                }
	                int newTrackIndex = servicePlaylist.getCurrentIndex();
	                // The service's own index is reused when it still names the service's current
	                // item; otherwise that item is located in newPlaylist by item, then by URI.
	                // For example, if the service index is 3 but its current item sits at 5 in
	                // newPlaylist, index 5 becomes current. When the item is not found,
	                // newPlaylist's index stays as it was.
	                if (newTrackIndex == -1 ||
	                    !AudioItem.isSameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
	                    AudioItem audioItem = audioService.getCurrentItem();
	                    if (audioItem != null) {
	                        newTrackIndex = newPlaylist.indexOf(audioItem);
	                        if (newTrackIndex == -1) {
	                            newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
	                        }
	                    } else {
	                        newTrackIndex = -1;
	                    }
	                }
	                if (newPlaylist.isValidIndex(newTrackIndex)) {
	                    newPlaylist.setCurrentIndex(newTrackIndex);
	                }
	            }
	            // The playback state is copied whenever the service had a playlist, including when
	            // it already held this one.
	            newPlaylist.playbackState = audioService.getState();
	        }
	        // A service with no playlist simply receives the new one, without any index or state
	        // being copied.
	        audioService.setPlaylist(newPlaylist);
	        audioService.startIndex = 0;
	    }
	}
	@Override
	protected boolean isDetailActivity() {
	    return false;
	}
	/**
	 * Runs each time a managed dialog is shown: it fills the info dialog, or starts the lookup
	 * behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    if (id == DIALOG_TRACK_INFO) {
	        // Each section, artist, album, year, stream statistics and description, shows its
	        // heading, rule and text only when its text is non-empty and hides all three
	        // otherwise. The title falls back to track_has_no_title.
	        if (showingTrackInfo && trackInfoView != null) {
	            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (tv != null) {
	                String titleText = getString(R.string.track_has_no_title);
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    titleText = trackInfoTitle;
	                }
	                tv.setText(titleText);
	            }

	            View headingView = trackInfoView.findViewById(R.id.artist_heading);
	            View hrView = trackInfoView.findViewById(R.id.artist_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (headingView != null) {
	                    headingView.setVisibility(View.VISIBLE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoArtist);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (headingView != null) {
	                    headingView.setVisibility(View.GONE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }

	            headingView = trackInfoView.findViewById(R.id.album_heading);
	            hrView = trackInfoView.findViewById(R.id.album_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (headingView != null) {
	                    headingView.setVisibility(View.VISIBLE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoAlbum);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (headingView != null) {
	                    headingView.setVisibility(View.GONE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }

	            headingView = trackInfoView.findViewById(R.id.year_heading);
	            hrView = trackInfoView.findViewById(R.id.year_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (headingView != null) {
	                    headingView.setVisibility(View.VISIBLE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoYear);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (headingView != null) {
	                    headingView.setVisibility(View.GONE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }

	            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            hrView = trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (headingView != null) {
	                    headingView.setVisibility(View.VISIBLE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoShoutcast);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (headingView != null) {
	                    headingView.setVisibility(View.GONE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }

	            headingView = trackInfoView.findViewById(R.id.description_heading);
	            hrView = trackInfoView.findViewById(R.id.description_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (headingView != null) {
	                    headingView.setVisibility(View.VISIBLE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoDescription);
	                    tv.setVisibility(View.VISIBLE);

	                    // The saved scroll offset is applied in a posted runnable so it runs after
	                    // the dialog has laid out the description text.
	                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (scroller != null) {
	                        scroller.post(new Runnable() {
	                                    @Override
	                                    public final void run() {
	                                        scroller.scrollTo(0, Audio538462.this.trackInfoScrollY);
	                                    }
	                        });
	                    }
	                }
	            } else {
	                if (headingView != null) {
	                    headingView.setVisibility(View.GONE);
	                }
	                if (hrView != null) {
	                    hrView.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	        }
	    } else if (id == DIALOG_GET_TRACK_INFO) {
	        // Live streams are queried with MetadataTask unless hasChangedStatus reports that this
	        // URI failed last time, in which case empty info is shown at once; a failed query
	        // records the URI in lastBadHtml. Other items use AssetMetadataTask for bundled assets
	        // and FileMetadataTask otherwise, and both report errors as empty info.
	        final AudioItem item = pendingInfoItem;
	        if (item != null) {
	            if (item.trackType.isLiveStream()) {
	                String url = item.uri;
	                if (hasChangedStatus(url)) {
	                    pendingInfoItem = item;
	                    MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener() {
	                        @Override
	                        public final void onResolved(StreamMetadata metadata) {
	                            Audio538462.this.showTrackInfo(item, metadata);
	                        }
	                        @Override
	                        public final void onError(String streamUrl, int errorCode) {
	                            Audio538462.this.lastBadHtml = item.uri;
	                            Audio538462.this.showTrackInfo(item, StreamMetadata.empty());
	                        }
	                    };
	                    MetadataTask task = new MetadataTask(callback);
	                    infoTask = task;
	                    task.execute(new String[] {url});
	                } else {
	                    showTrackInfo(item, StreamMetadata.empty());
	                }
	            } else {
	                pendingInfoItem = item;
	                MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener() {
	                    @Override
	                    public final void onResolved(StreamMetadata metadata) {
	                        Audio538462.this.showTrackInfo(item, metadata);
	                    }
	                    @Override
	                    public final void onError(String streamUrl, int errorCode) {
	                        Audio538462.this.showTrackInfo(item, StreamMetadata.empty());
	                    }
	                };
	                if (item.isAsset()) {
	                    AssetMetadataTask metaTask = new AssetMetadataTask(callback);
	                    infoTask = metaTask;

	                    try {
	                        String uri = item.uri;
	                        String assetFile;

	                        // The asset path is the playlist folder, "/" and the uri, so folder
	                        // "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
	                        // uses the uri alone.
	                        String thisFolder = playlist != null ? playlist.folder : null;
	                        if (thisFolder != null && !"".equals(thisFolder)) {
	                            assetFile = thisFolder + "/" + uri;
	                        } else {
	                            assetFile = uri;
	                        }
	                        metaTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFile)});
	                    } catch (IOException ioe) {
	                        ioe.printStackTrace();
	                        infoTask = null;
	                        pendingInfoItem = null;
	                        if (handler != null) {
	                            Runnable r = new Runnable() {
	                                @Override
	                                public final void run() {
	                                    Audio538462.this.showTrackInfo(item, StreamMetadata.empty());
	                                }
	                            };
	                            handler.post(r);
	                        }
	                    }
	                } else {
	                    FileMetadataTask fileTask = new FileMetadataTask(callback);
	                    infoTask = fileTask;
	                    fileTask.execute(new String[] {item.uri});
	                }
	            }
	        } else {
	            // With no pending item, a toast reports the failure instead of any dialog content.
	            if (handler != null) {
	                Runnable r = new Runnable() {
	                    @Override
	                    public final void run() {
	                        Audio538462.this.showingTrackInfo = false;
	                        Toast.makeText(Audio538462.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                };
	                handler.post(r);
	            }
	        }
	    }
	}
	/**
	 * Creates each managed dialog once; removeDialog makes the progress dialog be created again
	 * for the next lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    switch (id) {
	        case DIALOG_TRACK_INFO:
	            LayoutInflater factory = LayoutInflater.from(this);
	            // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
	            // its scroll position.
	            trackInfoView = factory.inflate(R.layout.audio_track_info,
	                                            null);
	            AlertDialog.Builder builder =
	                new AlertDialog.Builder(Audio538462.this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
	                    .setPositiveButton(android.R.string.ok,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public final void onClick(DialogInterface dialog, int which) {
	                                Audio538462.this.showingTrackInfo = false;
	                            }
	                        })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                            @Override
	                            public final void onCancel(DialogInterface dialog) {
	                                Audio538462.this.showingTrackInfo = false;
	                            }
	                        })
	                    ;
	            dialog = builder.create();
	            break;

	        case DIALOG_GET_TRACK_INFO:
	            ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the running lookup with interruption and
	            // forgets the pending item.
	            DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {
	                @Override
	                public final void onCancel(DialogInterface dialog) {
	                    if (Audio538462.this.infoTask != null) {
	                        Audio538462.this.infoTask.cancel(true);
	                        Audio538462.this.infoTask = null;
	                        Audio538462.this.pendingInfoItem = null;
	                        Audio538462.this.removeDialog(DIALOG_GET_TRACK_INFO);
	                    }
	                }
	            };
	            progress.setOnCancelListener(l);
	            break;

	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	    }
	    return dialog;
	}
	@Override
	protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!"com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            "com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action);
	        }
	    }
	}
	/**
	 * The same listener serves both buttons and tells them apart by the which argument; cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    int positive = android.R.string.ok;
	    int negative = android.R.string.cancel;
	    new AlertDialog.Builder(this).setMessage(message)
	            .setPositiveButton(positive, listener).setNegativeButton(negative, listener)
	            .setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Reacts to the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
	 * delivered playlist, PLAYLIST_NOT_LOADED starts an expansion, PLAYLIST_SAVED is ignored, and
	 * ERROR stops the spinner when its status is ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // autoPlay says whether the delivered playlist should also become the service's
	        // playlist. It is cleared when no service is bound, or when the service holds a
	        // non-null playlist other than the current one; a service with no playlist keeps it
	        // true.
	        boolean autoPlay = true;
	        if ("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            if (Audio538462.this.audioService == null ||
	                Audio538462.this.audioService.getPlaylist() != null &&
	                !Audio538462.this.audioService.getPlaylist().isSamePlaylist(Audio538462.this.playlist)) {
	                autoPlay = false;
	            }
	            // The saved modes are read before the field is replaced, so any fallback uses the
	            // old playlist, and are then applied to the new one.
	            Playlist.RepeatMode savedRepeatMode = Audio538462.this.getRepeatMode();
	            Playlist.ShuffleMode savedShuffleMode = Audio538462.this.getShuffleMode();
	            Playlist newPlaylist = Audio538462_PlaylistManager.getCurrentPlaylist();
	            if (newPlaylist != null) {
	                Audio538462.this.playlist = newPlaylist;
	                Audio538462.this.playlist.repeatMode = savedRepeatMode;
	                Audio538462.this.playlist.shuffleMode = savedShuffleMode;
	                // Order matters: the service sync uses the new field value, the list then
	                // shows it, and the playlist is written back through savePlaylistToFile.
	                Audio538462.this.syncServicePlaylist(Audio538462.this.playlist);
	                Audio538462.this.refreshPlaylistView();
	                Audio538462.this.updateModeIndicators();
	                Audio538462.this.savePlaylistToFile();

	                if (autoPlay) {
	                    // autoPlay can only be true here when audioService was non-null at the
	                    // check above.
	                    Audio538462.this.audioService.setPlaylist(Audio538462.this.playlist);
	                    Audio538462.this.audioService.startIndex = 0;
	                }
	                Audio538462.this.refreshPlaybackUi();
	                if (Audio538462.this.audioService != null && Audio538462.this.isPlayingThisPlaylist() &&
	                    Audio538462.this.audioService.getState() == AudioService.PlaybackState.Paused) {
	                    Audio538462.this.startBlinking();
	                }
	            }
	        } else if ("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // With no usable saved file the playlist is rebuilt from the resource arrays.
	            Audio538462.this.expandPlaylist();
	        } else if ("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            if (Audio538462.this.audioService == null ||
	                Audio538462.this.audioService.getPlaylist() != null &&
	                !Audio538462.this.audioService.getPlaylist().isSamePlaylist(Audio538462.this.playlist)) {
	                autoPlay = false;
	            }

	            Playlist.RepeatMode savedRepeatMode = Audio538462.this.getRepeatMode();
	            Playlist.ShuffleMode savedShuffleMode = Audio538462.this.getShuffleMode();
	            Playlist newPlaylist = Audio538462_PlaylistManager.getCurrentPlaylist();
	            if (newPlaylist != null) {
	                Audio538462.this.playlist = newPlaylist;
	                Audio538462.this.playlist.repeatMode = savedRepeatMode;
	                Audio538462.this.playlist.shuffleMode = savedShuffleMode;
	                // Same as the loaded case, but with no save, since expandPlaylist asked the
	                // manager to save after expanding, and with no mini-player refresh.
	                Audio538462.this.syncServicePlaylist(Audio538462.this.playlist);
	                Audio538462.this.refreshPlaylistView();
	                Audio538462.this.updateModeIndicators();

	                if (autoPlay) {
	                    Audio538462.this.audioService.setPlaylist(Audio538462.this.playlist);
	                    Audio538462.this.audioService.startIndex = 0;
	                }
	            }
	            // The spinner stops even when no playlist was delivered.
	            Audio538462.this.stopRefreshSpinner();
	        } else if (!"com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
	                   "com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusText = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
	            if (statusText != null) {
	                // The status extra must name a PlaylistStatus constant, since valueOf throws
	                // otherwise; only ERROR_EXPANDING has an effect.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	                switch (status) {
	                    case ERROR_EXPANDING:
	                        Audio538462.this.stopRefreshSpinner();
	                        break;
	                    default:
	                        break;
	                }
	            }
	        }
	    }
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	/**
	 * Mirrors the player's broadcasts into the mini player, ignoring all of them while the service
	 * is not on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (Audio538462.this.isPlayingThisPlaylist() == false) return;

	        if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
	            intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
	            // Enum.valueOf throws for a missing or unknown name, so the broadcast must carry a
	            // PlaybackState constant name.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	            switch (state) {
	                // Preparing shows the new title and the pause button and zeroes the progress;
	                // Stopped zeroes everything, shows play and blanks the title unless it reads
	                // no_track; Playing does a full refresh, which restarts the progress chain;
	                // Paused shows play and starts blinking.
	                case Preparing:
	                    if (Audio538462.this.audioService != null) {
	                        Audio538462.this.setTitleText(Audio538462.this.audioService.getNowPlayingText());
	                    }
	                    Audio538462.this.updatePlayPauseButtons(true);
	                    Audio538462.this.stopBlinking();
	                    if (Audio538462.this.seekBar != null) {
	                        Audio538462.this.seekBar.setProgress(0);
	                    }
	                    Audio538462.this.setCurrentTimeText("0:00");
	                    break;
	                case Stopped:
	                    if (Audio538462.this.seekBar == null) {
	                        Audio538462.this.seekBar = (SeekBar)Audio538462.this.findViewById(R.id.seekbar);
	                    }
	                    if (Audio538462.this.seekBar != null) {
	                        Audio538462.this.seekBar.setProgress(0);
	                    }
	                    Audio538462.this.setCurrentTimeText("0:00");
	                    Audio538462.this.updatePlayPauseButtons(false);
	                    Audio538462.this.stopBlinking();
	                    if (Audio538462.this.statusText != null &&
	                        Audio538462.this.statusText.equals(Audio538462.this.getString(R.string.no_track)) == false) {
	                        Audio538462.this.setTitleText("");
	                    }
	                    break;
	                case Playing:
	                    Audio538462.this.refreshPlaybackUi();
	                    Audio538462.this.updatePlayPauseButtons(true);
	                    Audio538462.this.stopBlinking();
	                    break;
	                case Paused:
	                    Audio538462.this.updatePlayPauseButtons(false);
	                    Audio538462.this.startBlinking();
	                    break;
	                default:
	                    break;
	            }

	            // The list is redrawn after every state change so each row can show the new state.
	            RecyclerView.Adapter adapter = Audio538462.this.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action)) {
	            if (Audio538462.this.seekBar != null) {
	                int pos = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
	                Audio538462.this.seekBar.setProgress(pos);
	                Audio538462.this.setCurrentTimeText(TimeFormat.format(pos));
	            }
	        } else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // An empty text becomes no_track. A non-empty text is blanked while the service is
	            // stopped, unless the title already reads no_track, matching the Stopped handling
	            // above.
	            String statusText = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
	            if (statusText == null || statusText.length() == 0) {
	                statusText = Audio538462.this.getString(R.string.no_track);
	            } else {
	                if (Audio538462.this.audioService != null &&
	                    Audio538462.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
	                    Audio538462.this.statusText != null &&
	                    Audio538462.this.statusText.equals(Audio538462.this.getString(R.string.no_track)) == false) {
	                    statusText = "";
	                }
	            }
	            Audio538462.this.setTitleText(statusText);
	        } else if (!"com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action) &&
	                   "com.music.SalmanKhanSongs.broadcast.ERROR".equals(action)) {
	            // Errors replace the title with the message; TRACK_CHANGED has no handling here.
	            String statusText = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
	            if (statusText != null) {
	                Audio538462.this.setTitleText(statusText);
	            }
	        }
	    }
	}
	@Override
	public final void onItemClick(int itemIndex) {
	    // Negative positions are ignored.
	    if (itemIndex < 0) return;
	    playTrackAt(itemIndex);
	    getEventName();
	    getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemNumber) {
	    // Group ids double as action selectors in onContextItemSelected, and the item id carries
	    // the track index: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
	    // Nothing is added for an invalid index; the track-info entry needs a non-null item, and
	    // the ringtone entry also needs a phone radio.
	    if (playlist != null && playlist.isValidIndex(itemNumber)) {
	        AudioItem item = playlist.getItem(itemNumber);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        if (ringtoneEnabled && hasPhoneRadio()) {
	            menu.add(1,
	                     itemNumber, 0,
	                     R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	            menu.add(2,
	                     itemNumber, 0,
	                     R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	            menu.add(3,
	                     itemNumber, 0,
	                     R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	            menu.add(4,
	                     itemNumber, 0,
	                     R.string.audio_context_menu_share);
	        }
	    }
	}
	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio538462_activity_title);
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
	protected boolean isToolbarEnabled() {
	    return true;
	}
	/**
	 * Only the write-settings result is handled: with access now granted and a request pending, it
	 * continues to the storage permission step, and without access the pending pair is cleared.
	 * super is called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST) {
	        if (canWriteSettings()) {
	            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
	                handleStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
	            }
	        } else {
	            pendingPermissionRequest = -1;
	            pendingPermissionTrack = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
    /**
     * Returns true for the actions handled here; everything else, including the repeat items when
     * there is no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // With a service that has a track, the share text is the service's now-playing
                // text, skipped when it reads no_track, plus the current item's URI when it has
                // one. Otherwise the local playlist's current item is formatted by
                // buildNowPlayingText. An empty result falls back to the default title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                        serviceText.length() > 0 &&
                        serviceText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          AppDefaults.getDefaultTitle(this,
                                                                     accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
	/**
	 * The menu item's group picks the action and its id is the track index. Groups 6 and 1 to 4
	 * come from onCreateItemContextMenu; groups 11 to 19 act on the cache service and the player.
	 * An item id of -1 and unknown groups go to the superclass, and every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    if (itemId == -1) {
	        return super.onContextItemSelected(item);
	    }
	    int groupId = item.getGroupId();
	    switch (groupId) {
	        case 6:
	            // Only the pending item is set here; showing the progress dialog makes
	            // onPrepareDialog start the lookup for it.
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null) {
	                    pendingInfoItem = audioItem;
	                    showDialog(DIALOG_GET_TRACK_INFO);
	                }
	            }
	            break;
	        case 1:
	            // Setting a sound needs the write-settings permission first; when it is missing,
	            // the request passes through the system screen and onActivityResult before
	            // reaching the storage permission step.
	            if (ringtoneEnabled) {
	                if (canWriteSettings()) {
	                    handleStoragePermission(PERMISSION_REQUEST_RINGTONE_SET, itemId);
	                } else {
	                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_SET, itemId);
	                }
	            }
	            break;
	        case 2:
	            if (notificationEnabled) {
	                if (canWriteSettings()) {
	                    handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_SET, itemId);
	                } else {
	                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_SET, itemId);
	                }
	            }
	            break;
	        case 3:
	            if (alarmEnabled) {
	                if (canWriteSettings()) {
	                    handleStoragePermission(PERMISSION_REQUEST_ALARM_SET, itemId);
	                } else {
	                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SET, itemId);
	                }
	            }
	            break;
	        case 4:
	            if (shareEnabled) {
	                Intent intent = null;
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(itemId);
	                    if (audioItem != null) {
	                        String shareText = buildNowPlayingText(audioItem);
	                        if (shareText.length() == 0) {
	                            shareText = getString(R.string.listening_to,
	                                                  AppDefaults.getDefaultTitle(this, accentColor));
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
	        // Downloads the item and attaches a PendingIntent that plays it afterwards. The play
	        // intent carries the track index, player type, playlist id, manager prefix, optional
	        // title and a PendingIntent that reloads the playlist file. Each PendingIntent gets a
	        // fresh code from RequestCodes.next(), so one request's extras are not replaced by
	        // another's. With the cache service bound the download is requested directly,
	        // otherwise through a DOWNLOAD intent.
	        case 11:
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	                    int requestCode = RequestCodes.next();
	                    Playlist currentPlaylist = playlist;
	                    String title = audioItem.title;
	                    Intent playIntent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY",
	                                                   null, this, AudioService.class);
	                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", itemId);
	                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
	                    if (currentPlaylist != null) {
	                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", currentPlaylist.id);
	                    }
	                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX",
	                                        Audio538462_PlaylistManager.getPrefix());
	                    if (title != null && !title.isEmpty()) {
	                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);
	                    }
	                    Intent loadIntent = Audio538462_PlaylistManager.createLoadIntent(this,
	                                                                                   "Audio538462_playlist.json");
	                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT",
	                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
	                    if (service != null) {
	                        if (audioCacheService != null) {
	                            audioCacheService.downloadFile(audioItem.uri, false, true, service);
	                        } else {
	                            Intent downloadIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
	                                                               null, getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
	                            downloadIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
	                            downloadIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", service);
	                            startService(downloadIntent);
	                        }
	                        getEventName();
	                        getActivityTitleForAnalytics();
	                    } else {
	                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
	                }
	            }
	            break;
	        // Queues a download without auto-play, through an intent when the cache service is not
	        // bound.
	        case 12:
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	                    if (audioCacheService == null) {
	                        Intent downloadIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
	                                                           null, getApplicationContext(), AudioCacheService.class);
	                        downloadIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
	                        downloadIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
	                        startService(downloadIntent);
	                    } else {
	                        audioCacheService.requestDownload(audioItem.uri);
	                    }
	                }
	            }
	            break;
	        // Cancelling needs the bound cache service; otherwise nothing happens.
	        case 13:
	            if (playlist != null && audioCacheService != null) {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null) {
	                    audioCacheService.cancelDownload(audioItem.uri);
	                }
	            }
	            break;
	        // Groups 14 and 15 both play the track.
	        case 14:
	        case 15:
	            playTrackAt(itemId);
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;
	        // Pause here, and stop in the next group, act only when this item is the current one
	        // in the service's playlist; other rows are ignored.
	        case 16:
	            if (audioService != null && playlist != null &&
	                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                audioService.startIndex = 0;
	                audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
	            break;
	        case 17:
	            if (audioService != null && playlist != null &&
	                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                audioService.startIndex = 0;
	                audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	            break;
	        // Rewinds: when this item is current in the service it is also sought to 0 in the
	        // player, and the stored progress is reset in the cache service when that is bound.
	        // The list is redrawn only if something changed.
	        case 18:
	            if (audioService != null && playlist != null) {
	                boolean changed = false;
	                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                    audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null) {
	                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
	                    }
	                    changed = true;
	                } else if (audioCacheService != null) {
	                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
	                    changed = true;
	                }
	                if (changed) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	            }
	            break;
	        // Deletes the cached file directly when the cache service is bound, otherwise through
	        // a DELETE intent.
	        case 19:
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null) {
	                    if (audioCacheService == null) {
	                        Intent deleteIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DELETE",
	                                                         null, getApplicationContext(), AudioCacheService.class);
	                        deleteIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
	                        startService(deleteIntent);
	                    } else {
	                        audioCacheService.deleteCachedFile(audioItem.uri);
	                    }
	                }
	            }
	            break;
	        default:
	            return super.onContextItemSelected(item);
	    }
	    return true;
	}
	/**
	 * Does nothing until the time view has been looked up; otherwise it stops the blinker and
	 * leaves the text visible whatever phase the blink was in.
	 */
	private void stopBlinking() {
	    if (titleBlinker != null && currentTimeView != null) {
	        titleBlinker.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
	    }
	}
	private void startBlinking() {
	    if (titleBlinker != null) {
	        titleBlinker.start();
	    }
	}
	/**
	 * A background of -1 leaves the controls background unchanged; the foreground colour always
	 * goes to applyThemeColors, where -1 means use the theme swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
	    if (bgColor != -1) {
	        toolbarColor = bgColor;
	        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
	            controlsLayout.setBackgroundColor(toolbarColor);
	        }
	    }
	    applyThemeColors(fgColor);
	}
	/**
	 * Coming back to an expandable playlist re-fetches it: an EXPANDED status expands it again, a
	 * SAVED status reloads the file with a maximum age of 86400000 ms (24 hours), and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();

	    if (playlistExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status =
	            Audio538462_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	            return;
	        }
	        if (status == PlaylistStatus.SAVED) {
	            loadPlaylistFromCache(86400000L);
	        }
	    }
	}
	/**
	 * Handles the mini-player buttons. Play hands the local playlist to the service and starts at
	 * its current index, or 0 without a playlist; pause and stop send the service's actions.
	 */
	@Override
	public void onClick(View v) {
	    if (v != null) {
	        switch (v.getId()) {
	            case R.id.play:
	                if (audioService != null) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
	                                                      null,
	                                                      this,
	                                                      audioService.getClass());
	                    int currentIndex = playlist != null?
	                        playlist.getCurrentIndex() : 0;
	                    serviceIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", currentIndex);
	                    serviceIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
	                    startService(serviceIntent);

	                    getEventName();
	                    getActivityTitleForAnalytics();
	                }
	                break;
	            case R.id.pause:
	                if (audioService != null) {
	                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
	                                                      null,
	                                                      this,
	                                                      audioService.getClass());
	                    startService(serviceIntent);
	                }
	                break;
	            case R.id.stop:
	                if (audioService != null) {
	                    Intent serviceIntent = new Intent(audioService.getStopAction(),
	                                                      null,
	                                                      this,
	                                                      audioService.getClass());
	                    startService(serviceIntent);
	                }
	                break;
	            case R.id.prev:
	                // Previous and next go through the service only while it is on this playlist;
	                // otherwise they just move the local playlist's cursor and redraw the list
	                // without starting playback.
	                if (isPlayingThisPlaylist()) {
	                    Intent i;
	                    i = new Intent(audioService.getPreviousAction(),
	                                   null,
	                                   this,
	                                   audioService.getClass());
	                    startService(i);
	                } else if (playlist != null) {
	                    playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                break;
	            case R.id.next:
	                if (isPlayingThisPlaylist()) {
	                    Intent i;
	                    i = new Intent(audioService.getNextAction(),
	                                   null,
	                                   this,
	                                   audioService.getClass());
	                    startService(i);
	                } else if (playlist != null) {
	                    playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                break;
	            case R.id.indicator_shuffle:
	                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
	                // SEQUENTIAL, each with its toast.
	                Playlist.ShuffleMode mode = getShuffleMode();
	                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
	                String modeText = getString(R.string.audio_shuffle_is_off);
	                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	                    newMode = Playlist.ShuffleMode.SHUFFLE;
	                    modeText = getString(R.string.audio_shuffle_is_on);
	                }
	                setShuffleMode(newMode, modeText);
	                break;
	            case R.id.indicator_repeat:
	                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
	                // toast.
	                Playlist.RepeatMode repeatMode = getRepeatMode();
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
	                break;
	        }
	    }
	}
	/**
	 * Sets up the controls and the list, restores saved dialog and title state, reads the
	 * auto-play extra, then obtains the playlist. If the manager is not already loading, an
	 * expandable playlist is requested from its file and any other playlist is built straight from
	 * the resource arrays; if it is loading, only the flags and spinner are set and the result
	 * arrives later by broadcast. Theme colours are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio538462_activity_title);

	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
	        // of one set by the stub.
	        stub.setInflatedId(-1);
	        if (stub.inflate() == null) {
	            stub.setVisibility(View.GONE);
	        }
	    }

	    if (playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) {
	        playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null)
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
	    }
	    ImageButton button = (ImageButton)findViewById(R.id.prev);
	    if (button != null) {
	        button.setOnClickListener(this);
	    }
	    button = (ImageButton)findViewById(R.id.next);
	    if (button != null) {
	        button.setOnClickListener(this);
	    }
	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (button != null) {
	        button.setOnClickListener(this);
	    }
	    button = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (button != null) {
	        button.setOnClickListener(this);
	    }

	    // The layout must contain R.id.recycler, since the view is used without a null check here
	    // and in several methods.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (accentColor == -1) {
	        accentColor = AppDefaults.getDefaultColor(this);
	    }

	    boolean showingInfo;
	    if (savedInstanceState != null) {
	        // showingInfo is also true when a lookup was pending, so a recreated activity treats
	        // the info dialog as showing.
	        showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = showingInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingInfoItem != null) {
	            showingInfo = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	            setTitleText(statusText);
	        }
	        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    } else {
	        showingInfo = false;
	    }

	    Intent intent = getIntent();
	    if (intent != null) {
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
	    }
	    autoPlayPending = false;

	    if (!Audio538462_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this,
	                                                   R.array.Audio538462_track_types,
	                                                   R.array.Audio538462_track_files);

	        if (playlistExpandable) {
	            needRefreshAction = true;
	            // A showing or pending info dialog passes a maximum age of 0 instead of 86400000
	            // ms.
	            loadPlaylistFromCache(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
	        } else {
	            // Non-expandable tracks are built synchronously with the same name and id that
	            // expandPlaylist uses, and shown at once.
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	            builder.name = "Audio538462/playlist_3";
	            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
	                                      R.array.Audio538462_track_files,
	                                      R.array.Audio538462_track_titles,
	                                      R.array.Audio538462_track_descriptions,
	                                      R.array.Audio538462_track_types);
	            resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
	            resourceBuilder.shuffleMode = getShuffleMode();
	            resourceBuilder.repeatMode = getRepeatMode();
	            resourceBuilder.id = this.getClass().getName();
	            playlist = resourceBuilder.build();
	            refreshPlaylistView();
	        }
	    } else {
	        if (savedInstanceState == null) {
	            // On a fresh start while the manager is busy both flags are recomputed; after
	            // recreation they were restored from the bundle above.
	            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
	                                                   R.array.Audio538462_track_types,
	                                                   R.array.Audio538462_track_files);
	        }
	        if (Audio538462_PlaylistManager.isExpanding(this)) {
	            startRefreshSpinner();
	        }
	    }

	    // Hardware volume keys control the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        // Records the display rotation at creation.
	        lastRotation = display.getRotation();
	    }

	    applyThemeColors(-1);
	}
	/**
	 * Binds the player once, guarded by serviceBound and bindPending, and registers each receiver
	 * whose field is null; onStop unbinds and unregisters them, so these steps run again on every
	 * start. When a bind was just requested, the final refresh runs before onServiceConnected and
	 * shows the empty state until that callback refreshes again.
	 */
	@Override
	public void onStart() {
	    super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

	    if (serviceBound == false && bindPending == false) {
	        bindPending = true;
	        Intent serviceIntent = new Intent("com.music.SalmanKhanSongs.audio.action.START",
	                                          null,
	                                          this,
	                                          AudioService.class);
	        serviceIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
	        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");
	        filter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
	        filter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
	        filter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
	    }

	    if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
	    }

	    if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.music.SalmanKhanSongs.Audio538462.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
	    }

	    refreshPlaybackUi();
	}
	@Override
	public void onResume() {
	    super.onResume();
	}
	/**
	 * The list position is saved on every pause.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    saveListPosition();
	    retainingInstance = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Cancels the running lookup and drops the pending item and the service reference before the
	 * superclass destroys the activity.
	 */
	@Override
	public void onDestroy() {
	    if (infoTask != null) {
	        infoTask.cancel(true);
	        infoTask = null;
	    }
	    pendingInfoItem = null;
	    audioService = null;

	    super.onDestroy();
	}
	/**
	 * The share action is forced into the toolbar with its icon when enabled, or removed
	 * otherwise. The refresh action is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareOptionEnabled) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }

	    if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning) {
	            startRefreshSpinner();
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
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * The track comes from pendingPermissionTrack, since the result carries only the request code.
	 * Denials do nothing, unknown codes go to the superclass, and every result clears the pending
	 * pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_RINGTONE_SET:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case PERMISSION_REQUEST_NOTIFICATION_SOUND_SET:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case PERMISSION_REQUEST_ALARM_SET:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    pendingPermissionRequest = -1;
	    pendingPermissionTrack = -1;
	}
	/**
	 * Saves the lookup item, the failed stream URI and all info dialog text. The scroll offset is
	 * read from the live view only while the dialog is showing; otherwise none is stored and
	 * onCreate restores 0. The keys must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
	    super.onSaveInstanceState(state);
	    if (pendingInfoItem != null)
	        state.putParcelable("GettingTrackInfo", pendingInfoItem);
	    state.putString("LastBad7Html", lastBadHtml);

	    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View sv = trackInfoView.findViewById(R.id.scrollview);
	        if (sv != null) {
	            trackInfoScrollY = sv.getScrollY();
	            state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }

	    state.putString("TrackInfoTitle", trackInfoTitle);
	    state.putString("TrackInfoAlbum", trackInfoAlbum);
	    state.putString("TrackInfoArtist", trackInfoArtist);
	    state.putString("TrackInfoYear", trackInfoYear);
	    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    state.putString("TrackInfoDescription", trackInfoDescription);
	    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	    state.putBoolean("NeedRefreshAction", needRefreshAction);

	    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    state.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
	    super.onRestoreInstanceState(savedInstance);
	}
	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
	 * when bound or binding, and unregisters every receiver, nulling the fields so onStart
	 * registers them again. Clearing titleView and seekBar makes the next refresh look them up
	 * again and ends the progress chain.
	 */
	@Override
	public void onStop() {

	    super.onStop();

	    if (playlistExpandable && !Audio538462_PlaylistManager.isBusy(this)) {
	        savePlaylistToFile();
	    }
	    if (cacheTask != null) {
	        cacheTask.cancel(true);
	        cacheTask = null;
	    }
	    if (serviceBound || bindPending) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        bindPending = false;
	    }
	    if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
	    }
	    titleView = null;
	    seekBar = null;
	    stopRefreshSpinner();
	}
	/**
	 * Checks the submenu items that match the current modes, read from preferences first; a repeat
	 * mode other than ONE_TRACK or ALL_TRACKS maps to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
	        SubMenu submenu = item.getSubMenu();
	        if (submenu != null) {
	            int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
	                ? R.id.shuffle_mode_off
	                : R.id.shuffle_mode_on;
	            MenuItem selItem = submenu.findItem(shuffleModeId);
	            if (selItem != null) {
	                selItem.setChecked(true);
	            }
	        }
	    }

	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
	        SubMenu submenu = item.getSubMenu();
	        if (submenu != null) {
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            int repeatModeId = R.id.repeat_mode_off;
	            switch (repeatMode) {
	                case ONE_TRACK:
	                    repeatModeId = R.id.repeat_mode_single;
	                    break;
	                case ALL_TRACKS:
	                    repeatModeId = R.id.repeat_mode_all;
	                    break;
	                default:
	                    break;
	            }
	            MenuItem selItem = submenu.findItem(repeatModeId);
	            if (selItem != null) {
	                selItem.setChecked(true);
	            }
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}
}
