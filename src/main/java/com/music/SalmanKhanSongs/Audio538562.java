/*
 * Shows a list of audio tracks and drives playback through a bound AudioService: play, pause,
 * previous and next buttons, a seek bar, a blinking time label, and shuffle and repeat indicators.
 * The activity and the service share one Playlist object whenever both hold the same playlist. The
 * playlist is either built straight from resource arrays or loaded and expanded by the playlist
 * manager service, which answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers three local receivers, and onStop unbinds them and saves
 * the playlist. Long-pressing a track offers track info, sharing, and setting it as a ringtone,
 * notification or alarm sound; the sound actions first pass the write-settings and storage
 * permission checks.
 */
package com.music.SalmanKhanSongs;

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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.music.SalmanKhanSongs.AudioListAdapter.ItemContextMenuListener;
import com.music.SalmanKhanSongs.AudioListAdapter.OnItemClickListener;
import com.music.SalmanKhanSongs.Playlist.AdvanceReason;
import com.music.SalmanKhanSongs.Playlist.RepeatMode;
import com.music.SalmanKhanSongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as click listener for its own control buttons, and as item-click and
 * context-menu listener for the AudioListAdapter it creates in refreshList, where it passes itself
 * in all three roles.
 */
public class Audio538562 extends AndromoActivity implements View.OnClickListener, OnItemClickListener, ItemContextMenuListener {
	static private boolean isFirstRun = true;
	/**
	 * One static checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	static private AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Reread from PodcastPreferences on every onStart, so it holds STREAM only until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;
	/**
	 * The item whose info is being fetched for progress dialog 3. It is saved as
	 * "GettingTrackInfo", so a recreated activity can tell that a fetch was running. It is cleared
	 * when the fetch ends, is cancelled or fails.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup returned StreamMetadata.empty().
	 * isNewBadHtml compares against it, so that stream's lookup is skipped the next time. It is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and also when needRefreshAction
	 * drops that item. While it is null, startRefreshAnimation only records its request in
	 * startProgressWhenReady.
	 */
	private  MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private  Playlist playlist;
	private AudioCacheControl cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppDefaults.getDefaultColor, and the
	 * share actions pass it to getDefaultTitle.
	 */
	int themeColor = -1;

	private int toolbarSwatchColor;

	/**
	 * These sound types are 1, 2 and 4. The permission request codes for the same actions are 1, 2
	 * and 3, so every path from a code to a type maps 3 to SOUND_TYPE_ALARM explicitly rather than
	 * passing the code through.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * These hold the sound request code and list index that wait for a permission answer. -1 in
	 * both means nothing is pending. Both are reset when the user declines or cancels, and after
	 * the action has run.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex =  -1;
	private Toast toast = null;
	/**
	 * Both colors keep this value only until applyToolbarColors replaces them from the toolbar
	 * theme or the swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding is true from the
	 * bindService call until onStop. Together they stop onStart and playTrackAt from binding
	 * twice, and they let onStop unbind even before the connection callback has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;

	private boolean showShareMenuItem = true;

	/**
	 * Flipped by the titleBlinker runnable on each call to decide the time label's next
	 * visibility.
	 */
	private boolean titleBlinkState = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * used up once, either by onServiceConnected or by refreshList, whichever finds both the
	 * playlist and the service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
	 * the views, and onSaveInstanceState stores them, so the dialog can be shown again after
	 * recreation without a new fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * True when the playlist comes from the playlist manager's load or expand steps rather than
	 * straight from resources. It controls loading in onCreate, reloading in onRestart and saving
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started once both the playlist and the service are available. Any
	 * pending autoPlayTrack takes priority, and both paths clear the flag.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	/**
	 * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts it then. The value is also kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and restored from the saved state.
	 */
	private boolean needRefreshAction;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to the playback service, bound in onStart and playTrackAt and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			// From here on the activity may call the service directly; audioService itself is only
			// cleared in onDestroy.
			serviceBound = true;

