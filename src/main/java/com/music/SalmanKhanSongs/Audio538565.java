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
import android.support.v7.app.AlertDialog.Builder;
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

import com.music.SalmanKhanSongs.AudioService.PlaybackState;
import com.music.SalmanKhanSongs.CacheItem.CacheState;
import com.music.SalmanKhanSongs.Playlist.AutoMode;
import com.music.SalmanKhanSongs.Playlist.RepeatMode;
import com.music.SalmanKhanSongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio538565 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
     * fills it every time it is shown. The progress dialog's preparation is also what starts the
     * metadata fetch, and that fetch then opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, checks the
     * permission again and then resumes the pending set-as-sound action.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * File the playlist manager loads a saved playlist from and saves an expanded playlist to. The
     * same name goes to the load, expand, save and PendingIntent load paths.
     */
    private static final String JSON_PLAYLIST = "Audio538565_playlist.json";
    /**
     * Name given to every playlist built here, both by the resource builder in onCreate and by
     * expandPlaylist, so the two paths produce playlists with the same name.
     */
    private static final String PODCAST_KEY = "Audio538565/playlist_10";

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activities listed in resources can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no theme colour has been chosen yet; onCreate replaces it with the app default. It
     * is also passed when building the default share title.
     */
    int themeColor = -1;
    private int swatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private MenuItem refreshItem;

    private Toast toast = null;

    TrackInfoTask metadataTask;
    AudioItem pendingItem;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    volatile String lastBadHtml;

    /**
     * Colour of the transport buttons, the time and title texts, and of an indicator whose mode is
     * on. applyThemeColors overwrites it from the toolbar swatch or from the colour it is given.
     */
    private int activeColor = -536870913;
    /**
     * Colour of an indicator whose mode is off. It starts equal to activeColor and becomes the
     * swatch's secondary colour when the toolbar theme supplies one.
     */
    private int accentColor = activeColor;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed and
     * reset to -1 by whichever of refreshPlaylistView or the player connection first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the playlist and the service are both ready. onCreate
     * sets it to false, and both consumers clear it.
     */
    private boolean playOnStart;
    private int lastRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTitleText, kept even if the view is missing. Receivers and
     * refreshControls compare it with the no-track string to decide whether the title may be
     * overwritten, and it survives recreation through the saved bundle.
     */
    private String statusText;

    /**
     * Whether the options menu keeps its refresh item. It becomes true only when the playlist is
     * expandable, because only an expandable playlist can be reloaded.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh animation was requested while no refresh menu item existed yet, so
     * that onCreateOptionsMenu can start the animation once the item is inflated.
     */
    private boolean refreshSpinning;
    private boolean playlistExpandable;

    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Reference obtained from the binder in playerConnection. It stays null until the first
     * connection, and almost every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    /**
     * bindRequested turns true as soon as bindService is called. onStart uses it to avoid a second
     * bind, and onStop uses it to unbind even if the connection has not completed yet.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection. While it is null, the download, delete and other cache actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl pendingService;

    /**
     * Switches for the row context-menu items. onContextItemSelected checks them again, so a
     * disabled action is ignored even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer, or -1 when nothing is pending. They carry the action across the rationale dialog,
     * the system permission prompt and the settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingAction = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Visibility the next blink tick will apply to the current-time text. The tick flips it after
     * each use.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so its result is not applied to a stopped screen.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Blinks the current-time text while playback is paused. Each tick shows or hides the view and
     * then flips the flag. stopBlinking stops the controller and forces the view visible, so the
     * text cannot stay hidden when playback resumes.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, which is the UI thread, so Runnables posted
     * from metadata callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Once-a-second progress loop. Each run copies the service position into the seek bar and time
     * text, then reschedules itself only while the service reports playing, so pausing or stopping
     * ends the loop. refreshControls posts it again when playback is found running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position. The bar still receives -1,
                // which ProgressBar clamps to its minimum, and the text is reset to 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" share text for an item. For example, title Song, artist Ann, album
     * Best and a URI u give "Song (Ann, Best) u". Artist, album and year are each left out when
     * empty, and the parentheses are dropped when all three are empty. With no title only the URI
     * is used; with neither, the text is empty.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear)
                {
                    title += " (";
                    if (showArtist)
                    {
                        title += artist;
                        if (showAlbum)
                            title += ", " + album;

                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        title += album;
                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showYear)
                        title += year;

                    title += ")";
                }

                // The link is added after any parentheses, for example title Song, artist Ann and
                // URI u give "Song (Ann) u".
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                result = title;
            }
            else
            {
                // No title, so the URI alone is described; an item with neither leaves result
                // empty.
                if (item.uri != null && item.uri.length() > 0)
                    result = item.uri;
            }
        }

        // An empty result returns an empty string rather than a wrapped template, so callers can
        // detect it and substitute the app's default title.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Runs a set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. whichDialog (1, 2 or 3,
     * the context-menu group) and menuIndex (the track index) are stored first, because the answer
     * may come later through a dialog or onRequestPermissionsResult. If the permission is missing
     * and a rationale is due, a confirm dialog asks first. Otherwise the system prompt is
     * requested directly with whichDialog as the request code. If the permission is already held,
     * the action runs at once and the pending fields are cleared.
     */
    private void ensureStoragePermission(int whichDialog, int menuIndex)
    {
        permissionRequestCode = whichDialog;
        pendingAction = menuIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type doubles as the request code, so
                                        // onRequestPermissionsResult can switch on it.
                                        // pendingAction still holds the track index.
                                        ActivityCompat.requestPermissions(
                                                Audio538565.this,
                                                new String[]
                                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingAction = -1;
                                        break;

                                    // Any other button value also abandons the request; only the
                                    // positive and negative buttons exist on this dialog.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingAction = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing with back or an outside touch clears the pending
                                // action just like Cancel, so a later settings result cannot
                                // replay it.
                                permissionRequestCode = -1;
                                pendingAction = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        whichDialog);
            }
        }
        else
        {
            // The permission is already granted, so the group id maps straight to a
            // RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any other value does
            // nothing.
            switch (whichDialog)
            {
                case 1:
                    setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the synchronous run so nothing is left pending for a later callback.
            permissionRequestCode = -1;
            pendingAction = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is how old, in
     * milliseconds, the saved copy may be. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent msgIntent = new Intent(
                "com.music.SalmanKhanSongs.Audio538565.PlaylistManager.action.LOAD", null,
                this, Audio538565_PlaylistManager.class);
        msgIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);
        msgIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Shows live-stream details once metadata has resolved, or with StreamMetadata.empty() when
     * the stream is known to have none. The task and pending item are cleared first, so the
     * progress dialog's cancel listener and onSaveInstanceState no longer treat the fetch as
     * running. The dialog work is posted to the handler so it runs on the UI thread whatever
     * thread the callback uses.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // shared instance counts as no data.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        String serverName = metadata.getName();
                        // A server name is added under the track title after a blank line, for
                        // example "Song", then an empty line, then "Radio One".
                        if (serverName.length() > 0)
                            trackInfoTitle = item.title + newline + newline + serverName;
                        else
                            trackInfoTitle = item.title;

                        // Builds the statistics block line by line: online status (a non-zero
                        // online flag means online), current and unique listeners, peak, maximum
                        // and bitrate.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline;

                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Streams carry no artist, album or year here, so those fields are emptied.
                    // Otherwise onPrepareDialog would show leftovers from the previous track.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Remembers a URL that produced no metadata. A later request for the same URL
                    // then skips the network fetch and shows the empty result at once.
                    if ((metadata == null || metadata == StreamMetadata.empty())
                            && differsFromLastBad(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held: the activity playlist, the service playlist,
     * the indicator icon and the PLAYLIST_MODE preference. An optional message is then shown as a
     * toast. Switching to SHUFFLE reorders the activity playlist immediately.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null ? audioService
                .getPlaylist() : null);

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when it does not hold the same tracks as the
                // activity playlist. After the connection adopts the service's list the two may be
                // one object, which the activity branch has just shuffled.
                if (playlist == null || !serviceList.hasSameTracks(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously. Because getShuffleMode reads preferences first,
                // this stored value decides the mode from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle on is drawn with activeColor; sequential and any other mode use the plain shuffle
     * drawable in accentColor. The SHUFFLE case only recolours and keeps the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat mode: OFF is the plain repeat drawable in accentColor, ONE_TRACK the
     * repeat-one drawable in activeColor, and ALL_TRACKS the plain drawable in activeColor.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));

                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Like setShuffleMode, but the service receives the mode through setRepeatMode rather than
     * through its playlist. The value is stored under REPEAT_MODE, which getRepeatMode reads
     * first.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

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

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside touches, which send no button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is playing this
     * activity's playlist, so a track from another list leaves the play button showing. Buttons
     * are looked up lazily because onStop does not clear them but they may not exist yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cached file with this name exists on disk
    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is not connected or the name is null or empty. Otherwise
        // the answer depends only on the file at the cache path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that is not the last one found without stream metadata. A null URL
     * gives false, so such an item goes straight to empty metadata.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not write system settings. The action is recorded,
     * a confirm dialog is shown, and OK opens the system write-settings screen for this app's
     * package. onActivityResult then checks the permission again and continues with
     * ensureStoragePermission, while Cancel or dismissal drops the action.
     */
    private void requestWriteSettingsPermission(int whichDialog, int menuIndex)
    {
        permissionRequestCode = whichDialog;
        pendingAction = menuIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                                startActivityForResult(intent,
                                        REQUEST_SETTINGS_PERMISSION);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingAction = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingAction = -1;
                    }
                });
    }

    // Moves the service over to the new playlist, keeping the track it is on
    private void updateServicePlaylist(Playlist newList)
    {
        // A missing service or list means there is nothing to move.
        if (audioService == null || newList == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            // Makes sure the Playlist class data is loaded before lists are compared.
            Playlist.ensureLoaded();
            // When the service's list is not the activity's current playlist object, the current
            // track is carried over. This happens only when the new list is the same playlist; a
            // different playlist returns without touching the service.
            if (!serviceList.isIdentical((Object) playlist))
            {
                if (!serviceList.isSamePlaylist(newList))
                    return;

                // The service's index is kept only if the item at that index is still the one the
                // service is playing. Otherwise the item is looked up in the new list, first by
                // item and then by URI. For example, if the service is at index 3 but the song is
                // now at index 5 of newList, indexOf gives 5.
                int trackIndex = serviceList.getCurrentIndex();
                if (trackIndex == -1
                        || !AudioItem.isSameTrack(serviceList.getItem(trackIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        trackIndex = newList.indexOf(item);
                        if (trackIndex == -1)
                            trackIndex = newList.indexOfUri(item.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index of -1 or one out of range leaves newList's own current index alone.
                if (newList.isValidIndex(trackIndex))
                    newList.setCurrentIndex(trackIndex);
            }

            // The new list inherits the service's playback state so the row indicators match what
            // is actually playing.
            newList.playbackState = audioService.getState();
        }

        // This line is reached when the service had no list, when its list was the activity's
        // playlist, or after the index carry-over; startIndex is reset alongside.
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    /**
     * Reuses one Toast, so rapid messages such as repeated shuffle taps replace each other instead
     * of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. A colour of -1 means it is taken from the toolbar theme swatch's
     * primary colour; if the theme has no toolbar theme, activeColor keeps its previous value.
     * accentColor becomes the swatch's secondary colour, with activeColor as the fallback.
     * activeColor goes to the buttons, title and times, and accentColor to the two indicators.
     * updateShuffleIcon and updateRepeatIcon later recolour an indicator whose mode is on.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                int[] swatch = ThemeUtils
                        .getThemeSwatch(this, toolbarTheme);

                activeColor = ThemeUtils.getPrimaryColor(swatch);
            }
        }
        else
        {
            activeColor = color;
        }

        accentColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            int[] swatch = ThemeUtils.getThemeSwatch(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(swatch, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Sets a playlist track as a system sound through SetRingtoneService. groupId is the track
     * index despite its name, and which is a RingtoneManager type. The checks run in order:
     * mounted external storage, a playlist, a valid index, not a live stream, and telephony
     * hardware for ringtones. Each failure shows its own long toast, and only when all pass is the
     * service started with the item, the playlist folder and the type.
     */
    private void setAsSound(int groupId, int which)
    {
        if (Audio538565.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(groupId))
                    item = playlist.getItem(groupId);

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(
                                Audio538565.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()
                            && which == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio538565.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setIntent = new Intent(Audio538565.this,
                                SetRingtoneService.class);
                        setIntent
                                .putExtra(
                                        "com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        setIntent
                                .putExtra(
                                        "com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        setIntent
                                .putExtra(
                                        "com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE",
                                        which);
                        startService(setIntent);
                    }
                }
                else
                {
                    Toast.makeText(Audio538565.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio538565.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    Audio538565.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(which)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Starts a track from this playlist. The playlist's current index is set, then the item is
     * read from the adapter; a null item or a null service ends here with only the index changed.
     * The service receives this playlist with auto-play off, and a play intent carries
     * TRACK_INDEX. This method expects onCreate to have set recyclerView.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();

        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent msgIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

        msgIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
        startService(msgIntent);

        // Cleared so the next setTitleText looks the view up again instead of writing to a stale
        // reference.
        titleView = null;

        // If not yet bound, the same play intent is used to bind with BIND_AUTO_CREATE, and the
        // connection callback refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshControls();
        }
    }

    /**
     * Receives the AudioService instance from its binder and then brings the screen in line with
     * it. The controls are refreshed, and the time text blinks if this playlist is paused. The
     * service and activity playlists are reconciled, then any pending auto-play runs. The icons
     * are redrawn last because the modes may have come from the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshControls();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // The service has no usable list, so it takes this one without auto-playing.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView
                            .getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An explicit track from the launch intent wins over playOnStart, and both flags
                // are cleared so a reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart)
                {
                    playTrack(0);
                    playOnStart = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at its shared cache file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio538565_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingService = null;
        }
    };

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Handles local broadcasts from the audio service. Every broadcast is ignored unless the
     * service is playing this activity's playlist, which keeps another list's playback from
     * changing this screen. State changes update the buttons, position, blinking and title, and
     * then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
                intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState; Enum.valueOf throws for any
                // other value.
                switch (PlaybackState.valueOf(state))
                {
                    // While preparing, the pause button is shown already and the position resets
                    // to 0:00 with the service's now-playing text as title.
                    case Preparing:
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    case Playing:
                        // refreshControls reads duration and position again and restarts the
                        // once-a-second progress loop.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn because their playing and paused markers depend on the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlayingText = intent
                        .getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. Text that arrives while the service is
                // stopped blanks the title, unless the title already reads no track.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.music.SalmanKhanSongs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                        .getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");

                // An error message replaces the title; a missing one leaves the title unchanged.
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.music.SalmanKhanSongs.SetRingtoneService.ERROR"
                    .equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED both take the shared playlist,
     * apply the stored modes, move the service onto it and redraw the list and icons. LOADED also
     * saves and refreshes the controls, while EXPANDED ends the refresh animation. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Worked out before playlist is replaced. It is true when the service has no list
                // or its list is the same playlist as the old one, and false when there is no
                // service.
                boolean isPlaying = audioService == null ? false
                        : (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedList = Audio538565_PlaylistManager.getSharedPlaylist();

                if (sharedList != null)
                {
                    playlist = sharedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving puts this playlist back in the shared slot and writes it to
                    // JSON_PLAYLIST.
                    savePlaylist();

                    // The service is handed the new list directly whenever it had none or had the
                    // same playlist, including the case where updateServicePlaylist has returned
                    // early.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // Resumes blinking if this playlist is paused, since refreshControls stops the
                    // blink.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Nothing saved and fresh enough, so the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean isPlaying = audioService == null ? false
                        : (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedList = Audio538565_PlaylistManager.getSharedPlaylist();

                if (sharedList != null)
                {
                    playlist = sharedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name; a missing extra is ignored.
                String statusString = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    /**
     * Always yields audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name of a RingtoneManager type, used in error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException; callers in this class pass only those
     * three.
     */
    private String getSoundTypeName(int type)
    {
        int nameId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * statusText is recorded before the view lookup, so comparisons against it work even when the
     * title view is absent.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the playlist manager. An
     * empty playlist with the shared name, the current modes and this class's name as id is placed
     * in the manager's shared slot before the intent is sent. The intent asks for the result to be
     * saved to JSON_PLAYLIST, and it arrives as PLAYLIST_EXPANDED. The refresh animation runs
     * until that or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.music.SalmanKhanSongs.Audio538565.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio538565_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PODCAST_KEY;
        builder.autoMode = AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio538565_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio538565_track_files);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio538565_track_titles);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio538565_track_descriptions);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio538565_track_types);
        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);

        intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and only given the new
     * playlist afterwards, then the saved scroll position is restored. When both the playlist and
     * the service exist, any pending auto-play runs.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio538565));
        }
        else
        {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView
                    .getAdapter();

            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Autoplay here starts only while the service is stopped, or is paused on another
            // list, so a track already playing from this list is not restarted.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(autoPlayTrack);

                // The requested track is consumed even when playback was not started, so a later
                // call cannot replay it.
                autoPlayTrack = -1;
            }
            else if (playOnStart)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(0);
            }

            // playOnStart is cleared whenever both playlist and service exist, whether or not a
            // track started.
            playOnStart = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, private to the app. The scroll position
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference decides. Because loadRepeatMode defaults a missing key to OFF, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * A stored value must be a RepeatMode name; Enum.valueOf throws for any other string.
     */
    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());

            return RepeatMode.valueOf(s);
        }

        return null;
    }

    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());

            return ShuffleMode.valueOf(s);
        }

        return null;
    }

    /**
     * Scrolls back to the first fully visible row saved in onPause or before a refresh, defaulting
     * to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row; -1 (no row fully visible) becomes 0. It also stores
     * the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's list is the same playlist.
     * Most controls use this to decide between driving the service and acting on the local list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     * A device without telephony therefore gets no ringtone item.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A tap on a row plays that track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each item's group id encodes the action and its item id is the
     * track index, which is how onContextItemSelected finds both. An out-of-range index or a
     * missing playlist gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem selectedItem = playlist.getItem(index);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            // Group 6 opens the track-info dialog; it is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone (group 1) needs telephony as well as the flag; notification (2), alarm (3) and
        // share (4) need only their flags.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle entries set it to
     * false, so they are passed on after the mode changes, and the repeat entries are passed on
     * only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Only a no-current-track toast is shown for this item.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent msgIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
                }

                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // after the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.share:
            {
                // The share text comes from the service's now-playing text and URL when the
                // service has a track. Otherwise it comes from the playlist's current item through
                // describeItem, and as a last resort from the app's default title.
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String ts = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing, so it is skipped and only the
                    // URL, if any, is used.
                    if (ts != null && ts.length() > 0
                            && !ts.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, ts);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.hasUrl())
                        {
                            if (message.length() > 0)
                                message += " ";

                            message += item2.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppDefaults.getDefaultTitle(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
            }

                break;

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the list options menu. Share is shown as an always-visible action or removed, and
     * refresh is kept only for an expandable playlist. A spin requested before the menu existed is
     * started now that refreshItem is found. The base class's three-argument onCreateOptionsMenu
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu subMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, subMenu);

        if (shareMenuEnabled)
        {
            MenuItem item = subMenu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            subMenu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = subMenu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            subMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, subMenu, false);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. An unknown repeat mode falls through to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMode = item.getSubMenu();
            if (shuffleMode != null)
            {
                ShuffleMode mode = getShuffleMode();

                MenuItem shuffleItem = shuffleMode.findItem(mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMode = item.getSubMenu();
            if (repeatMode != null)
            {
                MenuItem repeatItem = null;
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    default:
                    case OFF:
                        repeatItem = repeatMode.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatItem = repeatMode.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatItem = repeatMode.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With no menu item yet, the request is only remembered in refreshSpinning. Otherwise the
     * item's action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation()
    {
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Collapses the action view if present and always clears the remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshSpinning = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared checker for the material style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio538565_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in order. The control bar is inflated, the buttons and list wired, and
     * the saved dialog and refresh state restored. The auto-play request is read before the
     * playlist is either requested from the manager or built from resources. When the manager is
     * already loading, no new request is made, and only the refresh flags and any running
     * expansion animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538565_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppDefaults.getDefaultColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A fetch counts as in progress if the info dialog was showing or a pending item was
            // saved. Either makes the load below use a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;

        boolean playlistLoading = Audio538565_PlaylistManager.isLoading(this);
        if (!playlistLoading)
        {
            // Expandable playlists go through the manager; fixed ones are built directly from the
            // four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio538565_track_types, R.array.Audio538565_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // A day-old playlist is reused unless track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PODCAST_KEY;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio538565_track_files,
                        R.array.Audio538565_track_titles,
                        R.array.Audio538565_track_descriptions,
                        R.array.Audio538565_track_types);
                resourceBuilder.autoMode = AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio538565_track_types, R.array.Audio538565_track_files);

                // Only on a fresh start; after recreation the flags come from the saved bundle.
                needRefresh = playlistExpandable;
            }

            if (Audio538565_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService once per start cycle and registers the three local receivers, each
     * guarded by its null check so a repeated onStart adds no duplicates. refreshControls runs
     * before any connection, which shows the idle no-track state until the service answers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;

                Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this,
                        AudioService.class);

                intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");

            filter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter plManagerFilter = new IntentFilter(
                    "com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_LOADED");

            plManagerFilter.addAction("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plManagerFilter.addAction("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plManagerFilter.addAction("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plManagerFilter.addAction("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.broadcast.ERROR");

            plManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, plManagerFilter);
        }

        refreshControls();
    }

    /**
     * Syncs the control bar with the service. If the service is missing or plays another list, the
     * bar is disabled and reset to 0:00 and no track, and the rows are redrawn. Otherwise the seek
     * range becomes the duration, and the title, position and total time are filled in. The
     * progress loop is restarted while playing, and a seek listener is attached.
     */
    private void refreshControls()
    {
        // Looked up every time, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it shows nothing useful, so an error or other
                // status text set by a receiver stays visible.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    setTitleText(trackTitle);
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 means none is known yet and is shown as 0:00.
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                {
                    // fromUser separates drags from the loop's own setProgress calls. Only a drag
                    // seeks, and only when this list is the one playing; the time text follows the
                    // drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot and asks the manager to write it to
     * JSON_PLAYLIST.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.music.SalmanKhanSongs.Audio538565.PlaylistManager.action.SAVE", null,
                this, Audio538565_PlaylistManager.class);

        msgIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);

        Audio538565_PlaylistManager.setSharedPlaylist(playlist);
        startService(msgIntent);
    }

    private void stopBlinking()
    {
        // Does nothing until the time view has been looked up; otherwise it stops the timer and
        // leaves the text visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the dialog and status state that onCreate reads back under the same keys. The scroll
     * offset of the info dialog is captured only while that dialog is showing and its view exists.
     * A pending metadata item is saved so the fetch can be restarted after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if (contentView != null)
                {
                    trackInfoScrollY = contentView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Saves the list scroll position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        retaining = false;
    }

    /**
     * When returning to an expandable playlist, the step matching the manager's last status is
     * repeated: an expanded list is expanded again, and a saved list is reloaded if it is no older
     * than the existing day-long limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio538565_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the control bar. Play hands the service this playlist and starts at the playlist's
     * current index (0 without a playlist). Previous and next go to the service only when it plays
     * this list; otherwise they move the local cursor and redraw the rows. The shuffle indicator
     * toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));

                    playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;

            case R.id.indicator_repeat:
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Dispatches the row context menu built by onCreateItemContextMenu: the group id selects the
     * action and the item id is the track index. An item id of -1 and unknown groups go to the
     * superclass. Groups 11 to 19 cover download-and-play, download, cancel, play, pause, stop,
     * restart and delete of a cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int id = item.getGroupId();

        switch (id)
        {
            case 1:
            case 2:
            case 3:
            {
                // The enable flags are checked again so a disabled action does nothing even if its
                // group arrives.
                if (id == 1 && !ringtoneEnabled)
                    break;

                if (id == 2 && !notificationEnabled)
                    break;

                if (id == 3 && !alarmEnabled)
                    break;

                // Write-settings access is settled first because setting a system sound needs it;
                // storage permission follows from there or after the settings screen returns.
                if (canWriteSettings())
                {
                    ensureStoragePermission(id, index);
                }
                else
                {
                    requestWriteSettingsPermission(id, index);
                }
            }

                break;

            case 4:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            String message = describeItem(item2);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppDefaults.getDefaultTitle(Audio538565.this, themeColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio538565.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio538565.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
            }

                break;

            // Opening the progress dialog is what starts the fetch: onPrepareDialog reads
            // pendingItem and launches the matching metadata task.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }

                break;

            // Download then play. A play intent for this track, carrying playlist id, manager
            // prefix and title, is wrapped in a PendingIntent together with a nested PendingIntent
            // that reloads the playlist. The cache service receives it to fire after downloading.
            // Non-downloadable items and live streams are skipped.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 == null
                            || !item2.isDownloadable()
                            || item2.trackType.isLiveStream())
                    {
                        return true;
                    }

                    // Each PendingIntent gets a fresh request code. PendingIntents are matched
                    // without comparing extras, so a shared code could return an older one
                    // carrying another track's index.
                    int streamListener = RequestCodes.next();
                    Playlist targetPlaylist = playlist;
                    String itemName = item2.title;

                    PendingIntent autoplayIntent = null;
                    Intent itemIntent = new Intent(
                            "com.music.SalmanKhanSongs.audio.action.PLAY", null, this,
                            AudioService.class);

                    itemIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
                    itemIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                    if (targetPlaylist != null)
                    {
                        itemIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID",
                                targetPlaylist.id);
                    }

                    itemIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio538565_PlaylistManager.getActionPrefix());

                    if (itemName != null && !itemName.isEmpty())
                        itemIntent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", itemName);

                    Intent loadIntent = Audio538565_PlaylistManager
                            .createLoadIntent(Audio538565.this, JSON_PLAYLIST);

                    int requestCode = RequestCodes.next();
                    autoplayIntent = PendingIntent.getService(Audio538565.this,
                            requestCode, loadIntent, 0);

                    itemIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT",
                            autoplayIntent);

                    autoplayIntent = PendingIntent.getService(this,
                            streamListener, itemIntent, 0);

                    if (autoplayIntent != null)
                    {
                        // A connected cache service is called directly; otherwise the service is
                        // started with the URI, the autoplay flag and the PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item2.uri, false, true,
                                    autoplayIntent);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                    "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheServiceIntent.putExtra(
                                    "com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                            cacheServiceIntent.putExtra(
                                    "com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra(
                                    "com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);

                            startService(cacheServiceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(Audio538565.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

                break;

            // Download without playing, with the same skips as group 11.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 == null)
                        return true;

                    if (!item2.isDownloadable() || item2.trackType.isLiveStream())
                        return true;

                    if (cacheService == null)
                    {
                        Intent cacheServiceIntent = new Intent(
                                "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        cacheServiceIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI",
                                item2.uri);
                        cacheServiceIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY",
                                false);

                        startService(cacheServiceIntent);
                    }
                    else
                    {
                        cacheService.requestDownload(item2.uri);
                    }
                }
            }

                break;

            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                        cacheService.cancelDownload(item2.uri);
                }
            }

                break;

            case 14:
            case 15:
            {
                int trackIndex = index;
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

                break;

            // Pause and stop apply only when this row is the current track of the playlist the
            // service is playing; any other row does nothing.
            case 16:
            {
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(index))
                    break;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }

                break;

            case 17:
            {
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(index))
                    break;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

                break;

            // Restart from the beginning. For the track now playing from this list, the service
            // seeks to 0 and the stored progress is reset. For any other row, only the stored
            // progress is reset, which needs the cache service. Rows are redrawn only if something
            // changed.
            case 18:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean refresh = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(index), 0);

                    refresh = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    refresh = true;
                }

                if (refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

                break;

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheServiceIntent = new Intent(
                                    "com.music.SalmanKhanSongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheServiceIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item2.uri);
                            startService(cacheServiceIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(item2.uri);
                        }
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
     * Cancels a running metadata fetch with interruption and drops references so late callbacks
     * find no pending item or service.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache task is cancelled, the service is unbound if bound or
     * bind requested, and the receivers are unregistered. Cached view references are dropped so
     * they are looked up fresh, and the refresh animation is collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio538565_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The toolbar colours have resolved. A primary of -1 means none and leaves the control bar
     * background alone; the accent is passed on, and -1 there makes applyThemeColors derive
     * colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id)
        {
            // The info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. Both OK and cancel mark the dialog
            // as no longer showing, which stops its state being saved.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog stops the fetch and forgets the
                                // item; if no task exists, the dialog is left for the fetch path
                                // to remove.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the managed dialogs before each showing. The info dialog's title falls back to a
     * no-title string, and each of artist, album, year, stream details and description shows its
     * heading, divider and text only when non-empty. The progress dialog starts the metadata fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view = null;
        TextView textView = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = "";
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        else
                            title = trackInfoTitle;

                        textView.setText(title);
                    }

                    boolean found;
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    found = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (found)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.artist_text);
                        if (view != null)
                        {
                            TextView sourceView = (TextView) view;
                            sourceView.setText(trackInfoArtist);
                            sourceView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.artist_text);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    found = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (found)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.album_text);
                        if (view != null)
                        {
                            TextView sourceView = (TextView) view;
                            sourceView.setText(trackInfoAlbum);
                            sourceView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.album_text);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    found = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (found)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.year_text);
                        if (view != null)
                        {
                            TextView sourceView = (TextView) view;
                            sourceView.setText(trackInfoYear);
                            sourceView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.year_text);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    found = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (found)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (view != null)
                        {
                            TextView sourceView = (TextView) view;
                            sourceView.setText(trackInfoShoutcast);
                            sourceView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    found = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (found)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        view = trackInfoView.findViewById(R.id.description_text);
                        if (view != null)
                        {
                            TextView sourceView = (TextView) view;
                            sourceView.setText(trackInfoDescription);
                            sourceView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only here, inside the
                            // description branch. It is posted so it runs after the text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null)
                            view.setVisibility(View.GONE);

                        view = trackInfoView.findViewById(R.id.description_text);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams are queried for metadata unless their URL last returned none,
                    // in which case empty metadata is shown right away.
                    if (item.trackType.isLiveStream())
                    {
                        boolean shouldUpdate = differsFromLastBad(item.uri);
                        if (shouldUpdate)
                        {
                            pendingItem = item;
                            MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(
                                        StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataTask streamTask = new MetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // For files and assets the listener ignores the resolved metadata and
                        // fills the dialog from the item's own title, artist, album, year and
                        // description.
                        pendingItem = item;
                        MetadataTask.ResolveListener listener = new MetadataTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(
                                    StreamMetadata metadata)
                            {
                                metadataTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = item.title;
                                trackInfoArtist = item.artist;
                                trackInfoAlbum = item.album;
                                trackInfoYear = item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try
                            {
                                String assetPath = item.uri;
                                // Assets live under the playlist folder when one is set; for
                                // example folder tracks and URI a.mp3 open tracks/a.mp3.
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder))
                                {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                // Opening the asset failed, so the fetch state is cleared and the
                                // dialog removal and toast are posted, which makes them run after
                                // this preparation returns.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            Toast.makeText(Audio538565.this,
                                                    getString(R.string.error_asset_track_not_found, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // No pending item, for example when the dialog is restored without one, so the
                    // progress dialog is removed and a not-found toast shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                Toast.makeText(Audio538565.this, R.string.error_track_not_found,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * The request code is the sound type from ensureStoragePermission. A grant runs setAsSound for
     * the stored track, and a denial does nothing. The pending fields are cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingAction, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * The settings screen's result code is not used; the permission is checked directly. If
     * granted and an action is still pending, the flow continues into the storage permission step,
     * and otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS_PERMISSION)
        {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted)
            {
                if (permissionRequestCode != -1 && pendingAction != -1)
                    ensureStoragePermission(permissionRequestCode, pendingAction);
            }
            else
            {
                permissionRequestCode = -1;
                pendingAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback. For
     * each track that has a cache record, the file-available flag is set or cleared so it counts
     * only on Wi-Fi with the file present. A queued item is requested when downloads are allowed,
     * and stale playing or streaming marks are stopped. The current track's status is taken from
     * the service. It returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean>
    {

        /**
         * Read throughout doInBackground, so it must be set before execute.
         */
        Audio538565 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isWifi = NetworkUtil.isWifi();
                boolean allowDownload = NetworkUtil.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in. thisItem is used only
                    // together with isPlayingThisPlaylist, so no row is treated as current.
                    AudioItem serviceItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    refresh = false;
                    AudioCacheService svc = activity.cacheService;

                    AudioItem item = null;
                    for (int ii = 0; ii < numTracks && !isCancelled(); ii++)
                    {
                        item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        boolean thisItem = item.matches(serviceItem);

                        if (svc.hasCacheItem(itemUrl))
                        {
                            CacheItem cacheItem = svc.getCacheItem(itemUrl);
                            if (cacheItem.fileAvailable)
                            {
                                // An available file stays flagged only on Wi-Fi with the file
                                // present. For example, on mobile data an existing file loses its
                                // flag.
                                if (!(isWifi && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    svc.setItemFlag(itemUrl, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (isWifi && activity.cachedFileExists(cacheItem.fileName))
                                    svc.setItemFlag(itemUrl, true);
                                else
                                    svc.setItemStatus(itemUrl, CacheState.NONE);

                                refresh = true;
                            }

                            CacheState state = cacheItem.state;
                            // Queued items are requested only when downloads are allowed.
                            // Otherwise a playing or streaming mark on any track other than the
                            // service's current one is turned into STOPPED.
                            if (!allowDownload || state != CacheState.QUEUED)
                            {
                                if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    if (!isPlayingThisPlaylist || !thisItem)
                                    {
                                        svc.setItemStatus(itemUrl, CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            else
                            {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    svc.requestDownload(item.uri);
                            }
                        }

                        // The current track's status mirrors the service: streaming or playing
                        // while it plays, paused while paused, and unchanged when stopped.
                        if (isPlayingThisPlaylist && thisItem)
                        {
                            CacheState state = null;

                            if (activity.audioService.isPlaying())
                            {
                                state = activity.audioService.isStreaming()
                                        ? CacheState.STREAMING : CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheState.PAUSED;
                            }

                            if (state != null)
                            {
                                svc.setItemStatus(itemUrl, state);
                                refresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file-available flags are reconciled; playback
                    // marks are left alone.
                    int numTracks = activity.playlist.size();
                    refresh = false;
                    AudioCacheService svc = activity.cacheService;
                    AudioItem item = null;
                    for (int index = 0; index < numTracks && !isCancelled(); index++)
                    {
                        item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        if (svc.hasCacheItem(itemUrl))
                        {
                            CacheItem cacheItem = svc.getCacheItem(itemUrl);
                            if (cacheItem.fileAvailable)
                            {
                                if (!(isWifi && activity.cachedFileExists(cacheItem.fileName)))
                                    svc.setItemFlag(itemUrl, false);
                                else
                                    continue;
                            }
                            else
                            {
                                if (cacheItem.state != CacheState.DOWNLOADED)
                                    continue;

                                if (isWifi && activity.cachedFileExists(cacheItem.fileName))
                                    svc.setItemFlag(itemUrl, true);
                                else
                                    svc.setItemStatus(itemUrl, CacheState.NONE);
                            }

                            refresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService svc = activity.cacheService;
            }

            return refresh;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean refresh)
        {
            // A cancelled task, as after onStop, leaves the list untouched; otherwise rows are
            // redrawn only when a record changed.
            if (!isCancelled() && refresh)
            {
                if (activity.recyclerView != null)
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

}
