/*
 * Shows the tracks of one audio playlist in a list, drives playback through a bound AudioService,
 * and offers per-track actions: setting a ringtone, notification or alarm sound, sharing,
 * downloading, and a track information dialog. onCreate either builds a fixed list from resource
 * arrays or asks Audio538564_PlaylistManager to load or expand one. The finished list arrives
 * later through PlaylistManagerReceiver broadcasts. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop releases them, saves the list and cancels background
 * work. The activity's playlist, audioService and pending-permission fields are the shared state
 * that these callbacks, click handlers and dialogs all read and update.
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
 * The activity is its own row click, row context-menu and control-button listener. The adapter
 * receives this instance three times in refreshPlaylistView, and onCreate registers it on every
 * player button.
 */
public class Audio538564 extends AndromoActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.ItemContextMenuListener, View.OnClickListener
{

    private static boolean sAutoStart = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheControl cacheHelper;

    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Snapshot of what the track info dialog shows. It lives in fields so that onPrepareDialog can
     * fill the views and onSaveInstanceState can carry the text across recreation. onCreate
     * restores it under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. Non-null means a
     * lookup is pending. It is saved as "GettingTrackInfo", so a recreated activity reopens the
     * lookup and does not start a list expansion.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo and by every error path.
     */
    TrackInfoTask metadataTask;
    /**
     * URI string that hasNewHtml compares against. When a live stream's URI equals it, dialog 3
     * skips the network lookup and shows the info with empty metadata. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Action-bar item kept while a list expansion runs. startProgressUpdates expands its action
     * view and stopProgressUpdates collapses it. It is null when the menu is not built yet or has
     * no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a progress start was requested before refreshItem existed. onCreateOptionsMenu then
     * replays startProgressUpdates, and the flag survives recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 is meant to be visible. Both of its buttons clear it. It is saved so the
     * dialog contents are refilled after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Evaluates to "audio_event"; the result is built fresh on each call.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts at -1 and onCreate fills it from AppDefaults.getDefaultColor. Both share paths then
     * pass it to AppDefaults.getDefaultTitle to obtain fallback text when a track gives no
     * description.
     */
    int autoPlayTrack = -1;
    /**
     * Builds the share text as the title followed by whichever of artist, album and year are
     * present, then the URL. For example, title "Song" with album "Live" gives "Song (Live)" and
     * title "Song" with artist "Band" gives "Song (Band)". Without a title only the URI is used,
     * and without an item, or with neither title nor URI, the text is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String statusText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With artist "Band" and album "Live" the text becomes "Song (Band, Live)". The
                // year is always last, and commas appear only between the parts that exist.
                if (hasArtist || hasAlbum || hasYear)
                {
                    statusText = title + " (";

                    if (hasArtist)
                    {
                        statusText += artist;

                        if (hasAlbum)
                        {
                            statusText += ", " + album;
                        }
                        if (hasYear)
                        {
                            statusText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        statusText += album;

                        if (hasYear)
                        {
                            statusText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        statusText += year;
                    }

                    statusText += ")";
                }
                else
                {
                    statusText = title;
                }

                // At this point statusText already holds the non-empty title, so the URI always
                // follows a single space.
                if (item.hasUrl())
                {
                    if (statusText.length() > 0)
                    {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    statusText = item.uri;
                }
            }
        }

        // The description is wrapped in the listening_to string resource. An empty description
        // stays empty, so callers can test length() == 0 and substitute a default title.
        return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";
    }

    /**
     * Second stage of setting a sound. It assumes write-settings access is already granted and now
     * secures storage access. requestCode 1, 2 and 3 mean ringtone, notification and alarm, the
     * same numbers as the context-menu groups. The code and index are stored first, because the
     * system permission callback reports only the code and setRingtone then reads the index back
     * from pendingPermissionItem.
     */
    private void handlePermissionResult(int requestCode, int listIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = listIndex;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier denial that did not tick "don't ask again". The user then sees
            // an explanation before the system prompt, and declining it clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions
                                (
                                    Audio538564.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions
                (
                    Audio538564.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once. Any code other than 1 to 3
            // does nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared so that a later onActivityResult cannot replay an already finished request.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One file name used by load, save and expand requests and by the reload intent attached to
     * download-then-play. All of them must refer to the same stored list.
     */
    private static final String sPlaylistFilename = "Audio538564_playlist.json";

    /**
     * Asks the playlist manager service to read the stored list, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED broadcast, which installs the
     * list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent serviceIntent = new Intent("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.action.LOAD", null, this, Audio538564_PlaylistManager.class);

        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", sPlaylistFilename);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Callback target of the metadata lookups. The task fields are cleared right away so a state
     * save will not restart the lookup. All view work is posted to handler, which was created on
     * the UI thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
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
                    // Dismisses and discards the progress dialog so the next lookup gets a fresh
                    // one.
                    removeDialog(3);

                    String statusText;
                    String title;

                    // Compares by reference with StreamMetadata.empty(), the value this class
                    // passes when a lookup returned nothing or was skipped. Either case shows only
                    // the item title.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String crlf = System.getProperty("line.separator");

                        if (metadata.getName().length() > 0)
                        {
                            // With item title "Song" and stream name "Radio", the dialog title
                            // becomes "Song", a blank line, then "Radio".
                            title = item.title + crlf + crlf + metadata.getName();
                        }
                        else
                        {
                            title = item.title;
                        }

                        // Builds one line each for online or offline status (online == 0 means
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined with the platform line separator.
                        statusText = getString((metadata.online == 0)
                            ? R.string.metadata_status_offline
                            : R.string.metadata_status_online) + crlf +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        statusText = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = statusText;
                    // Blank so that onPrepareDialog hides the artist, album and year sections.
                    // Only title, stream status and description are shown for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. Only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Dialog 2 is created once by onCreateDialog. onPrepareDialog then fills it
                    // from the trackInfo fields every time it is shown.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener that switches on the button pressed. Dismissing with
     * back or by touching outside calls the cancel listener instead, which callers use to clear
     * the pending request.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service is playing this screen's list. The buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean isCurrent = showPause && isPlayingThisList();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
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
            if (isCurrent)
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
     * True for any non-null URI other than the last one recorded as bad. A null URI counts as
     * already bad.
     */
    private boolean hasNewHtml(String content)
    {
        return content != null && !content.equals(lastBadHtml);
    }

    /**
     * One toast is reused and its text replaced, so repeated shuffle or repeat taps update the
     * message already on screen.
     */
    private Toast toast = null;
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        return sHelper.isReachable(this, "material");
    }

    /**
     * Names of the activities that may act as this screen's parent, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio538564_activity_title);
    }

    /**
     * Request code for the system write-settings screen, separate from the storage permission
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Together with pendingPermissionItem this records which sound type and list row are waiting
     * on a permission. The value -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is always true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First stage of setting a sound when write-settings access is missing. After the user
     * confirms, the system settings screen for this package opens. onActivityResult re-checks
     * access and continues with handlePermissionResult using the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = listIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this application.
                        permissionIntent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * resultCode is not consulted. Whether access was granted is read again with canWriteSettings,
     * and a pending request resumes only when both its type and its index are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        handlePermissionResult(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm and uses the row
     * stored in pendingPermissionItem. An empty grantResults array counts as a denial. The pending
     * values are cleared afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private TextView totalTimeView;
    /**
     * The view is looked up lazily and cached. onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private TextView trackTitleView;
    private String statusText;
    /**
     * statusText is stored even when the view is missing. refreshPlayerControls compares it with
     * the "no track" text, the state receivers test it, and it is saved with the instance state.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The list this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, after which both refer to the same object.
     */
    private Playlist playlist;

    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Row to start playing once the list and service are ready, read from the "AutoPlayTrack"
     * extra. The value -1 means none, and it is consumed once.
     */
    private int autoPlayIndex = -1;

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream. Ringtones also need isMobileNetwork. Notification and alarm sounds skip that check.
     * The item, the playlist folder and the type go to SetRingtoneService, and each failed check
     * shows its own toast instead.
     */
    private void setRingtone(int listIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(listIndex) ? (AudioItem)playlist.getItem(listIndex) : null;

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isMobileNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE. A device without telephony therefore gets no ringtone menu entry and is refused by
     * setRingtone.
     */
    private boolean isMobileNetwork()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * The list's current index is set first so the list handed to the service already points at
     * the chosen row. The adapter lookup confirms the row exists. TRACK_INDEX tells the service
     * which track to start. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes the next refreshPlayerControls replace the
            // title with the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressRunning, so onCreateOptionsMenu calls this again once refreshItem is available.
     */
    private void startProgressUpdates()
    {
        progressRunning = false;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    private void stopProgressUpdates()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a list exists it
     * also stores the playback state name and current track under PLAYER_STATE and CURRENT_TRACK.
     * commit writes synchronously before returning.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int currentIndex = firstIndex != RecyclerView.NO_POSITION ? firstIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        ed.putString(PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Registers an empty list carrying the saved shuffle and repeat modes as the manager's current
     * playlist. The manager service then fills it from the four resource arrays and saves it to
     * sPlaylistFilename. Completion arrives as PLAYLIST_EXPANDED, which stops the progress shown
     * here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538564_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio538564/playlist_9";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio538564_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538564_track_files);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538564_track_titles);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538564_track_descriptions);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538564_track_types);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", sPlaylistFilename);
        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startProgressUpdates();
    }

    /**
     * Creates the adapter on first use, with this activity as row click and context-menu listener,
     * and later only swaps its playlist. Without a recycler view the method returns before any
     * auto play. Auto play starts only if the service is stopped, or paused on another list, so
     * running playback is not interrupted. autoPlayIndex wins over autoPlayPending (track 0) and
     * is cleared even when nothing starts.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538564));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
        }
        else
        {
            return;
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist current = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        buildEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Switches that gate both the context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the list row. onContextItemSelected decodes both. Nothing is added
     * for an invalid row. Track info is offered only when the row has an item, and the ringtone
     * entry also requires isMobileNetwork.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item = (AudioItem)playlist.getItem(listIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isMobileNetwork())
            {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the list row, and -1 is passed to super. Groups 1 to 3 first secure
     * write-settings access, then storage permission. Every handled group returns true whether or
     * not an action ran. isDone marks the actions that started playback or a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int listIndex = menuItem.getItemId();
        if (listIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        boolean isDone = false;

        switch (menuItem.getGroupId()) {
            case 1:
                // Write-settings access is checked first. Without it the request goes through the
                // system settings screen and resumes from onActivityResult.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(1, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(2, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(3, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    String statusText;

                    if (playlist != null)
                    {
                        AudioItem item = (AudioItem)playlist.getItem(listIndex);

                        if (item != null)
                        {
                            statusText = describeTrack(item);
                            if (statusText.length() == 0)
                            {
                                // describeTrack gave nothing, so the share text falls back to the
                                // default title.
                                String title = AppDefaults.getDefaultTitle(this, autoPlayTrack);
                                statusText = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem item = (AudioItem)playlist.getItem(listIndex);
                    if (item != null)
                    {
                        // onPrepareDialog reads pendingItem when dialog 3 is shown and starts the
                        // lookup, so it must be set before showDialog.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download, then play when finished
                if (playlist != null)
                {
                    AudioItem item = (AudioItem)playlist.getItem(listIndex);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        // Two fresh request codes keep the play and reload PendingIntents from
                        // replacing other pending intents that share an equal intent. The play
                        // intent carries the row, player type 0, playlist id, manager action
                        // prefix and optional title. The cache service fires it once the download
                        // completes.
                        int rc = RequestCodes.next();
                        Playlist newList = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                        if (newList != null)
                        {
                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", newList.id);
                        }

                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio538564_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);
                        }

                        // The reload intent lets the playback side read the stored list again from
                        // sPlaylistFilename before playing.
                        Intent loadPlaylistIntent = Audio538564_PlaylistManager.newLoadIntent(this, sPlaylistFilename);
                        final int reloadRc = RequestCodes.next();
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, reloadRc, loadPlaylistIntent, 0);

                        playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, rc, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // When the cache service is bound the call goes straight to it.
                            // Otherwise it is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent
                                (
                                    "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            isDone = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem item = (AudioItem)playlist.getItem(listIndex);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        // Plain download without autoplay, either through the bound cache service
                        // or by starting it with a DOWNLOAD intent.
                        if (audioCacheService == null)
                        {
                            intent = new Intent
                            (
                                "com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = (AudioItem)playlist.getItem(listIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(listIndex);
                isDone = true;
                break;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track. Other rows are left alone.
            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the row now playing, playback seeks to 0 and any saved progress is reset. For
            // other rows only the saved progress is reset, which requires the bound cache service.
            // The rows are redrawn only when something changed.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null)
                {
                    boolean clearPreloaded = false;
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        }
                        clearPreloaded = true;
                    }
                    else if (audioCacheService != null)
                    {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            clearPreloaded = true;
                    }
                    if (clearPreloaded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service or by starting it with a
            // DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem item = (AudioItem)playlist.getItem(listIndex);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent
                            (
                                "com.music.SalmanKhanSongs.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (isDone)
        {
            buildEventName();

            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * in the accent colour. ALL_TRACKS shows the plain icon in the accent colour, applied as the
     * final SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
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
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary colour. SHUFFLE keeps the current drawable
     * and only switches the tint to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be separate
     * objects. The service list is shuffled only when it lacks the same tracks, so a list shared
     * after onServiceConnected is not shuffled twice. The mode is stored as "PLAYLIST_MODE", which
     * getShuffleMode reads first. A toast appears only for a non-empty message: menu items pass
     * null, the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameTracks(playlist) : true))
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service, the activity list, the indicator and the "REPEAT_MODE" preference are all
     * updated, so the mode survives restarts and is read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The manager is handed this exact list object before the SAVE request, so the service saves
     * the list currently shown.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.action.SAVE", null, this, Audio538564_PlaylistManager.class);

        serviceIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", sPlaylistFilename);

        Audio538564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Hands the given list to the service, keeping the service's current track when it plays an equivalent list.
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing when the service is unbound or newList is null. When the service has no
        // list yet, newList is handed over directly without index matching.
        if (audioService != null && newList != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // The playlist data must be loaded before the comparisons below.
                Playlist.ensureLoaded();
                // When the service holds a different list, not merely another instance of this
                // one, the method returns and the service keeps its list. Otherwise the playing
                // track is located in newList.
                if (!current.isIdentical((Object) playlist))
                {
                    if (!current.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The service list's current position is reused when it still points at the
                    // item being played. Otherwise the item is searched in newList, first as an
                    // item and then by URI. For example, a track playing at row 4 that now sits at
                    // row 7 moves newList's current index to 7. A -1 result leaves newList's index
                    // unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newList.indexOf(item);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so newList reports the same playing or paused state
                // as the service before it replaces the service's list.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void resetSeekBar()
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
    }

    /**
     * Stops the blink timer and forces the time visible, so it does not stay hidden if the last
     * tick left it invisible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service's list is missing or empty, it receives this screen's list. When the
     * service already plays an equivalent list, the activity adopts the service's instance so both
     * share current index and modes. A pending auto play runs here, because refreshPlaylistView
     * may have run before the service was available.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            refreshPlayerControls();

            // A paused track of this list makes the current time blink.
            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(current))
                {
                    playlist = current;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(current);
                    }
                }

                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * serviceBinding is set before bindService, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The seek bar is looked up again each time, because onStop drops it. Controls are live only
     * while the service plays this list. The title is replaced only when the cached title view was
     * dropped, no text is set, or it shows "no track". A position or duration of -1 shows "0:00".
     * While playing, the one-second progress loop starts.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisList())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String timeText;
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int total = audioService.getDuration();
                    timeText = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch)
                    {
                        // Only user drags seek. The service seeks only while it still plays this
                        // list, but the time label follows the drag either way.
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingThisList())
                            {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormat.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                boolean backgroundMode = audioService.isPlaying();
                updatePlayPauseButtons(backgroundMode);
            }
            else
            {
                // Not playing this list: controls are disabled and reset, the title shows "no
                // track", blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Once connected, the cache service's current file is set and this screen's own cache file is
     * merged into it. Disconnection clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio538564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };


    /**
     * The test used everywhere to decide whether service state belongs to this screen. It is false
     * when either side is missing.
     */
    private boolean isPlayingThisList()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current time between visible and invisible. It is started when playback
     * of this list pauses and stopped through stopBlinking.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service resolves the name to a path, which is checked on disk.
     */
    private static boolean cachedFileExists(Audio538564 activity, String filename)
    {
        boolean exists = false;

        if (activity.audioCacheService != null && filename != null && filename.length() > 0)
        {
            File file = new File(activity.audioCacheService.getCachePath(filename));
            exists = file.exists();
        }

        return exists;
    }

    /**
     * Brings cached-file records in line with the files on disk and with what the service is
     * playing, off the UI thread. doInBackground returns a Boolean that onPostExecute uses to
     * redraw the rows. The activity field must be set before execute, since it is used without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio538564 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean shouldRefresh = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean onWifi = NetworkUtil.isWifi();
                boolean mobileAllowed = NetworkUtil.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    shouldRefresh = doInBackgroundWithServices(onWifi, mobileAllowed);
                }
                else
                {
                    shouldRefresh = doInBackgroundNoPlayer(onWifi);
                }
            }

            return shouldRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean shouldRefresh = (Boolean)result;
            if (!isCancelled() && shouldRefresh)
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

        /**
         * currentItem is AudioItem.empty() when the service plays another list, so no row matches
         * it. A record marked available keeps the flag only on Wi-Fi with its file present. A
         * DOWNLOADED record without the flag either regains it or falls back to NONE. QUEUED rows
         * are requested when downloads are allowed. Other rows still marked PLAYING or STREAMING
         * become STOPPED, and the current row gets STREAMING, PLAYING or PAUSED.
         */
        private boolean doInBackgroundWithServices(boolean onWifi, boolean mobileAllowed)
        {
            boolean shouldRefresh = false;

            boolean hasMatchingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem currentItem = hasMatchingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int n = activity.playlist.size();
            // The loop checks isCancelled on every row, so cancel(true) from onStop ends the scan
            // early.
            for (int i = 0; i < n && !isCancelled(); ++i)
            {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null)
                {
                    String uri = item.uri;
                    boolean isCurrent = item.matches(currentItem);
                    if (activity.audioCacheService.hasCacheItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.fileAvailable)
                        {
                            if (!(onWifi && cachedFileExists(activity, cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                shouldRefresh = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (onWifi && cachedFileExists(activity, cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            shouldRefresh = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if (mobileAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.trackType.isLiveStream())
                            {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!hasMatchingList || !isCurrent))
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            shouldRefresh = true;
                        }
                    }
                    // The current row's status is written even when it had no cache record.
                    if (hasMatchingList && isCurrent)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                shouldRefresh = true;
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                shouldRefresh = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            shouldRefresh = true;
                        }
                    }
                }
            }

            return shouldRefresh;
        }

        /**
         * Without the audio service only the availability flags are reconciled, using the same
         * Wi-Fi and file rules as the full pass. continue skips rows that need no change, so true
         * is returned only when a record was written.
         */
        private boolean doInBackgroundNoPlayer(boolean onWifi)
        {
            boolean shouldRefresh = false;

            int n = activity.playlist.size();
            for (int i = 0; i < n && !isCancelled(); ++i)
            {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null)
                {
                    String uri = item.uri;
                    if (activity.audioCacheService.hasCacheItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.fileAvailable)
                        {
                            if (!(onWifi && cachedFileExists(this.activity, cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                continue;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (onWifi && cachedFileExists(activity, cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        else
                        {
                            continue;
                        }
                        shouldRefresh = true;
                    }
                }
            }

            return shouldRefresh;
        }
    }

    /**
     * Inflates the player controls, wires the buttons and the list view, and restores the dialog
     * and progress state. It then chooses a playlist source. If the manager service is idle, an
     * expandable list is loaded from file and a fixed list is built directly from resources. If
     * the manager is busy, the screen waits for its broadcast and shows progress while an
     * expansion runs.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538564_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids, so the play, pause, prev and next lookups
            // below find their views.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (autoPlayTrack == -1)
        {
            autoPlayTrack = AppDefaults.getDefaultColor(this);
        }

        boolean cancelExpand = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored dialog or pending lookup changes the load request below.
            cancelExpand = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio538564_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538564_track_types, R.array.Audio538564_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is one day. 0 is passed instead when a track info dialog or lookup
                // is being restored.
                loadPlaylist(showingTrackInfo || cancelExpand ? 0L : 86400000L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio538564/playlist_9";
                builder = builder.fromResources(this, R.array.Audio538564_track_files, R.array.Audio538564_track_titles, R.array.Audio538564_track_descriptions, R.array.Audio538564_track_types);
                builder.autoMode = Playlist.AutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is still computed, so the menu keeps its
            // refresh action. After recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538564_track_types, R.array.Audio538564_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio538564_PlaylistManager.isExpanding(this))
            {
                startProgressUpdates();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The argument -1 means the accent comes from the toolbar theme's primary swatch colour. Any
     * other value is used as the accent directly. The secondary colour starts equal to the accent
     * and is replaced by the theme's secondary colour when the theme attribute resolves. The
     * accent tints play, pause, prev, next and the texts, and the secondary colour tints the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        if (color == (int) -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, toolbarTheme));
                accentColor = contrastColor;
            }
        }
        else
        {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int secondColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, toolbarTheme), accentColor);
            secondaryColor = secondColor;
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }
        ImageView btn = (ImageView)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * Binds with a START action and player type 0, unless bound or binding already. Each receiver
     * is registered with LocalBroadcastManager only when its field is null, which onStop restores.
     * refreshPlayerControls runs at once, so the controls show "no track" until the service
     * connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.SalmanKhanSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Set from the resource arrays or the saved state. It decides whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, and unregisters the three receivers. The title
     * view and seek bar are dropped, which also ends the progress loop, and the refresh progress
     * is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio538564_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopProgressUpdates();
    }

    /**
     * For expandable lists the manager's last status decides. EXPANDED triggers a fresh expansion,
     * SAVED reloads from file with a one-day age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio538564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Checks the submenu entry that matches the current modes. Repeat defaults to the "off" entry
     * for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Named, app-wide preferences holding the shuffle and repeat modes. These are separate from
     * the activity-private preferences used for scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default is OFF's name, so a missing key still yields a mode. A stored string that is not
     * an enum name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * loadRepeatMode returns null only when getPrefs does. Only then do the playlist, the service
     * and finally OFF supply the mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Share is forced into the action bar with an icon, or removed when disabled. The refresh
     * action stays only when needRefresh is set. A progress start deferred by startProgressUpdates
     * is replayed once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                startProgressUpdates();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding, so the list can return there. Shuffle
     * items fall through to super's result. Repeat items return true only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.refresh:
                {
                    saveScrollPosition();
                    expandPlaylist();

                    buildEventName();

                    getActivityTitleForAnalytics();
                }
                return true;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.share:
                {
                    String statusText = "";

                    // When the service has a track, its now-playing text is used unless it is the
                    // "no track" placeholder, followed by the item's URI after a space. Otherwise
                    // the list's current item is described. Empty text falls back to the default
                    // title.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            statusText = getString(R.string.listening_to, title);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasUrl())
                        {
                            if (statusText.length() > 0)
                            {
                                statusText += " ";
                            }
                            statusText += item.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            statusText = describeTrack(item);
                        }
                    }

                    if (statusText.length() == 0)
                    {
                        String title = AppDefaults.getDefaultTitle(this, autoPlayTrack);
                        statusText = getString(R.string.listening_to, title);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, statusText);

                    startActivity(intent);
                }
                return true;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * pendingItem is stored only while a lookup is pending. The dialog's scroll offset is read
     * from the live view only while it is showing. Every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollingView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollingView != null)
            {
                trackInfoScrollY = scrollingView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int resId = view.getId();
            // Play hands this list to the service and starts at its current index, or 0 without a
            // list.
            if (resId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev)
            {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the list's current index moves and the rows are redrawn, so the next play
                // starts from there.
                if (isPlayingThisList())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
            else if (resId == R.id.next)
            {
                if (isPlayingThisList())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
            else if (resId == R.id.indicator_shuffle)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and announces the change
                // with a toast.
                Playlist.ShuffleMode oldMode = getShuffleMode();
                Playlist.ShuffleMode shuffleMode;
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resId == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each.
                Playlist.RepeatMode oldMode = getRepeatMode();

                Playlist.RepeatMode repeatMode;
                switch (oldMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set false in onPause and true when the framework asks for a non-configuration instance
     * during recreation.
     */
    private boolean inForeground;

    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        inForeground = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int rotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        inForeground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. textColor goes to
     * applyThemeColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Id 2 is the track info dialog. Its OK and cancel paths clear showingTrackInfo so it is not
     * refilled after rotation. Id 3 is an indeterminate progress dialog. Cancelling it stops a
     * running lookup and discards the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(3);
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
     * Runs on every show. For id 2 each section is hidden when its field is empty. For id 3 the
     * lookup for pendingItem starts here, which also restarts it after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the text is
                            // laid out, so the saved offset can be reached.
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
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A live stream whose URI matches lastBadHtml skips the network lookup and
                    // shows the info with empty metadata at once.
                    if (item.trackType.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;

                            MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata != null ? metadata : StreamMetadata.empty());
                                }

                                @Override
                                public void onError(String streamUrl, int resId)
                                {
                                    // On error the state is cleared and the progress dialog
                                    // removed through handler, as in showTrackInfo.
                                    metadataTask = null;
                                    pendingItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            MetadataTask task = new MetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata != null ? metadata : StreamMetadata.empty());
                            }

                            @Override
                            public void onError(String streamUrl, int resId)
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
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset URIs are read through an asset file descriptor, prefixed with the
                        // playlist folder when one is set. For example, folder "audio" and URI
                        // "a.mp3" open "audio/a.mp3". Any other item is read through
                        // FileMetadataTask.
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try
                            {
                                String uri = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If opening the asset fails, the lookup is dropped and the
                                // progress dialog removed instead of waiting on a task that never
                                // started.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The running lookup is cancelled and the references dropped. Unbinding and receivers are
     * handled in onStop.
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
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Installs lists delivered by the manager service. wasPlaying is computed before the swap: it
     * is true when the service has no list or plays the one being replaced. The new list takes the
     * saved modes, is synced with the service and shown. LOADED also saves it back and refreshes
     * the controls. EXPANDED stops the progress, and NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio538564_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // A service that was playing the old list, or had none, is moved onto the new
                    // instance.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio538564_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressUpdates();
                return;
            }

            // This branch runs only for the ERROR action. The status extra is parsed with valueOf,
            // and only ERROR_EXPANDING has an effect: it stops the progress.
            if (!"com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.music.SalmanKhanSongs.Audio538564.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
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

    /**
     * Ignores every broadcast unless the service plays this list. Each state change updates the
     * buttons, seek bar, title and blinking, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisList())
            {
                return;
            }

            if ("com.music.SalmanKhanSongs.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.music.SalmanKhanSongs.extra.STATE");
                intent.getIntExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already reads "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        String STR_no_track = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(STR_no_track))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // refreshPlayerControls restarts the one-second progress loop for the new
                    // playback.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, new text blanks the
                // title unless it already reads "no track".
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    String STR_no_track = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(STR_no_track))
                    {
                        title = "";
                    }
                }
                setTrackTitleText(title);
                return;
            }

            // Only ERROR reaches the body. Its message replaces the track title.
            if (!"com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action)
                && "com.music.SalmanKhanSongs.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once per second and reposts itself only while the service is
     * playing. It ends when playback stops or when onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    String timeText;
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormat.format(seekPos);
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shared by refreshPlayerControls, resetSeekBar, the receivers and progressUpdater. It is
     * nulled in onStop.
     */
    private SeekBar seekBar;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