			// Update the screen
			updateSeekBar();
			// A paused service playing our playlist stops the current-time view's blink.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// isPlayingCurrentPlaylist is also true for a paused or stopped service, so the
				// state is checked here.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.stop();
					}
				}
			}

			// If there is no playlist in the audio service, give it the activity's playlist.
			if (playlist != null && audioService != null) {
				// An empty service playlist gets ours. startIndex is set to 0 and autoplay is
				// turned off, so the service waits for an explicit play intent instead of starting
				// on its own.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {

					// The service's playlist matches ours, so use the service's instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means both sides share one object, so
						// current-index and state changes made by the service show in the list
						// without copying. The adapter is repointed to that same object.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending autoplay request is honoured here when the service connects after the
				// playlist was ready. Both flags are cleared so refreshList won't start the track
				// a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				} else if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// Refreshed here because getShuffleMode and getRepeatMode can fall back to the
			// service's values now that it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			// Only this connection's callbacks change cacheServiceBound and cacheListener.
			cacheServiceBound = true;

			// Tell the cache service which cache files to use.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio538562_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the listener when the cache service goes away keeps nothing attached to a
			// dead service.
			cacheListener = null;
		}
	};
	private boolean cacheServiceBound;

	/**
	 * While BlinkController runs this runnable, each call flips the current-time label between
	 * visible and invisible. startTitleBlink starts it, and the paused state stops it.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = ! titleBlinkState;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and the time label. A position of -1
	 * shows "0:00". The runnable reposts itself only while the service is playing, so a pause or
	 * stop ends the loop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted through the seek bar, so the next tick runs on the UI thread with
						// the view still attached.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The result is "Audio" lower-cased plus "_event", which gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The title is followed by artist, album and year in parentheses, then the URL. Example: title
	 * "Song", album "Hits" and a URL gives "Song (Hits) <url>". With no title only the URL is
	 * used, and a non-empty result is wrapped in listening_to.
	 */
	private String buildTrackDescription(AudioItem item) {

		// Build a string with the title, artist, album, year and track URL
		String s = "";
		if (item != null) {

			// The title comes first
			String str = item.title;
			if (str != null && str.length() > 0) {
				s = str;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null &&  album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses hold the present fields among artist, album and year, joined by
				// ", ". Example: artist "A" and year "1999" with no album give "Song (A, 1999)";
				// year alone gives "Song (1999)".
				if (haveArtist || haveAlbum || haveYear) {
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += ", " + album;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveAlbum) {
						s += album;
						if (haveYear) {
							s += ", " + year;
						}
					} else {
						s += year;
					}
					s += ")";
				}

				// If there is a URL to the track, append it with a space
				if (item.hasUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				// Without a title the raw uri is used whether or not hasUrl() is true. With a
				// title, the URL is appended only when hasUrl() holds.
				str = item.uri;
				if (str != null && str.length() > 0) {
					s = item.uri;
				}
			}
		}

		// An empty string comes back for a null item or when both title and uri are empty; the
		// share callers then swap in a default title.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * The code and item are recorded before anything else, so the permission callbacks can finish
	 * the action. There are three paths: show a rationale dialog, request the storage permission
	 * directly, or run the sound action at once when the permission is already granted.
	 */
	private void setAsSoundWithPermission(int code, int item) {
		pendingRequestCode = code;
		pendingItemIndex = item;

		// Check for write permission
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case  DialogInterface.BUTTON_POSITIVE:
									// The sound code is reused as the permission request code, so
									// onRequestPermissionsResult cases 1 to 3 know which sound
									// type to set.
									ActivityCompat.requestPermissions(Audio538562.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex =  -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex =  -1;
						}
					});
			} else {
				// The answer arrives in onRequestPermissionsResult with code as its requestCode;
				// the pending fields are cleared there.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (code) {
				case 1:
					setAsRingtone(item, SOUND_TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(item, SOUND_TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(item, SOUND_TYPE_ALARM);
					break;
			}
			// The action has run, so nothing is left pending.
			pendingRequestCode = -1;
			pendingItemIndex =  -1;
		}
	}

	/**
	 * The result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * handled by PlaylistManagerReceiver. Callers pass 86400000 ms, one day (24 × 60 × 60 × 1000),
	 * or 0 when track info was being shown or fetched.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilli) {

		final String playlistName = "Audio538562_playlist.json";

		// Ask the PlaylistManager to load the saved playlist.
		Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.action.LOAD", null, this, Audio538562_PlaylistManager.class);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
		startService(intent);
	}

	/**
	 * Called from the metadata task listeners. It clears the task and item at once, then posts the
	 * dialog work to the handler, so the dialogs are touched only on the handler's thread. Artist,
	 * album and year are always set to "", so the dialog shows the title, the stream section and
	 * the description.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata loadResult) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Dismiss the progress dialog before showing the track info
				removeDialog(3);

				// Extract Shoutcast metadata if it was fetched, and found
				String shoutcastInfo = "";
				// The reference comparison detects the shared empty result. Example: title "Radio"
				// with stream name "Live" gives "Radio", two line breaks, then "Live"; with a
				// blank stream name the title stays alone.
				if (loadResult != null && loadResult != StreamMetadata.empty()) {
					String lineBreak = System.getProperty("line.separator");

					// Add the name in the Shoutcast stream if present
					if (loadResult.getName().length() > 0) {
						trackInfoTitle = item.title + lineBreak + lineBreak + loadResult.getName();
					} else {
						trackInfoTitle = item.title;
					}

					// Show Shoutcast information in a separate section
					shoutcastInfo = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcastInfo += lineBreak;
					shoutcastInfo += getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
					shoutcastInfo += lineBreak;
					shoutcastInfo += getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
					shoutcastInfo += lineBreak;
					shoutcastInfo += getString(R.string.metadata_max_listeners, loadResult.maxListeners);
					shoutcastInfo += lineBreak;
					shoutcastInfo += getString(R.string.metadata_bitrate, loadResult.bitrate);
				} else {
					trackInfoTitle = item.title;
				}

				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Fresh info always opens at the top. showDialog(2) leads to onPrepareDialog,
				// which copies these fields into the views.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary (inactive) color and SHUFFLE tints it
	 * with the accent color. Any other value resets both the icon and the tint and returns before
	 * the shared tint step.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:

					// Reset to the default drawable and color
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and the service's playlist, stores it as
	 * "PLAYLIST_MODE" for getSavedShuffleMode, updates the indicator, and shows a toast only for a
	 * non-empty message. Switching to SEQUENTIAL only sets the mode field; no reordering call is
	 * made here.
	 */
	private void setShuffleMode(ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Make the same updates on the service's playlist, shuffling it only if it
		// doesn't hold the same tracks as ours
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? ! servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the preferences already hold the new mode when
				// the next getShuffleMode call reads it.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the accent color. The tint applied at the end decides
	 * the final color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = secondaryColor;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:

					// Reset to the default drawable and color
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tells the service first, then the activity's playlist, then stores the mode as "REPEAT_MODE"
	 * so getSavedRepeatMode returns it from now on. A null or empty toast text shows nothing, as
	 * the options menu paths pass null.
	 */
	private void setRepeatMode(final RepeatMode repeat, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionRationale(String rationale,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when show is true and the service holds this playlist; otherwise
	 * the play button shows. Exactly one of the two buttons is visible whenever both exist.
	 * Missing references are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean show) {
		final boolean playing = (show && isPlayingCurrentPlaylist() ? true : false);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml. Example: while lastBadHtml is still
	 * null, every non-null URI counts as new, so the first lookup always runs.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * On OK, the system write-settings screen opens with request code 50. onActivityResult then
	 * checks canWriteSettings and retries setAsSoundWithPermission with the pending values
	 * recorded here.
	 */
	private void showWriteSettingsRationale(int code, int item) {
		pendingRequestCode = code;
		pendingItemIndex = item;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case  DialogInterface.BUTTON_POSITIVE:

								// Go to the settings activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A "package:" URI opens the settings entry for this app rather
								// than the general list.
								intent.setData(Uri.parse("package:" + "com.music.SalmanKhanSongs"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex =  -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex =  -1;
					}
				});
	}

	// Makes the service's copy of the playlist current, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (! servicePlaylist.isIdentical(playlist)) {
					// A service playing some other playlist keeps it; returning here skips the
					// setPlaylist call below.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept when it still points at the service's
					// current item. Otherwise the current item is searched in the new playlist,
					// first as an item, then by URI; no current item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// startIndex 0 matches every other place that hands the service a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queuing behind
	 * each other. Null or empty text shows nothing.
	 */
	private void showToast(final String s) {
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
	 * The 0xffffffff value, passed by onCreate, means the accent color should come from the
	 * toolbar theme's primary swatch color; if that theme attribute resolves to 0, the accent
	 * keeps its current value. The secondary color is derived from the swatch and the accent, or
	 * equals the accent without a theme. The playback controls and times get the accent, and the
	 * shuffle and repeat indicators get the secondary color.
	 */
	private void applyToolbarColors(int resolvedAccentColor) {
		final Context context = this;
		if (resolvedAccentColor == 0xffffffff) {
			int theme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
			if (theme != 0) {
				resolvedAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(context, theme));
				accentColor = resolvedAccentColor;
			}
		} else {
			accentColor = resolvedAccentColor;
		}

		secondaryColor = accentColor;
		int theme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(context, theme), accentColor);
		}

		// Shuffle and repeat indicators start with the inactive color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			 imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a cellular radio for ringtones only. The first failure shows a long toast and returns.
	 * Otherwise the item, the playlist folder and the type are passed to SetRingtoneService. type
	 * must be a SOUND_TYPE_* value, because getSoundTypeName throws for anything else.
	 */
	private void setAsRingtone(int index, int type) {

		// Make sure storage is ready
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be set as a sound.
		if (item.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds skip this check; only ringtones need a phone radio.
		if (! hasCellularRadio() && type == SOUND_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the playlist's current index, then gets the item through the list adapter. With no
	 * adapter or no service nothing is sent; without a recyclerView this method cannot run. The
	 * service receives the playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
			startService(intent);

			// Make sure the service is bound. If already bound, just update the display.
			trackTitleView = null;

			if (! serviceBound) {
				serviceBinding = true;
				// The same play intent is used for binding; BIND_AUTO_CREATE creates the service
				// if needed, and onServiceConnected then refreshes the display.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Only the three SOUND_TYPE_* bit values are accepted. The request codes 1 to 3 are not type
	 * values; 3 in particular makes this method throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resID;
		switch (type) {
			case SOUND_TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resID);
	}

	/**
	 * statusText is stored even when the view is missing. It is saved with the instance state, and
	 * several places compare it with the no_track string.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * A track-less playlist carrying the name, the modes and the class name as id becomes the
	 * manager's current playlist. The EXPAND intent then passes the four resource arrays, the save
	 * file name and a request to save afterwards. The PLAYLIST_EXPANDED broadcast delivers the
	 * result and stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538562_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio538562/playlist_8";
		builder.autoMode = Playlist.AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio538562_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538562_track_files);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538562_track_titles);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538562_track_descriptions);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538562_track_types);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538562_playlist.json");
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, passing this as context and as both listeners; later
	 * calls only give the existing adapter the current playlist. The saved scroll position is
	 * restored, and then any pending autoplay request is used.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538562));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previously saved list position
		restoreListPosition();

		// Start a requested track unless the service is busy with this playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. The track is started if the service is stopped, or if
				// it is paused on a different playlist. Example: paused on this same playlist, so
				// nothing starts. Either way the request is used up.
				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsPlaylistRefresh = false;
			} else if (needsPlaylistRefresh) {
				// This uses the same stopped-or-paused-elsewhere rule as the branch above, but for
				// track 0.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
					playTrackAt(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * This named file is shared by the shuffle and repeat settings. The list position lives apart
	 * in the activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity", MODE_PRIVATE);
	}

	// Safe version of AudioService.getRepeatMode().
	private RepeatMode getRepeatMode() {

		// Try to get the mode from preferences
		RepeatMode repeat = getSavedRepeatMode();

		// If not saved, get the mode from the playlist. If there is none
		// get it from the service.
		if (repeat == null) {
			// getSavedRepeatMode returns OFF rather than null when nothing is stored, so the
			// playlist, service and OFF branches run only when no preferences object is returned.
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * The order is: saved preference, then the playlist, then the service, then SEQUENTIAL. As
	 * with repeat, the saved value defaults to SEQUENTIAL, so the later branches run only without
	 * a preferences object.
	 */
	private ShuffleMode getShuffleMode() {

		// Try to get the mode from preferences
		ShuffleMode mode = getSavedShuffleMode();

		// If not saved, get the mode from the playlist. If there is none
		// get it from the service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The stored text comes from RepeatMode.name() in setRepeatMode. Enum.valueOf throws
	 * IllegalArgumentException for any string that names no constant.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode s = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			s = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return s;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode s = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			s = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return s;
	}

	/**
	 * The default position 0 scrolls to the top when nothing was saved.
	 */
	private void restoreListPosition() {

		// Restore the previous list position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. NO_POSITION, for example on an empty list, is stored as
	 * 0, so restoreListPosition always gets a valid start. The playlist's playback state and
	 * current index are written beside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * callers that care about the state check it separately.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the grant is assumed, so the value is always true there.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;

		// From Marshmallow on, writing system settings needs a special grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = android.provider.Settings.System.canWrite(this);
		}

		return granted;
	}
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so only a device that reports
		// PHONE_TYPE_NONE is treated as having no radio.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the progress. Before the menu exists, the
	 * request waits in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {

		// The menu item may not be ready yet
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressWhenReady = true;
		}

	}

	/**
	 * The pending flag is also cleared, so a later onCreateOptionsMenu won't start the animation
	 * again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it. Either the controls
	 * are reset to a no-track state, or the bar is set from the service's duration and position,
	 * the one-second updater starts while playing, and the play and pause buttons are set.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// If not playing, disable the seek bar and position indicators
		if (audioService == null || ! isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			// The blinking label marks that nothing of this playlist is loaded in the service.
			startTitleBlink();

			// Refresh the list so no item shows as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		// If playing, update position and time display
		final AudioService service = audioService;
		// Past the early return, audioService is non-null, because isPlayingCurrentPlaylist needs
		// it; so the final service.isPlaying() call has an object.
		if (service != null && service.hasTrack()) {
			seekBar.setMax(service.getDuration());

			// The title is replaced only when no view is cached, no text is set, or the text is
			// the no_track string; other text already shown, such as an error message, is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(service.getNowPlayingText());
			}

			// Initialize the seek bar's seek position and set the total time display.
			int pos = service.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			pos = service.getDuration();
			if (pos != -1) {
				setTotalTime(TimeFormat.format(pos));
			} else {
				setTotalTime("0:00");
			}

			// Start the task to update the position once per second if playing
			if (service.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is replaced on every call. Only user drags act: they seek the service when
		// it holds this playlist, and they update the time label either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Set the play/pause buttons. If playing, show pause button.
		updatePlayPauseButtons(service.isPlaying());
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, set before the
	 * SAVE intent is sent. PLAYLIST_SAVED is received but not acted on.
	 */
	private void savePlaylist() {

		// Make sure the playlist is saved to storage.
		Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.action.SAVE", null, this, Audio538562_PlaylistManager.class);
		intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538562_playlist.json");
		Audio538562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		// Nothing starts without the time view, which setCurrentTime creates lazily.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the list position and its group id selects the action;
	 * onContextItemSelected reads both. The track info entry appears only when the item exists,
	 * and the ringtone entry only on devices with a cellular radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Group ids: 6 = track info, 1 = ringtone, 2 = notification, 3 = alarm, 4 = share
		if (playlist != null && playlist.isValidIndex(position)) {
			// Create the context menu
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4,  position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resID = R.string.Audio538562_activity_title;
		return getString(resID);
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
		return  getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The reachability answer comes from the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from showWriteSettingsRationale. The settings screen returns whatever the
		// user chose, so canWriteSettings decides. On success, the retry may still stop at the
		// storage permission check.
		if (requestCode == 50) {

			// This comes back regardless of whether the user provided the permission.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and plays its current index, or 0 with no playlist.
	 * Pause and stop only send the action. Previous and next go through the service when it holds
	 * this playlist; otherwise they move the playlist's own index and redraw the list without
	 * playing. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat modes: Off, One, All
			RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateItemContextMenu, and -1 goes to super.
	 * Service intents are collected in actionIntent and started once at the end. Groups 11 to 19
	 * are handled here, although the menu built above adds only groups 1, 2, 3, 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean b = true;
		boolean sendAction = false;
		final int itemID = item.getItemId();
		if (itemID != -1) {
			Intent actionIntent = null;
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (allowRingtone) {
						// Two permission gates run in order: write-settings is checked here, and
						// storage inside setAsSoundWithPermission.
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, itemID);
						} else {
							showWriteSettingsRationale(1, itemID);
						}
					}
					break;

				case 2: // Notification sound
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, itemID);
						} else {
							showWriteSettingsRationale(2, itemID);
						}
					}
					break;

				case 3: // Alarm sound
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, itemID);
						} else {
							showWriteSettingsRationale(3, itemID);
						}
					}
					break;

				case 4: // Share
					if (allowShare) {
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemID);
							if (audioItem != null) {
								String msg = buildTrackDescription(audioItem);
								// An empty description, meaning no title and no URI, is replaced
								// by the default title in the listening_to text.
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeColor));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
								actionIntent = intent;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (actionIntent != null) {
							startActivity(actionIntent);
							// Clearing it keeps the ACTION_SEND intent from also reaching the
							// startService call after the switch.
							actionIntent = null;
						}
					}
					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Showing dialog 3 leads to onPrepareDialog, which starts the metadata
							// fetch for trackInfoItem.
							showDialog(3);
						}
					}
					break;

				case 11: { // Play from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream()) {

							// Two separate request codes keep the play and load PendingIntents
							// from matching each other, since the system treats PendingIntents
							// with the same component, action and request code as the same one.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							// Create an intent to play the item.
							Intent playIntent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", itemID);
							playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio538562_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty()) {
								playIntent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);
							}

							// Put the Intent to load the playlist.
							Intent loadIntent = Audio538562_PlaylistManager.createLoadIntent(this, "Audio538562_playlist.json");
							int playlistRequest = RequestCodes.next();
							PendingIntent loadPlaylistIntent = PendingIntent.getService(this, playlistRequest, loadIntent, 0);
							playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

							// Wrap the action intent in a PendingIntent
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							// Download the item, then play it.
							if (pendingIntent != null) {
								// Without a bound cache service, a DOWNLOAD intent starts it and
								// passes the autoplay PendingIntent; otherwise the call goes
								// straight to the service.
								if (audioCacheService == null) {
									Intent dlIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(dlIntent);
								} else {
									audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
								}
								sendAction = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;

				case 12: // Download to cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream()) {
							if (audioCacheService == null) {
								Intent dlIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
								// A download for an unbound service is started by the generic
								// startService step after the switch.
								actionIntent = dlIntent;
							} else {
								audioCacheService.requestDownload(audioItem.uri);
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19: // Clear cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent dlIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
								actionIntent = dlIntent;
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;

				case 14: // Set start position
				case 15: // Set end position
					// Groups 14 and 15 both just play the selected track.
					playTrackAt(itemID);
					sendAction = true;
					break;

				case 16: // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop apply only when the selected row is the current track of
						// the playlist the service holds.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							actionIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							actionIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
						}
					}
					break;

				case 18: // Clear playback position
					boolean changed = false;
					// For the service's current track, the playback is moved back to 0 and any
					// cached progress is reset. For any other track, only the cache service's
					// stored progress is reset. The list is redrawn only when something changed.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;

				default:
					b = super.onContextItemSelected(item);
					break;
			}

			// If there is an action intent to send to a service, do it now.
			if (actionIntent != null) {
				startService(actionIntent);
			}

			if (sendAction) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else {
			b = super.onContextItemSelected(item);
		}

		return b;
	}

	/**
	 * Steps run in this order: toolbar title, inflating the controls, click listeners, the list,
	 * restoring the saved state, and reading the autoplay extra. The playlist is then prepared:
	 * while the manager is busy, the activity waits for its broadcast. An expandable playlist is
	 * loaded asynchronously. Any other is built from resources at once. Volume keys, the ad, the
	 * rotation and the colors come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio538562_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated layout keeps the id given in its own
			// layout file.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Recycler view requires a layout manager to work
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppDefaults.getDefaultColor(this);
		}

		boolean hasSavedInstance = (savedInstanceState != null);

		boolean isGettingTrackInfo = false;
		if (hasSavedInstance) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a fetch was in progress when the state was saved; the reload
			// below then uses max age 0.
			isGettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistRefresh = false;

		// If the playlist is being loaded or expanded, wait for the broadcast to come
		// back here to do the list adapter set up.
		boolean playlistBusy = Audio538562_PlaylistManager.isLoadingOrExpanding(this);
		if (! playlistBusy) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio538562_track_types, R.array.Audio538562_track_files);
			if (playlistExpandable) {
				// Expandable playlists keep the refresh menu item.
				needRefreshAction = true;

				// Load the saved playlist; reload at once if track info is being shown.
				loadPlaylistWithMaxAge(showingTrackInfo || isGettingTrackInfo ? 0 : 86400000L);
			} else {

				// Create the playlist from the file names, titles and descriptions.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio538562/playlist_8";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio538562_track_files,
							R.array.Audio538562_track_titles,
							R.array.Audio538562_track_descriptions,
							R.array.Audio538562_track_types
						);
				resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// The playlist is built synchronously, so refreshList can fill the adapter at
				// once; autoplay waits for onServiceConnected if the service isn't bound yet.
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {

			// On a fresh start the value is computed; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio538562_track_types, R.array.Audio538562_track_files));
			}

			// If the playlist is being expanded, start the refresh animation
			if (Audio538562_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let the volume buttons control the media stream's volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the initial display orientation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The sentinel takes the colors from the toolbar theme; onToolbarSwatchReady later calls
		// this again with the resolved accent.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * The framework creates each managed dialog once and calls onPrepareDialog before every show.
	 * removeDialog(3) discards the progress dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog ids: 2 = track info, 3 = getting track info
		switch (id) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// A cancel with no running task does nothing, not even removing the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState look up its child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder newDialogBuilder = new AlertDialog.Builder(this);
				dialog = newDialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}}).create();

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar; when showShareMenuItem is false it is
		// removed entirely.
		if (showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave b false are also passed to super. That includes the shuffle items, which
	 * are handled here first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				b = true;

				break;

			case R.id.share:

				// TODO: This is a duplicate of the share code in onContextItemSelected()
				String msg = "";
				// The share text is taken first from the service's now-playing text plus the
				// current item's URL, then from the playlist's current item, then from the default
				// title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					msg = buildTrackDescription(audioItem);
				}

				// Without a current track, use the default message
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				b = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				b = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				b = false;
				break;

			case R.id.refresh:
				// The position is saved before expanding, so refreshList scrolls back to it after
				// PLAYLIST_EXPANDED.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				b = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					b = true;
				} else {
					b = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					b = true;
				} else {
					b = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					b = true;
				} else {
					b = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				b = true;
				break;

			default:
				b = false;
				break;
		}

		if (! b) {
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the current list position.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream info, description) shows its
	 * heading, divider and text only when its string is non-empty. showTrackInfo blanks artist,
	 * album and year, so those show only from restored state that holds text. For dialog 3 the
	 * metadata fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				// Title
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View textView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView textEdit = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
					if (textEdit != null) {
						textEdit.setText(trackInfoArtist);
						textEdit.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (dividerView != null) { dividerView.setVisibility(View.GONE); }
					if (textEdit != null) { textEdit.setVisibility(View.GONE); }
				}

				// Album
				textView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textEdit = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
					if (textEdit != null) {
						textEdit.setText(trackInfoAlbum);
						textEdit.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (dividerView != null) { dividerView.setVisibility(View.GONE); }
					if (textEdit != null) { textEdit.setVisibility(View.GONE); }
				}

				// Year
				textView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textEdit = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
					if (textEdit != null) {
						textEdit.setText(trackInfoYear);
						textEdit.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (dividerView != null) { dividerView.setVisibility(View.GONE); }
					if (textEdit != null) { textEdit.setVisibility(View.GONE); }
				}

				// Shoutcast Status
				textView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textEdit = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
					if (textEdit != null) {
						textEdit.setText(trackInfoShoutcast);
						textEdit.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (dividerView != null) { dividerView.setVisibility(View.GONE); }
					if (textEdit != null) { textEdit.setVisibility(View.GONE); }
				}

				// Description
				textView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textEdit = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
					if (textEdit != null) {
						textEdit.setText(trackInfoDescription);
						textEdit.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (dividerView != null) { dividerView.setVisibility(View.GONE); }
					if (textEdit != null) { textEdit.setVisibility(View.GONE); }
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				// Live streams use MetadataTask on the URI unless that URI is already known to
				// return the empty result. Assets use an AssetMetadataTask on an opened file
				// descriptor, and other tracks use FileMetadataTask on the URI.
				if (trackItem.trackType.isLiveStream()) {

					// Fetch the stream metadata, unless this URL is already known to
					// return bad HTML; then show the track info without it.
					if (isNewBadHtml(trackItem.uri)) {
						trackInfoItem = trackItem;

						MetadataTask.ResolveListener trackInfoListener = new MetadataTask.ResolveListener() {
							@Override
							public final void onResolved(StreamMetadata loadResult) {
								// Remembering the URI makes the next request for the same stream
								// skip the lookup and show the info directly.
								if (loadResult != null && loadResult == StreamMetadata.empty()) {
									lastBadHtml = trackItem.uri;
								}

								trackInfoTask = null;
								showTrackInfo(trackItem, loadResult);
							}

							@Override
							public final void onCancelled() {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						};

						// Call the task to load the metadata.
						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = trackItem;
					MetadataTask.ResolveListener trackInfoListener = new MetadataTask.ResolveListener() {
						@Override
						public final void onResolved(StreamMetadata loadResult) {
							trackInfoTask = null;
							showTrackInfo(trackItem, loadResult);
						}

						@Override
						public final void onCancelled() {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					};

					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String path = trackItem.uri;
							// The playlist folder becomes a path prefix. Example: folder "music"
							// and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
							// the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder)) {
								path = folder + "/" + trackItem.uri;
							}
							AssetManager assetManager = getAssets();
							AssetFileDescriptor afd = assetManager.openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {
							// If the asset can't be opened, the state is cleared and the progress
							// dialog is removed; no info dialog is shown.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
							return;
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(trackInfoListener);
						trackInfoTask = fileTask;
						fileTask.execute(trackItem.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Marks the submenu entries that match the current shuffle and repeat modes; a repeat mode
	 * outside the three known values marks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the checked state of these items based on preferences

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffle = getShuffleMode();
				item = subMenu.findItem(shuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeat = getRepeatMode();
				int id;
				switch(repeat) {
					case OFF:
						id = R.id.repeat_mode_off; break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all; break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setAsSoundWithPermission and use the pending item index recorded
		// there. The pending state is cleared on every path, including the default one.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, SOUND_TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex =  -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only playlists from the manager are refreshed. An EXPANDED status expands again, SAVED
		// loads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio538562_PlaylistManager.getStatus(this);

			// An expanded playlist is expanded again; a saved one is loaded.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
		// Marks that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the ones read in onCreate. The scroll offset is read from the dialog
	 * only while it is showing; otherwise no scroll value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// lastBadHtml can be null meaning never set, or not null
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

	/**
	 * Binds the playback service with a START intent; BIND_AUTO_CREATE creates it if needed. The
	 * three local receivers are registered, and updateSeekBar shows the no-track state until the
	 * connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the preferred player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the Audio service
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Get locally broadcast messages.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && ! Audio538562_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// End the cache task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service isn't stopped here, so it keeps playing in the background.
		if (serviceBound || serviceBinding) {
			// Unbinding is also done while a bind is still pending, since bindService has been
			// called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stop listening for locally broadcast events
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

		// Views are looked up again after restart, and the animation is stopped together with its
		// pending flag.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int resolvedAccentColor) {
		// -1 means no swatch is available, so the controls' background is left unchanged; the
		// accent colors are applied either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			// Make the color of the media controls the same as the swatch color
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(resolvedAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (! "com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist,
	 * apply the saved modes, sync it with the service and refresh the list; LOADED also saves it
	 * and updates the seek bar. NOT_LOADED starts an expansion, and an ERROR broadcast with
	 * ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is computed before playlist is replaced, so it compares the service with
				// the previous playlist. A service with no playlist also counts as a match.
				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Apply the repeat and shuffle modes from our preferences to the loaded playlist.
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio538562_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// If our playlist matches the service's playlist, tell the service to use it.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.stop();
							}
						}
					}
				}
			} else if ("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			} else if ("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Apply the repeat and shuffle modes from our preferences to the expanded playlist.
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio538562_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If our playlist matches the service's playlist, tell the service to use it.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.music.SalmanKhanSongs.Audio538562.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status string
					// that names no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
	 * buttons, the blink and the seek bar, then redraws the list. POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action)) {
				// If the state is Preparing or Playing, show the pause button, otherwise show play button:
				// and if the state is Stopped, reset the seek bar
				String stateStr = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
				intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:

						updateSeekBar();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.stop();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();

						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, other text is blanked,
				// unless no_track is already showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {

					// Clear the title when stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))){
							title = "";
						}
					}
				}

				setTrackTitle(title);
			} else if ("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.music.SalmanKhanSongs.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Runs in the background to bring cache entries in line with the playlist and with what the
	 * service is playing. It returns true when any entry changed, and onPostExecute then redraws
	 * the list. With a playback service it also queues downloads and marks the playing item;
	 * without one it only checks file availability.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio538562 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist nowPlaylist = activity.playlist;
			boolean notify = false;
			if (nowPlaylist != null && activity.audioCacheService != null) {
				boolean isWifi = NetworkUtil.isWifi();
				boolean allowCellular = NetworkUtil.isDownloadAllowed();

				// Determine if the service is playing this playlist, and which item.
				boolean isPlayerMyPlayer = false;
				AudioItem activeItem = null;
				if (activity.audioService != null) {
					isPlayerMyPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current item; isPlayerMyPlayer is false there anyway.
					activeItem = (isPlayerMyPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty());
				}

				if (activity.audioService != null) {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i ++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean isPlayingThis = audioItem.matches(activeItem);
						if (activity.audioCacheService.hasCacheItem(url)) {
							CacheItem item = activity.audioCacheService.getCacheItem(url);
							// An entry stays marked available only on Wi-Fi with a named cache
							// file that exists on disk. Example: on cellular, every available
							// entry is unflagged even when its file exists.
							if (item.fileAvailable) {
								boolean uncache = true;
								if (isWifi && activity.audioCacheService != null) {
									if (item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getCachePath(item.fileName);
										File filePath = new File(path);
										if (filePath.exists()) {
											uncache = false;
										}
									}
								}

								if (uncache) {
									activity.audioCacheService.setItemFlag(url, false);
									notify = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cache = false;
								if (isWifi && activity.audioCacheService != null) {
									if (item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getCachePath(item.fileName);
										File filePath = new File(path);
										if (filePath.exists()) {
											cache = true;
										}
									}
								}

								if (cache) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								notify = true;
							}
							CacheItem.CacheState modeOrState = item.state;
							// Queued items are requested only when NetworkUtil.isDownloadAllowed()
							// is true, and never for live or non-downloadable tracks.
							if (allowCellular && modeOrState == CacheItem.CacheState.QUEUED) {

								// Request the download of queued items.
								if (audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							} else if (modeOrState == CacheItem.CacheState.PLAYING || modeOrState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark is set to STOPPED unless it belongs
								// to the service's current item on this playlist.
								if (! isPlayerMyPlayer || ! isPlayingThis) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}
						}

						// Mark the item the service is playing.
						if (isPlayerMyPlayer && isPlayingThis) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								notify = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								notify = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i ++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.hasCacheItem(url)) {
							CacheItem item = activity.audioCacheService.getCacheItem(url);
							if (item.fileAvailable) {
								boolean uncache = true;
								if (isWifi && activity.audioCacheService != null) {
									if (item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getCachePath(item.fileName);
										File filePath = new File(path);
										if (filePath.exists()) {
											uncache = false;
										}
									}
								}

								if (uncache) {
									activity.audioCacheService.setItemFlag(url, false);
									notify = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cache = false;
								if (isWifi && activity.audioCacheService != null) {
									if (item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getCachePath(item.fileName);
										File filePath = new File(path);
										if (filePath.exists()) {
											cache = true;
										}
									}
								}

								if (cache) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								notify = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return notify;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean notifyString = (Boolean)result;
			// The list is redrawn only when the task wasn't cancelled and at least one entry
			// changed.
			if (! isCancelled() && notifyString) {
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
