/*
 * Shows a list of audio tracks with playback controls and drives a separate audio service through
 * explicit intents, while reading the service's state through a bound reference. onCreate builds
 * the playlist from resource arrays or asks a playlist manager service for it; onStart binds the
 * service and registers local receivers, and onStop saves, unbinds and unregisters them. The
 * service connection and the playlist receiver reconcile this activity's playlist with the
 * service's, and the audio receiver keeps the seek bar, times, title and buttons in step. Row
 * menus set tones through a two-stage permission flow, share, show metadata dialogs and manage the
 * download cache.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Registers itself as the click listener for the control buttons and, through the adapter built in
 * refreshList, as the row click and row context-menu listener. All user input therefore arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio538560 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.ItemContextMenuListener
{
   private static boolean initialized = true;
   /**
    * Both receivers are created and registered in onStart and unregistered and nulled in onStop. A
    * null value means "not registered", which lets onStart run again after a stop without
    * registering twice.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * True while the track info dialog is up: showTrackInfo sets it before showing that dialog, and
    * the dialog's OK button or cancel clears it. It survives recreation through the saved bundle,
    * and when it is restored as true, onCreate asks for a fresh playlist load with a zero maximum
    * age.
    */
   boolean showingTrackInfo;
   /**
    * Together with permissionItemIndex, this remembers which sound action (1 ringtone, 2
    * notification, 3 alarm) and which row are waiting on a permission prompt or the system
    * settings screen; -1 in either means nothing is pending. Each outcome path, whether granted,
    * denied or cancelled, puts both back to -1.
    */
   private int permissionRequestCode = -1;
   private int permissionItemIndex = -1;
   /**
    * Refreshed from the podcast preferences at each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast instance is reused by showToast, so repeated mode toggles replace the visible text
    * instead of queueing a new toast per tap.
    */
   private Toast toast = null;
   /**
    * Placeholder until applyThemeColors runs in onCreate and again in onToolbarSwatchReady.
    * Afterwards activeColor tints the transport controls, time labels, title and "on" indicators,
    * and inactiveColor tints the shuffle and repeat icons while their mode is off.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBound becomes true in onServiceConnected. bindingInProgress is set whenever
    * bindService is called, so that onStart does not bind a second time while the first binding is
    * pending. onStop unbinds when either flag is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean bindingInProgress = false;
   /**
    * Feature switches: the first three gate the tone entries in the row context menu and their
    * handling, shareMenuEnabled gates the row share entry, and showShareAction decides whether the
    * toolbar share item is pinned as an action or removed.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true;
   /**
    * Flipped on every run of the blink runnable; its current value decides whether that run shows
    * or hides the elapsed-time label.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so it posts to the thread that constructed it; metadata task
    * callbacks use it to run dialog and toast work there.
    */
   private final Handler handler = new Handler();
   /**
    * Captured once in onCreate from the default display.
    */
   private int displayRotation = -1;
   /**
    * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 when there
    * is none. Whichever of onServiceConnected or refreshList first finds both a playlist and a
    * service consumes it and resets it to -1, so the track is started at most once.
    */
   private int autoPlayTrack = -1;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
    */
   private boolean retainingInstance;
   /**
    * The last text passed to setTrackTitle, kept even when the title view has not been found yet.
    * It is saved and restored across recreation, and several paths compare it with the no_track
    * string to decide whether to overwrite or blank the title.
    */
   private String statusText;
   /**
    * The list this activity displays and hands to the service. It is replaced when the playlist
    * manager delivers a loaded or expanded list. It is also replaced by the service's own instance
    * when onServiceConnected finds that the service already holds the same playlist.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheTask;
   private LocalBroadcastManager broadcastManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show refresh progress made before the options menu existed.
    * showRefreshItem leaves it true only while refreshMenuItem is still null, and
    * onCreateOptionsMenu then expands the item once it has been found. It is also saved across
    * recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu; it is set for expandable playlists only.
    */
   private boolean needRefreshAction;
   /**
    * Whether the playlist manager can expand the track list, as Playlist.isExpandable decides from
    * the track type and file arrays. It selects the load, save and restart paths in onCreate,
    * onStop and onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true and no autoPlayTrack is waiting, the first track is started once both the playlist
    * and the service are available. onCreate clears it, and both consumers clear it after acting.
    */
   private boolean refreshPending;
   /**
    * Each run shows or hides the elapsed-time label according to blinkVisible and then flips the
    * flag, so successive runs alternate. startTimeBlink starts it while playback is paused, and
    * stopTitleBlink stops it and forces the label visible again, so the label is not left hidden.
    */
   private BlinkController blinkTimer = new BlinkController(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
         blinkVisible = !blinkVisible;
      }
   });
   /**
    * Moves the seek bar and elapsed label to the service's position; a position of -1 shows
    * "0:00". It reposts itself one second later only while the service reports playing, so it ends
    * on its own after a pause or stop, and updateSeekBar starts it again.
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
            int pos = audioService.getPosition();
            if (pos != -1)
            {
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormat.format(pos));
            }
            else
            {
               seekBar.setProgress(pos);
               setCurrentTime("0:00");
            }

            // Schedule this again in one second
            if (audioService.isPlaying())
               seekBar.postDelayed(this, 1000);
         }
      }
   };
   /**
    * Links the bound service to this activity's playlist. On connection it first refreshes the
    * seek bar and starts the blink if this playlist is paused. It then reconciles the two
    * playlists, consumes any pending auto-play request, and finally refreshes the shuffle and
    * repeat icons.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         updateSeekBar();

         if (audioService != null &&
             isPlayingThisPlaylist() &&
             audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startTimeBlink();
         }

         if (playlist != null &&
             audioService != null)
         {
            Playlist currentPlaylist = audioService.getPlaylist();

            // A service with no playlist, or an empty one, is given this activity's list with
            // start index 0 and auto-play off, so connecting never starts playback by itself.
            if (currentPlaylist == null || currentPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else
            {
               // When the service already plays the same playlist, its instance replaces the local
               // one, so the current index and playback state shown in the list match the service.
               // A different playlist is left alone: the service keeps playing it, and
               // isPlayingThisPlaylist stays false.
               if (playlist.isSamePlaylist(currentPlaylist))
               {
                  playlist = currentPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(currentPlaylist);
               }
            }

            // An explicit auto-play row wins over a pending refresh. Either way both markers are
            // cleared, so refreshList will not start the track again.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               refreshPending = false;
            }
            else if (refreshPending)
            {
               playTrackAt(0);
               refreshPending = false;
            }
         }

         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };
   private boolean cacheServiceBound;
   /**
    * When the cache service connects, it is pointed at the shared cache file "audio_cache.dat" and
    * then merges this activity's own cache file into it. Losing the connection clears the bound
    * flag and the connection state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio538560_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         connectionState = null;
      }
   };
   /**
    * Reacts only to drags by the user, not to progress set from code, so updates from
    * progressUpdater or the receivers never loop back into a seek. The service seeks only when it
    * plays this playlist, but the elapsed label follows the thumb either way.
    */
   private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
   {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
      {
         if (fromTouch && audioService != null)
         {
            if (isPlayingThisPlaylist())
               audioService.seekTo(progress);
            setCurrentTime(TimeFormat.format(progress));
         }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
         // Nothing to do here
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
         // Nothing to do here
      }
   };
   /**
    * -1 marks "not yet resolved". onCreate fills it once from AppDefaults, and the share actions
    * use it to get the default title.
    */
   int defaultColor = -1;
   /**
    * View of the track info dialog: created in onCreateDialog, filled in onPrepareDialog, and read
    * for its scroll position in onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Saved vertical scroll of the dialog's scroll view, reapplied after layout when the
    * description section is shown.
    */
   int trackInfoScrollY;
   /**
    * Text sections of the track info dialog, written by showTrackInfo and saved and restored
    * across recreation. A null or empty value hides the matching section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingItem;                                 // On resume, continue waiting for this
   TrackInfoTask pendingTask;                            // On resume, continue waiting for this
   /**
    * isNewHtml reports a URI as new unless it equals this value. When a live stream's URI matches
    * it, onPrepareDialog skips the lookup and shows the item with empty metadata. It is saved and
    * restored under its bundle key.
    */
   volatile String lastBadHtml;
   private AudioCacheControl connectionState;
   /**
    * Shared by all instances; isParentReachable asks it with the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Status bar color from the toolbar swatch, painted as the background of the music controls.
    */
   private int toolbarColor;

   /**
    * Supplies the layout. onCreate expects the music controls stub and the recycler view in it,
    * and it uses the recycler without a null check.
    */
   @Override
   protected void setContentView()
   {
      setContentView(com.music.SalmanKhanSongs.R.layout.audio_main);
   }

   /**
    * Derives the two tint colors and applies them to the controls. A toolbarColor of -1 means
    * "take it from the theme": when the toolbar_theme attribute resolves, activeColor becomes that
    * swatch's primary color; otherwise activeColor keeps its current value. inactiveColor starts
    * equal to activeColor and becomes the swatch's secondary color when the theme resolves. Each
    * view is tinted only if it is found.
    */
   private void applyThemeColors(int toolbarColor)
   {
      if (toolbarColor == -1)
      {
         int themeId = ThemeUtils.resolveThemeAttr(this, com.music.SalmanKhanSongs.R.attr.toolbar_theme);
         if (themeId != 0)
         {
            toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSwatch(this, themeId));
            this.activeColor = toolbarColor;
         }
      }
      else
         this.activeColor = toolbarColor;

      // The secondary color lookup receives activeColor, so the off-state tint is derived relative
      // to the chosen active tint.
      this.inactiveColor = this.activeColor;
      int themeId = ThemeUtils.resolveThemeAttr(this, com.music.SalmanKhanSongs.R.attr.toolbar_theme);
      if (themeId != 0)
         this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSwatch(this, themeId), this.activeColor);

      ImageView play = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.play);
      if (play != null)
         play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

      ImageView pause = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.pause);
      if (pause != null)
         pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

      TextView trackTitle = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.track_title);
      if (trackTitle != null)
         trackTitle.setTextColor(this.activeColor);

      TextView currentTime = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.time_current);
      if (currentTime != null)
         currentTime.setTextColor(this.activeColor);

      ImageView prev = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.prev);
      if (prev != null)
         prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

      ImageView next = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.next);
      if (next != null)
         next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

      // Shuffle and repeat start with the off tint; updateShuffleIcon and updateRepeatIcon later
      // switch them to activeColor when their mode is on.
      ImageView shuffle = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

      ImageView repeat = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.indicator_repeat);
      if (repeat != null)
         repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

      TextView totalTime = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(this.activeColor);
   }

   /**
    * Negative positions are ignored. Any other position goes to playTrackAt, which starts nothing
    * when the adapter has no item there.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Encodes each entry with group id = action and item id = row position, which
    * onContextItemSelected decodes. Track info is offered only when the row has an item. Ringtone
    * also requires a phone radio, and the other entries follow their feature switches. Nothing is
    * added for an invalid position or a missing playlist.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         contextMenu.setHeaderTitle(item.title);
         contextMenu.add(6, position, 0, com.music.SalmanKhanSongs.R.string.audio_context_menu_track_info);
      }
      else
      {
         contextMenu.setHeaderTitle(com.music.SalmanKhanSongs.R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneRadio())
         contextMenu.add(1, position, 0, com.music.SalmanKhanSongs.R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
         contextMenu.add(2, position, 0, com.music.SalmanKhanSongs.R.string.audio_context_menu_notification_sound);

      if (alarmEnabled)
         contextMenu.add(3, position, 0, com.music.SalmanKhanSongs.R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
         contextMenu.add(4, position, 0, com.music.SalmanKhanSongs.R.string.audio_context_menu_share);
   }

   /**
    * Dispatches on the clicked view's id; ids that match no case are ignored.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      switch (view.getId())
      {
         // Play hands this activity's playlist to the service and asks it to start the playlist's
         // current row (row 0 when there is no playlist) with player type 0. Without a connected
         // service the click does nothing.
         case com.music.SalmanKhanSongs.R.id.play:
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent playIntent = new Intent(audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass());
               playIntent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;

         // Pause and stop are sent as service intents only while the service is connected.
         case com.music.SalmanKhanSongs.R.id.pause:
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            break;

         case com.music.SalmanKhanSongs.R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

         // When the service plays this list, the service does the skipping. Otherwise only the
         // list's current row moves back and the rows are redrawn, so the highlight shifts without
         // starting playback; with no playlist, a toast reports it. The next button mirrors this
         // with a manual advance.
         case com.music.SalmanKhanSongs.R.id.prev:
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(),
                                       null,
                                       this,
                                       audioService.getClass()));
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
               Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case com.music.SalmanKhanSongs.R.id.next:
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getNextAction(),
                                       null,
                                       this,
                                       audioService.getClass()));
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
               Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         // Toggles between sequential and shuffle and announces the new state in a toast.
         case com.music.SalmanKhanSongs.R.id.indicator_shuffle:
         {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.music.SalmanKhanSongs.R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.music.SalmanKhanSongs.R.string.audio_shuffle_is_off));
            break;
         }

         // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF; two taps from OFF leave
         // ALL_TRACKS.
         case com.music.SalmanKhanSongs.R.id.indicator_repeat:
         {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.music.SalmanKhanSongs.R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.music.SalmanKhanSongs.R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(com.music.SalmanKhanSongs.R.string.repeat_is_off));
                  break;
            }
            break;
         }
      }
   }

   /**
    * Setup order matters. onStart needs the broadcast manager, and the controls stub must be
    * inflated before the buttons inside it are looked up. The recycler and layout manager must
    * also exist before refreshList or restoreListPosition can run.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(com.music.SalmanKhanSongs.R.string.Audio538560_activity_title);

      // Inflate the music controls first
      ViewStub musicControlsStub = (ViewStub)findViewById(com.music.SalmanKhanSongs.R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(com.music.SalmanKhanSongs.R.layout.music_controls);
         // NO_ID makes the inflated root keep the id from its own layout instead of taking the
         // stub's id.
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null)
            musicControlsStub.setVisibility(View.GONE);
      }

      // The button fields are filled lazily here and in updatePlayButtons, so either one may run
      // first.
      if (playButton == null)
         playButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleIndicator = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.indicator_shuffle);
      if (shuffleIndicator != null)
         shuffleIndicator.setOnClickListener(this);

      ImageButton repeatIndicator = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.indicator_repeat);
      if (repeatIndicator != null)
         repeatIndicator.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(com.music.SalmanKhanSongs.R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1)
         defaultColor = AppDefaults.getDefaultColor(this);

      // True when the saved state shows that the track info dialog was open or a metadata lookup
      // was in progress; either case forces a fresh playlist load below.
      boolean pendingTrackInfo;
      if (savedInstanceState != null)
      {
         pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = pendingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            pendingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restores the title text at once, before the service connects.
         if (statusText != null)
            setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         pendingTrackInfo = false;

      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      refreshPending = false;

      // When the manager is already loading or expanding, no new request is started; the result
      // arrives through PlaylistManagerReceiver after onStart registers it. The flags are
      // recomputed only on a fresh start, because a recreated activity has already restored them
      // from the bundle. Refresh progress is shown while an expansion runs.
      if (Audio538560_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.music.SalmanKhanSongs.R.array.Audio538560_track_types, com.music.SalmanKhanSongs.R.array.Audio538560_track_files);

         if (Audio538560_PlaylistManager.isExpanding(this))
            showRefreshItem();
      }
      else
      {
         // An expandable list is loaded from the saved JSON file through the manager; a fixed list
         // is built right here from the file, title, description and type arrays.
         playlistExpandable = Playlist.isExpandable(this, com.music.SalmanKhanSongs.R.array.Audio538560_track_types, com.music.SalmanKhanSongs.R.array.Audio538560_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;

            // A saved list up to a day old is fine unless track info is being restored.
            loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
         }
         else
         {
            // The class name serves as the playlist id, which createAutoPlayIntent passes to the
            // service. Shuffle and repeat come from the saved preferences.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio538560/playlist_7";
            Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, com.music.SalmanKhanSongs.R.array.Audio538560_track_files, com.music.SalmanKhanSongs.R.array.Audio538560_track_titles, com.music.SalmanKhanSongs.R.array.Audio538560_track_descriptions, com.music.SalmanKhanSongs.R.array.Audio538560_track_types);
            tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.id = getClass().getName();
            playlist = tracksBuilder.build();
            refreshList();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(com.music.SalmanKhanSongs.R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);

      // Remember the screen's rotation.
      WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = window.getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // -1 selects theme-derived colors; onToolbarSwatchReady may later replace them with the
      // swatch color.
      applyThemeColors(-1);
   }

   /**
    * Title reported for analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(com.music.SalmanKhanSongs.R.string.Audio538560_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Delegates to the shared checker with the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Candidate parent activities come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      Resources res = getResources();
      return res.getStringArray(com.music.SalmanKhanSongs.R.array.activity_000_classes);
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

   /**
    * A statusBarColor of -1 means no color was supplied, and the controls background is left
    * untouched. The toolbarColor parameter shadows the field and goes to applyThemeColors, where
    * -1 again means theme-derived.
    */
   @Override
   protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
   {
      if (statusBarColor != -1)
      {
         this.toolbarColor = statusBarColor;
         LinearLayout layout = (LinearLayout)findViewById(com.music.SalmanKhanSongs.R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(this.toolbarColor);
      }

      applyThemeColors(toolbarColor);
   }

   /**
    * Central guard: most UI updates, and every broadcast from the audio service, are applied only
    * when the service is connected and holds the same playlist as this activity.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null &&
             playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Only the superclass runs here; this activity reads its own saved keys in onCreate.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Builds "title (album, artist, year)" from the non-empty parts and appends the URI when the
    * item has one. For title "T", no album, artist "R" and year "Y" it gives "T (R, Y)", and with
    * URI "U" it gives "T (R, Y) U". An untitled item yields just its URI. A null item, or one with
    * neither, gives "", returned unwrapped so callers can substitute a default.
    */
   private String getNowPlayingText(AudioItem item)
   {
      String nowPlaying = "";
      String title = "";
      String album = "";
      String artist = "";
      String year = "";
      boolean hasAlbum;
      boolean hasArtist;
      boolean hasYear;

      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            title = item.title;
            album = item.album;
            artist = item.artist;
            year = item.year;
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";
               if (hasAlbum)
               {
                  title += album;
                  if (hasArtist)
                  {
                     title += ", ";
                     title += artist;
                  }
                  if (hasYear)
                  {
                     title += ", ";
                     title += year;
                  }
               }
               else if (hasArtist)
               {
                  title += artist;
                  if (hasYear)
                  {
                     title += ", ";
                     title += year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }

            nowPlaying = title;
            if (item.hasUrl())
            {
               if (nowPlaying.length() > 0)
                  nowPlaying += " ";
               nowPlaying += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
            nowPlaying = item.uri;
      }

      return nowPlaying.length() > 0 ? getString(com.music.SalmanKhanSongs.R.string.listening_to, nowPlaying) : "";
   }

   /**
    * Stage two of setting a tone: checks the storage write permission. Without it, the request
    * code sent to the system is the sound type itself (1, 2 or 3), which
    * onRequestPermissionsResult maps back. When a rationale is due, a confirm dialog comes first
    * and its OK button makes that request. With the permission, the tone is set at once and the
    * pending markers are cleared.
    */
   private void setSoundWithPermission(int type, int index)
   {
      permissionRequestCode = type;
      permissionItemIndex = index;

      // Check if we have write permission.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // If we should display an explanation, display a
         // message and request the permission.  If not, request it.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(com.music.SalmanKhanSongs.R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio538560.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            permissionRequestCode);
                                          break;

                                       // Cancel, and any other button, clears the pending request,
                                       // so a later grant cannot act on a stale row.
                                       case DialogInterface.BUTTON_NEGATIVE:
                                          permissionRequestCode = -1;
                                          permissionItemIndex = -1;
                                          break;

                                       default:
                                          permissionRequestCode = -1;
                                          permissionItemIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                 }
                              });
            return;
         }
         else
         {
            ActivityCompat.requestPermissions(this,
                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
            return;
         }
      }

      // The types map to RingtoneManager types; other values set nothing but still clear the
      // pending markers.
      switch(type)
      {
         case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
      }

      permissionRequestCode = -1;
      permissionItemIndex = -1;
   }

   /**
    * Stage one, used when the app may not yet modify system settings. After confirmation it opens
    * the system's write-settings screen for this package with request code 50. onActivityResult
    * then re-checks the permission and, if it is granted, continues with setSoundWithPermission
    * using the remembered type and row.
    */
   private void requestWriteSettings(int type, int index)
   {
      permissionRequestCode = type;
      permissionItemIndex = index;

      showConfirmDialog(getString(com.music.SalmanKhanSongs.R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              switch (which)
                              {
                                 case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;

                                 case DialogInterface.BUTTON_POSITIVE:
                                 {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.music.SalmanKhanSongs"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 }

                                 default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                              permissionRequestCode = -1;
                              permissionItemIndex = -1;
                           }
                        });
   }

   /**
    * Validates in order, and each failure shows a toast and stops: storage mounted, playlist
    * present, row valid, item not a live stream, and a phone radio for ringtones.
    * SetRingtoneService then does the work from the item, the playlist folder and the sound type;
    * its result is broadcast to SetRingtoneReceiver.
    */
   private void setAsSound(int index, int soundType)
   {
      if (!isExternalStorageMounted())
      {
         // getSoundTypeName throws for any type other than ringtone, notification or alarm, which
         // are the only ones passed here.
         Toast.makeText(this, getString(com.music.SalmanKhanSongs.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (item == null)
      {
         Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.trackType.isLiveStream())
      {
         Toast.makeText(this, getString(com.music.SalmanKhanSongs.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, com.music.SalmanKhanSongs.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(intent);
   }

   /**
    * Request codes 1 to 3 come from setSoundWithPermission and name the sound type; the row is the
    * remembered permissionItemIndex. An empty result array, meaning a cancelled prompt, or a
    * denial does nothing. The pending markers are cleared on every path.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults)
   {
      // If request is cancelled, the result arrays are empty.
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      permissionRequestCode = -1;
      permissionItemIndex = -1;
   }

   /**
    * The item id is the row position and the group id is the action, as written by
    * onCreateItemContextMenu; -1 marks an entry that is not row-specific, and it goes to the
    * superclass. Tone actions check the settings permission first and the storage permission
    * second. Unknown groups fall to the superclass, and handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);

      switch (item.getGroupId())
      {
         case 1:      // Set As Ringtone
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(1, position);
               else
                  requestWriteSettings(1, position);
            }
            break;

         case 2:      // Set As Notification Sound
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(2, position);
               else
                  requestWriteSettings(2, position);
            }
            break;

         case 3:      // Set As Alarm
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(3, position);
               else
                  requestWriteSettings(3, position);
            }
            break;

         // Shares the row's now-playing text as plain text, falling back to "listening to" plus
         // the default title when the text is empty. Errors are reported by toast, and nothing is
         // started.
         case 4:      // Share
         {
            if (shareMenuEnabled)
            {
               Intent shareIntent = null;
               if (playlist != null)
               {
                   AudioItem audioItem = playlist.getItem(position);
                   if (audioItem != null)
                   {
                      String nowPlaying = getNowPlayingText(audioItem);
                      if (nowPlaying.length() == 0)
                         nowPlaying = getString(com.music.SalmanKhanSongs.R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultColor));

                      shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                      shareIntent.setType("text/plain");
                      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                   }
                   else
                      Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         }

         // Remembers the row and shows the progress dialog; onPrepareDialog for that dialog starts
         // the metadata lookup.
         case 6:         // View Track Info
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         // Downloads the row and plays it when done, for downloadable non-stream items only. The
         // PendingIntent wraps an auto-play intent for the service. A fresh request code from
         // RequestCodes keeps it from matching and replacing another pending intent, since extras
         // do not distinguish PendingIntents. A bound cache service is called directly; otherwise
         // the cache service is started with the same data as extras.
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                  {
                     int requestCode = RequestCodes.next();
                     PendingIntent intent = PendingIntent.getService(this,
                                                                    requestCode,
                                                                    createAutoPlayIntent(playlist, position, 0, audioItem.title),
                                                                    0);

                     if (intent != null)
                     {
                        if (audioCacheService != null)
                           audioCacheService.downloadFile(audioItem.uri, false, true, intent);
                        else
                        {
                           Intent cacheIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                           cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY_INTENT", intent);
                           startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                        Toast.makeText(this, com.music.SalmanKhanSongs.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // Queues a download without auto-play, either directly or through a started cache
         // service.
         case 12:    // Cache
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
               {
                  if (audioCacheService != null)
                     audioCacheService.requestDownload(audioItem.uri);
                  else
                  {
                     Intent cacheIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DOWNLOAD",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class);
                     cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         // Cancelling works only through the bound cache service; without it the entry does
         // nothing.
         case 13:    // Cancel Download
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                   audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

         // Both groups simply start the row.
         case 14:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 15:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop apply only when this row is the service's current track in the same
         // playlist. Auto-play is turned off first so the service does not restart on its own.
         case 16:    // Pause
         {
            if (audioService != null && playlist != null)
            {
               boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrentPlaylist && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            }
            break;
         }

         case 17:    // Stop
         {
            if (audioService != null && playlist != null)
            {
               boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrentPlaylist && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
            break;
         }

         // Resets the row's saved playback progress to 0. For the service's current track it also
         // seeks to the start. For other rows only the cache service holds progress, so nothing
         // changes without it. The list is redrawn only when something was reset.
         case 18:
         {
            boolean deleted = false;

            if (audioService != null && playlist != null)
            {
               boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrentPlaylist && playlist.isCurrentIndex(position))
               {
                  deleted = true;

                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getUri(position), 0);
               }
               else
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUri(position), 0);
                     deleted = true;
                  }
               }

               if (deleted)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }

         // Deletes the cached file, either directly or through a cache service started with the
         // DELETE action.
         case 19:    // Delete Cache
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.music.SalmanKhanSongs.AudioCache.action.DELETE",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class);
                     cacheIntent.putExtra("com.music.SalmanKhanSongs.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Cancels any metadata task so its callbacks do not post dialogs to a destroyed activity, then
    * drops the references.
    */
   @Override
   public void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Result of the write-settings screen. If the permission is now granted and a request is
      // pending, the flow continues with the storage-permission stage; otherwise the request is
      // forgotten.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && permissionItemIndex != -1)
               setSoundWithPermission(permissionRequestCode, permissionItemIndex);
         }
         else
         {
            permissionRequestCode = -1;
            permissionItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Checks the submenu entries that match the current modes. Repeat defaults to the off entry, so
    * OFF needs no case of its own.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMode = menu.findItem(com.music.SalmanKhanSongs.R.id.shuffle_mode);
      if (shuffleMode != null)
      {
         SubMenu hmbSettings = shuffleMode.getSubMenu();
         if (hmbSettings != null)
         {
            Playlist.ShuffleMode hmb = getShuffleMode();
            int id = hmb == Playlist.ShuffleMode.SEQUENTIAL ? com.music.SalmanKhanSongs.R.id.shuffle_mode_off : com.music.SalmanKhanSongs.R.id.shuffle_mode_on;
            MenuItem item = hmbSettings.findItem(id);
            if (item != null)
               item.setChecked(true);
         }
      }

      MenuItem repeatMode = menu.findItem(com.music.SalmanKhanSongs.R.id.repeat_mode);
      if (repeatMode != null)
      {
         SubMenu hmbSettings = repeatMode.getSubMenu();
         if (hmbSettings != null)
         {
            Playlist.RepeatMode currentMode = getRepeatMode();
            int id = com.music.SalmanKhanSongs.R.id.repeat_mode_off;
            switch (currentMode)
            {
               case ONE_TRACK:
                  id = com.music.SalmanKhanSongs.R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = com.music.SalmanKhanSongs.R.id.repeat_mode_all;
                  break;
            }
            MenuItem item = hmbSettings.findItem(id);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The share item is pinned with its icon when showShareAction is set and removed otherwise. The
    * refresh item is kept, and remembered for showRefreshItem and hideRefreshItem, only when
    * needRefreshAction is set. Progress requested before the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(com.music.SalmanKhanSongs.R.menu.audio_list_options_menu, menu);

      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(com.music.SalmanKhanSongs.R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(com.music.SalmanKhanSongs.R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(com.music.SalmanKhanSongs.R.id.share);

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(com.music.SalmanKhanSongs.R.id.refresh);
         if (startProgressWhenReady)
            showRefreshItem();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(com.music.SalmanKhanSongs.R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * handled=false passes the item on to the superclass as well; the shuffle entries always do
    * this, the repeat entries only when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         // Saves the scroll position first, so the list reopens at the same place after the
         // expanded list replaces it.
         case com.music.SalmanKhanSongs.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case com.music.SalmanKhanSongs.R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass()));
            }
            break;

         // Always reports that there is no current track.
         case com.music.SalmanKhanSongs.R.id.goto_current_track:
            Toast.makeText(this, com.music.SalmanKhanSongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case com.music.SalmanKhanSongs.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case com.music.SalmanKhanSongs.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case com.music.SalmanKhanSongs.R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case com.music.SalmanKhanSongs.R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case com.music.SalmanKhanSongs.R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         // Builds the share text from the service's now-playing text, unless it is empty or the
         // no_track string, plus the current item's URI when it has one. Failing that, it uses the
         // playlist's current row, and then "listening to" plus the default title. With text "S"
         // and URI "U", the result is the listening_to string for "S" followed by " U".
         case com.music.SalmanKhanSongs.R.id.share:
         {
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack())
            {
               String statusMessage = audioService.getNowPlayingText();

               if (statusMessage != null && statusMessage.length() > 0 &&
                  !statusMessage.equals(getString(com.music.SalmanKhanSongs.R.string.no_track)))
                  nowPlaying = getString(com.music.SalmanKhanSongs.R.string.listening_to, statusMessage);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null &&
                   currentItem.hasUrl())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
               nowPlaying = getNowPlayingText(playlist.getCurrentItem());

            if (nowPlaying.length() == 0)
               nowPlaying = getString(com.music.SalmanKhanSongs.R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultColor));

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            break;
         }

         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Creates the adapter on first use, with this activity as all three listeners, or swaps the new
    * playlist into the existing adapter, then restores the scroll position. With both a playlist
    * and a service present, it consumes autoPlayTrack or a pending refresh.
    */
   private void refreshList()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      com.music.SalmanKhanSongs.R.layout.audio_list_row_audio538560));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so the row starts when the service is stopped, or paused
            // on another playlist. Active playback, and a paused track of this list, are never
            // interrupted. autoPlayTrack is cleared either way.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            if (!refreshPending)
               return;

            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
               playTrackAt(0);
         }

         refreshPending = false;
      }
   }

   /**
    * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
    * the playlist's playback state name and current row. commit writes synchronously, so the
    * values are on disk before the caller continues.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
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
   }

   /**
    * A named preferences file, separate from the activity-private file used for the list position;
    * the shuffle and repeat modes live here.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.music.SalmanKhanSongs.AudioActivity",
                                  Context.MODE_PRIVATE);
   }

   /**
    * The saved value wins. The playlist, service and OFF fallbacks apply only when no preferences
    * object is available, because the saved lookup otherwise supplies OFF as its default.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws if the stored string is not a RepeatMode name; setRepeatMode stores only
         // name() values.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return repeatMode;
   }

   /**
    * Same precedence as getRepeatMode: the saved value, then the playlist, the service and finally
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return shuffleMode;
   }

   /**
    * Applies the mode to the service and to the local playlist, updates the icon, and persists it
    * under "REPEAT_MODE". The message is shown only when it is non-empty, so the menu paths pass
    * null to stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;
      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Sets the mode on both the local list and the service's list and reshuffles when turning
    * shuffle on. The service's list is reshuffled only when there is no local playlist or it does
    * not have the same tracks as the local one. The mode is then persisted under "PLAYLIST_MODE",
    * and any message is toasted.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null ||
                !serviceList.hasSameTracks(playlist))
            {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Redraws both indicators from the effective modes, for example after the service connects or a
    * new playlist arrives.
    */
   private void updateModeIcons()
   {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * ONE_TRACK uses the repeat-one drawable in the active tint, and ALL_TRACKS uses the plain
    * repeat drawable in the active tint. OFF and anything else use the plain drawable in the off
    * tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView imageView = (ImageView)findViewById(com.music.SalmanKhanSongs.R.id.indicator_repeat);

      if (imageView != null)
      {
         switch (repeatMode)
         {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.music.SalmanKhanSongs.R.attr.colorPrimary));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * SHUFFLE only changes the tint and keeps the current drawable; the other cases reset the
    * drawable and use the off tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton imageButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.indicator_shuffle);

      if (imageButton != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageButton.setImageDrawable(getResources().getDrawable(com.music.SalmanKhanSongs.R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Creates the toast once with empty text, then sets and shows each message; null or empty
    * messages are ignored.
    */
   private void showToast(String message)
   {
      // Set up and start the toast.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this,
                                   "",
                                   Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void updatePlayButtons(boolean isPlaying)
   {
      // The pause button shows only when the caller reports playing and the service plays this
      // playlist, so playback of another list leaves the play button showing here. Exactly one of
      // the two buttons is visible.
      isPlaying = isPlaying && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.play);
      if (playButton != null)
      {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(com.music.SalmanKhanSongs.R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only with a bound cache service, a non-empty name, and an existing file at the cache
    * path for that name.
    */
   private boolean isCachedFilePresent(String fileName)
   {
      return audioCacheService != null &&
             fileName != null &&
             fileName.length() > 0 &&
             new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * Null is never new.
    */
   private boolean isNewHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Brings the given playlist in line with the one the audio service plays
    * and hands it to the service.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      if (audioService == null || newPlaylist == null)
         return;

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         Playlist.ensureLoaded();
         // Skipped when the service's list is identical to this activity's current list.
         // Otherwise, a different playlist returns without being handed to the service; for the
         // same playlist, the current row is carried over.
         if (!servicePlaylist.isIdentical(playlist))
         {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
               return;

            int index = servicePlaylist.getCurrentIndex();
            // The service list's current row is kept when its item is the one the service plays.
            // Otherwise the played item is looked up in the new list, first as an item and then by
            // URI. If the service plays a track found at row 6 of the new list, row 6 becomes
            // current; no match gives -1 and leaves the index unchanged.
            if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  index = newPlaylist.indexOf(currentItem);
                  if (index == -1)
                     index = newPlaylist.indexOfUri(currentItem.uri);
               }
               else
                  index = -1;
            }

            if (newPlaylist.isValidIndex(index))
               newPlaylist.setCurrentIndex(index);
         }

         // The new list takes over the service's playback state, so the rows show the right
         // status.
         newPlaylist.playbackState = audioService.getState();
      }

      // The service receives the list with start index 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
   }

   /**
    * Yields "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name; anything else throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType)
   {
      int resId = 0;

      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = com.music.SalmanKhanSongs.R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = com.music.SalmanKhanSongs.R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = com.music.SalmanKhanSongs.R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
      }

      return getString(resId);
   }

   /**
    * Asks the playlist manager to read the saved JSON list, with maxAge in milliseconds limiting
    * how old the saved list may be. The answer arrives as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.LOAD", null, this, Audio538560_PlaylistManager.class);
      intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538560_playlist.json");
      intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Only the file name travels in the intent. The playlist itself is placed in the manager's
    * static current-playlist holder, which is set before the intent is sent.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.SAVE", null, this, Audio538560_PlaylistManager.class);
      intent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538560_playlist.json");
      Audio538560_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Seeds the manager with an empty playlist that carries the name, modes and id, and passes the
    * ids of the four track arrays, the file name, and a save-after-expanding flag. The expanded
    * list returns as PLAYLIST_EXPANDED. Refresh progress shows meanwhile, and the receiver hides
    * it on success or on an expansion error.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio538560_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio538560/playlist_7";
      builder.autoMode = Playlist.AutoMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio538560_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", com.music.SalmanKhanSongs.R.array.Audio538560_track_files);
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", com.music.SalmanKhanSongs.R.array.Audio538560_track_titles);
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.music.SalmanKhanSongs.R.array.Audio538560_track_descriptions);
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.music.SalmanKhanSongs.R.array.Audio538560_track_types);
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", "Audio538560_playlist.json");
      expandIntent.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      showRefreshItem();
   }

   /**
    * These setters find their views lazily and tolerate a missing view.
    */
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * statusText is updated even when the view is absent, so onSaveInstanceState and later
    * comparisons see the intended text.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(com.music.SalmanKhanSongs.R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Returns the thumb and the elapsed label to the start; used when playback stops.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(com.music.SalmanKhanSongs.R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   private void startTimeBlink()
   {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Stops only when the elapsed label has been found, and leaves the label visible.
    */
   private void stopTitleBlink()
   {
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Start playing the selected track automatically.
    *
    * @param position  The track to start.
    */
   private void playTrackAt(int position)
   {
      // The current row moves even if no playback starts below, so the highlight follows the
      // request.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      // Get the requested audio item.
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // Needs the recycler view. The item comes from the adapter, and a missing item or service
      // starts nothing.
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

      if (item != null &&
          audioService != null)
      {
         // The service gets this playlist with auto-play off; the row in the play intent then
         // picks the track.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
         intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes updateSeekBar treat the title as unknown and fetch
         // the new track's now-playing text.
         trackTitleView = null;

         // Binding with the play intent covers a service that is not yet bound. onServiceConnected
         // then refreshes the seek bar, so it is refreshed here only when the service is already
         // bound.
         if (!serviceBound)
         {
            bindingInProgress = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
            updateSeekBar();
      }
   }

   /**
    * Show the "Refresh" button on the action bar.
    */
   private void showRefreshItem()
   {
      // With the menu item available, the progress view is expanded now and the flag is cleared;
      // otherwise the flag stays true for onCreateOptionsMenu.
      boolean start = true;
      if (refreshMenuItem != null)
      {
         start = false;
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }
      startProgressWhenReady = start;
   }

   /**
    * Hide the "Refresh" button on the action bar.
    */
   private void hideRefreshItem()
   {
      // Collapses the progress view and cancels any deferred request.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenReady = false;
   }

   /**
    * Before API 23, writing system settings needs no runtime grant, so true is returned.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing telephony service counts as having a radio; only a reported phone type of NONE
    * means there is none.
    */
   private boolean hasPhoneRadio()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Always looks the seek bar up again, since onStop drops the cached one. When the service plays
    * this playlist, it enables the bar, sets the maximum from the duration, fills the times and
    * title, and restarts progressUpdater if playing. Otherwise it resets the bar, times and
    * buttons to idle, shows no_track and redraws the rows.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(com.music.SalmanKhanSongs.R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when it is unknown: no cached view, no text, or the
               // no_track placeholder.
               if (trackTitleView == null ||
                   statusText == null ||
                   statusText.equals(getString(com.music.SalmanKhanSongs.R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int pos = audioService.getPosition();
               // -1 means no position or duration is known; both then show "0:00".
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormat.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTime(TimeFormat.format(duration));
               else
                  setTotalTime("0:00");

               // Schedule this again in one second
               if (audioService.isPlaying())
               {
                  int delay = 1000;
                  seekBar.postDelayed(progressUpdater, delay);
               }
            }
            else
               seekBar.setProgress(0);

            // The seek listener is attached only once the bar reflects this playlist.
            seekBar.setOnSeekBarChangeListener(this.onSeekBarChangeListener);

            updatePlayButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.music.SalmanKhanSongs.R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * On coming back, an expandable list is refreshed from the manager's last status. Expanded
    * lists are expanded again, saved lists are reloaded with a one-day limit, and any other status
    * leaves the list as it is. Ads are refreshed as well.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus ms = Audio538560_PlaylistManager.readStatus(this);
         if (ms == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (ms == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the which argument; back or an
    * outside touch goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      final AlertDialog dlg = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, dialogListener)
         .setNegativeButton(android.R.string.cancel, dialogListener)
         .setOnCancelListener(cancelListener)
         .create();
      dlg.show();
   }

   /**
    * Builds the explicit PLAY intent handed to the cache service with a download request. The row,
    * player type, playlist id and manager prefix identify what to play, and the title is added
    * only when non-empty. A PendingIntent that reloads the saved JSON list is attached with its
    * own request code, so it does not replace another pending intent.
    */
   private Intent createAutoPlayIntent(Playlist playlist, int index, int playerType, String title)
   {
      Intent intent = new Intent("com.music.SalmanKhanSongs.audio.action.PLAY",
         null,
         this,
         AudioService.class);
      intent.putExtra("com.music.SalmanKhanSongs.extra.TRACK_INDEX", index);
      intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYER_TYPE", playerType);
      if (playlist != null)
      {
         intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio538560_PlaylistManager.getPrefix());
      if (title != null && !title.isEmpty())
         intent.putExtra("com.music.SalmanKhanSongs.extra.TITLE", title);

      Intent loadIntent = Audio538560_PlaylistManager.createLoadIntent(this, "Audio538560_playlist.json");
      PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                                                  RequestCodes.next(),
                                                                  loadIntent,
                                                                  0);
      intent.putExtra("com.music.SalmanKhanSongs.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

      return intent;
   }

   /**
    * Reloads the content ad when the superclass signals a delayed load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout)findViewById(com.music.SalmanKhanSongs.R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

   /**
    * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState, and OK or cancel marks it as no longer shown. Dialog 3 is an
    * indeterminate progress dialog shown during the lookup. Cancelling it cancels the running task
    * and removes the dialog, so the next request gets a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      switch (dialogId)
      {
         case 2:
         {
            LayoutInflater inflater =  LayoutInflater.from(this);
            trackInfoView = inflater.inflate(com.music.SalmanKhanSongs.R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                 .setTitle(com.music.SalmanKhanSongs.R.string.track_info_dialog_title)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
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
         }

         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(com.music.SalmanKhanSongs.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
      }

      return super.onCreateDialog(dialogId);
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId)
      {
         case 2:
         {
            // Nothing is filled unless showTrackInfo has prepared the texts.
            if (!showingTrackInfo || trackInfoView == null)
               break;

            TextView text;
            View heading;
            View line;

            // The title falls back to a "no title" string. Each following section shows its
            // heading, divider line and text when its value is non-empty, and hides all three
            // otherwise.
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.title_text);
            if (text != null)
               text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.music.SalmanKhanSongs.R.string.track_has_no_title));

            heading = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.artist_heading);
            line = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.album_heading);
            line = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.album_line);
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.year_heading);
            line = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.year_line);
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.shoutcast_heading);
            line = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.description_heading);
            line = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.description_line);
            text = (TextView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll happens after layout, when the content height allows
                     // the saved offset.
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
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            break;
         }

         case 3:
         {
            // Without a pending item, only the error toast is posted; no lookup starts.
            if (pendingItem == null)
            {
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        Toast.makeText(Audio538560.this, com.music.SalmanKhanSongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               break;
            }

            // Live streams are queried for stream metadata; other items are read as files.
            if (pendingItem.trackType.isLiveStream())
            {
               // A stream whose URI equals lastBadHtml is shown with empty metadata instead of
               // being queried again.
               if (isNewHtml(pendingItem.uri))
               {
                  final AudioItem item = pendingItem;
                  MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener()
                  {
                     @Override
                     public void onResolved(StreamMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }

                     // Cancellation removes the progress dialog on the handler's thread and drops
                     // the pending item.
                     @Override
                     public void onCancelled()
                     {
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
                        pendingItem = null;
                     }
                  };
                  MetadataTask task = new MetadataTask(callback);
                  pendingTask = task;
                  task.execute(pendingItem.uri);
               }
               else
                  showTrackInfo(pendingItem, StreamMetadata.empty());
            }
            else
            {
               final AudioItem item = pendingItem;
               MetadataTask.ResolveListener callback = new MetadataTask.ResolveListener()
               {
                  @Override
                  public void onResolved(StreamMetadata metadata)
                  {
                     showTrackInfo(item, metadata);
                  }

                  @Override
                  public void onCancelled()
                  {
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
                     pendingItem = null;
                  }
               };

               // Assets are opened through the asset manager, prefixed by the playlist folder when
               // one is set: folder "music" and URI "a.mp3" give "music/a.mp3". Other items are
               // read as file paths.
               if (pendingItem.isAsset())
               {
                  AssetMetadataTask task = new AssetMetadataTask(callback);
                  pendingTask = task;
                  try
                  {
                     AssetManager am = getAssets();
                     String fileName = pendingItem.uri;
                     String subFolder = playlist != null ? playlist.folder : null;
                     if (subFolder != null && !"".equals(subFolder))
                        fileName = subFolder + "/" + fileName;
                     task.execute(am.openFd(fileName));
                  }
                  catch (IOException e)
                  {
                     // A failed open clears the pending lookup and reports it by toast.
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              Toast.makeText(Audio538560.this, com.music.SalmanKhanSongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else
               {
                  String sdPath = pendingItem.uri;
                  FileMetadataTask task = new FileMetadataTask(callback);
                  pendingTask = task;
                  task.execute(sdPath);
               }
            }
            break;
         }
      }
   }

   /**
    * Clears the pending lookup at once, then does the UI work on the handler's thread: it removes
    * the progress dialog, fills the texts and shows dialog 2. Artist, album and year are always
    * blank here, so only the title, stream status and description sections can appear.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      pendingTask = null;
      pendingItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Removing rather than dismissing the progress dialog makes the next lookup create
               // it again through onCreateDialog.
               removeDialog(3);

               // Non-empty stream metadata puts the stream name below the item title after a blank
               // line, and builds a five-line status block: online or offline (online == 0 counts
               // as offline), current and unique listeners, peak, maximum and bitrate.
               if (metadata != null &&
                  metadata != StreamMetadata.empty())
               {
                  String newline = System.getProperty("line.separator");
                  String shoutcastMetadata;

                  if (metadata.getName().length() > 0)
                     trackInfoTitle = item.title + newline + newline + metadata.getName();
                  else
                     trackInfoTitle = item.title;
                  shoutcastMetadata = getString(metadata.online == 0 ? com.music.SalmanKhanSongs.R.string.metadata_status_offline : com.music.SalmanKhanSongs.R.string.metadata_status_online) + newline +
                     getString(com.music.SalmanKhanSongs.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                     getString(com.music.SalmanKhanSongs.R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                     getString(com.music.SalmanKhanSongs.R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                     getString(com.music.SalmanKhanSongs.R.string.metadata_bitrate, metadata.bitrate);

                  trackInfoShoutcast = shoutcastMetadata;
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Reset so a newly opened dialog starts at the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;

               // onPrepareDialog for dialog 2 reads the fields set above, so they are filled
               // before the dialog is shown.
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Binds to the audio service with the START action unless a binding exists or is pending. It
    * registers the three receivers on the local broadcast manager, so only in-process broadcasts
    * arrive, each only if not already registered. It then refreshes the seek bar with the service
    * reference currently held; onServiceConnected refreshes it again once bound.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindingInProgress)
      {
         bindingInProgress = true;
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

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.music.SalmanKhanSongs.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }

      updateSeekBar();
   }

   /**
    * Mirrors onStart. It saves an expandable list unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds when bound or binding, and unregisters and nulls
    * the receivers. It then drops the cached views and hides the refresh progress.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable &&
          !Audio538560_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding also covers a binding still in progress, so the connection is not carried across
      // a stop.
      if (serviceBound || bindingInProgress)
      {
         unbindService(audioConnection);
         serviceBound = false;
         bindingInProgress = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      hideRefreshItem();
   }

   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears the
    * mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys match those read in onCreate. The dialog's scroll position is read from the live
    * view only while the dialog is showing; otherwise the previous value is saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo &&
          trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(com.music.SalmanKhanSongs.R.id.scrollview);
         if (scrollView != null)
         {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
    * Empty body: no superclass behavior runs when the user leaves.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Persists the list scroll position whenever the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }

   /**
    * Listens for the ringtone service's success and error broadcasts; neither outcome changes this
    * activity's state.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.music.SalmanKhanSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.music.SalmanKhanSongs.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist with
    * the saved modes, sync it with the service and rebuild the list. NOT_LOADED falls back to
    * expanding from resources, and ERROR with status ERROR_EXPANDING hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the playlist is replaced. The new list goes to the service only when
            // the service is connected and has no playlist or plays the same one this activity
            // showed, so playback of another list is not taken over.
            boolean shareWithService = true;
            if (audioService == null ||
                audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               shareWithService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio538560_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               // Saving right after loading writes the adopted list back with the current modes.
               savePlaylist();
               if (shareWithService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null &&
                   isPlayingThisPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused)
                  startTimeBlink();
            }
            return;
         }

         if ("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
            return;
         }

         if ("com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean shareWithService = true;
            if (audioService == null ||
                audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               shareWithService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // No save here: expandPlaylist already asked the manager to save after expanding.
            Playlist expandedPlaylist = Audio538560_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               if (shareWithService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshItem();
            return;
         }

         if (!"com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
             "com.music.SalmanKhanSongs.Audio538560.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws for a status string that is not a PlaylistStatus name.
               switch (PlaylistStatus.valueOf(status))
               {
                  case ERROR_EXPANDING:
                     hideRefreshItem();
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
    * Applies the audio service's broadcasts to the controls, but only when the service plays this
    * activity's playlist; otherwise every broadcast is ignored.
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
            // valueOf throws for a missing or unknown state name. Preparing shows the title and
            // the pause button and resets the position. Stopped resets and blanks the title unless
            // it already shows no_track. Playing restarts the seek bar updates, and Paused shows
            // play and starts the blink.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  resetSeekBar();
                  updatePlayButtons(false);
                  stopTitleBlink();
                  if (statusText != null &&
                      !statusText.equals(getString(com.music.SalmanKhanSongs.R.string.no_track)))
                     setTrackTitle("");
                  break;

               case Playing:
                  updateSeekBar();
                  updatePlayButtons(true);
                  stopTitleBlink();
                  break;

               case Paused:
                  updatePlayButtons(false);
                  startTimeBlink();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change, so their status indicators follow
            // playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         if ("com.music.SalmanKhanSongs.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position also feeds the elapsed label; without a seek bar the broadcast is
               // dropped.
               int position = intent.getIntExtra("com.music.SalmanKhanSongs.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
            return;
         }

         if ("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text is blanked when the service is
            // stopped and the title holds real text, so a stopped player keeps an empty title;
            // when the title shows the no_track placeholder, the new text is shown as given.
            if (nowPlaying != null && nowPlaying.length() != 0)
            {
               if (audioService != null &&
                   audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(com.music.SalmanKhanSongs.R.string.no_track)))
                  nowPlaying = "";
            }
            else
               nowPlaying = getString(com.music.SalmanKhanSongs.R.string.no_track);
            setTrackTitle(nowPlaying);
            return;
         }

         if (!"com.music.SalmanKhanSongs.broadcast.TRACK_CHANGED".equals(action) &&
             "com.music.SalmanKhanSongs.broadcast.ERROR".equals(action))
         {
            // The error text replaces the title.
            String errorMessage = intent.getStringExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /**
    * Brings the cache states of the playlist's items in line with the files
    * on storage and with what the audio service is playing.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The activity whose playlist and services the task reads; it must be assigned before
       * execute.
       */
      Audio538560 activity;

      /**
       * Runs on a background thread and returns whether any cache entry changed. Each row's cache
       * entry is checked against storage. A file marked available but missing loses the flag, and
       * a DOWNLOADED entry gains the flag when its file exists or drops to NONE when it does not.
       * The loop stops early when the task is cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            boolean storageAvailable = NetworkUtil.isStorageAvailable();
            boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
            if (activity.audioService != null)
            {
               // isCurrentItem only counts together with isCurrentPlaylist, so the placeholder
               // item used for another playlist never marks a row current.
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     boolean isCurrentItem = audioItem.matches(currentItem);
                     if (activity.audioCacheService.hasCacheItem(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.fileAvailable)
                        {
                           if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // With downloads allowed, QUEUED entries are requested again. PLAYING or
                        // STREAMING entries that are not the service's current item become
                        // STOPPED.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                              activity.audioCacheService.requestDownload(audioItem.uri);
                        }
                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                 (!isCurrentPlaylist || !isCurrentItem))
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current item takes its status from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused. In any other state it is left
                     // alone.
                     if (isCurrentPlaylist && isCurrentItem)
                     {
                        CacheItem.CacheState newStatus;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              newStatus = CacheItem.CacheState.STREAMING;
                           else
                              newStatus = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;
                           newStatus = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(uri, newStatus);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the storage checks run, and no playback status is touched.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     if (activity.audioCacheService.hasCacheItem(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.fileAvailable)
                        {
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Redraws the rows only when the task finished without being cancelled and reported a
       * change.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
