/*
 * Drives each audio screen as a user would, opening it through the launcher's list, and checks its
 * jobs against the AudioService it talks to. The jobs are playback, seeking, broadcasts, shuffle,
 * repeat, track info, sounds, sharing, refresh, auto-play, the notification, rotation and what
 * survives a relaunch. The parameterized runner makes one instance per screen name and test, and
 * setUp binds AudioService through a new ServiceHost, so screen and test use one service object.
 * Actions go through helpers that settle the host afterwards, and waitFor polls for work done on
 * other threads. closeScreens destroys every screen opened during the test.
 */
package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.music.SalmanKhanSongs.stubs.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test per job of the audio screens, each run on all nine screens from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Row position of the first track, used wherever a test needs an ordinary playable track
     * rather than the stream row.
     */
    private static final int ASSET = 0;
    /**
     * Static because the runner builds a new test object for every screen and test, and only a
     * static field lasts between them.
     */
    private static StandInServer server;

    /**
     * Each entry is a screen's simple class name; {0} labels every test with it, and array() and
     * launch() build resource and class names from it.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio538459"}, {"Audio538461"}, {"Audio538462"}, {"Audio538557"},
                {"Audio538560"}, {"Audio538562"}, {"Audio538564"}, {"Audio538565"}, {"Audio538566"}});
    }

    private final String screen;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp, so service controllers and bind records never carry from one test
     * into the next.
     */
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    /**
     * Holds every controller a test opened, including ones replaced by later open() calls, so
     * closeScreens can reach screens the current controller no longer points to.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private AppCompatActivity activity;
    /**
     * Read from the screen's own arrays; titles.length is the row count each open waits for.
     */
    private String[] titles;
    private String[] types;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) { // once for all nine screens; the test JVM ends it
            server = StandInServer.start();
        }
        host = new ServiceHost();
        // Binding before any screen opens creates the service and registers its binder, so the
        // screen's bindService gets the same AudioService that audio() returns.
        host.bind(new Intent("com.music.SalmanKhanSongs.audio.action.START", null, app, AudioService.class));
        titles = app.getResources().getStringArray(array("titles"));
        types = app.getResources().getStringArray(array("types"));
    }

    @After
    public void closeScreens() { // their receivers would otherwise hear the next test's broadcasts
        for (ActivityController<? extends Activity> screen : opened) {
            // Skips screens a test has already destroyed itself, as several do with
            // pause().stop().destroy().
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private int array(String part) {
        // Finds an array such as Audio538459_track_titles by name, since every screen has its own
        // resources.
        return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
    }

    private boolean expandable() {
        // Three types mark a screen with an expandable list; only these have a refresh item and a
        // saved <screen>_playlist.json, as refreshReExpandsAnExpandableList checks.
        return types.length == 3;
    }

    private int stream() {
        // The stream row is taken to sit at the index of the last type: row 1 with two types, row
        // 2 with three.
        return types.length - 1;
    }

    /** Starts the launcher, taps this screen's row and starts what it asked for, as Android would. */
    private Intent launch() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The launcher's content view holds its ListView as the first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // The row clicked is the index of this screen's fully qualified class name in
        // activity_000_classes.
        shadowOf(list).performItemClick(Arrays.asList(names).indexOf(app.getPackageName() + "." + screen));
        // Robolectric only records the started intent; returning it lets open() build the activity
        // from exactly what the launcher asked for.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void open(Intent intent) throws Exception {
        open(intent, true);
    }

    /** Starts the screen; one not yet drawn keeps for its list a scroll that no layout has used. */
    private void open(Intent intent, boolean drawn) throws Exception {
        // The class comes from the intent's component, so the same open also serves the intent
        // saved in the notification.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).create().start().postCreate(null).resume();
        // A screen that is not made visible is never laid out, so its list keeps a pending scroll
        // until a test lays it out by hand.
        if (drawn) {
            controller.visible().topActivityResumed(true);
        }
        opened.add(controller);
        activity = (AppCompatActivity) controller.get();
        // The list may be filled off the main thread, so this waits until the adapter holds one
        // row per title, or fails after ServiceHost's 10-second limit.
        host.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == titles.length);
    }

    private void open() throws Exception {
        open(launch());
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private RecyclerView layOut(int height) {
        RecyclerView list = recycler();
        // Robolectric does not lay views out by itself, so the list is measured and placed by hand
        // at 480 pixels wide and the given height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int position) {
        // The 1600-pixel height gives rows a view holder; a position outside the laid-out area has
        // none, and this line then fails with a NullPointerException.
        return layOut(1600).findViewHolderForAdapterPosition(position).itemView;
    }

    private int firstWholeRow(int height) {
        // With a height of exactly one row, this is the row scrolled to the top.
        return ((LinearLayoutManager) layOut(height).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Long-presses a row: the context menu the screen builds, then the item of that group chosen. */
    private void contextItem(int position, int group) {
        chooseContextItem(position, group);
        // Settling runs any service the choice started and idles the main looper, so its effects
        // are visible to the next assertion.
        host.settle();
    }

    private void chooseContextItem(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // Filling the menu through the row view runs the context menu code the screen registered
        // for that row.
        row(position).createContextMenu(menu);
        // Groups name the actions: the tests use 2 for notification sound, 3 for alarm sound, 4
        // for share and 6 for track info, and expect no group 1 on a phone-less device.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's options item handling, as a real tap on the
        // menu would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void play(int position) {
        row(position).performClick();
        // Only isPlaying is awaited, since starting playback can take several service starts and
        // looper turns.
        host.waitFor(() -> host.audio().isPlaying());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() throws Exception {
        open();
        // The expected title comes from the screen's own <screen>_activity_title string.
        assertEquals(activity.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays, the now-playing text is no_track, the time is 0:00 and the seek
        // bar is disabled.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        play(ASSET);
        // The service's current item and the screen's title text must both show the row's title,
        // and the pause button must replace play.
        assertEquals(titles[ASSET], host.audio().getCurrentItem().title);
        assertEquals(titles[ASSET], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseAndStop() throws Exception {
        open();
        click(R.id.play);
        host.waitFor(() -> host.audio().isPlaying());
        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.waitFor(() -> host.audio().isPlaying());
        // Stop comes from the options menu, and it must reset both the time text to 0:00 and the
        // bar to 0.
        menu(R.id.stop);
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        open();
        play(ASSET);
        click(R.id.next);
        // Next from row 0 must play row 1, and previous must return to row 0; each wait checks
        // title and playing together, since the switch happens asynchronously.
        host.waitFor(() -> host.audio().isPlaying() && titles[1].equals(host.audio().getCurrentItem().title));
        click(R.id.prev);
        host.waitFor(() -> host.audio().isPlaying() && titles[ASSET].equals(host.audio().getCurrentItem().title));
    }

    @Test
    public void seekingWithTheBarMovesThePlayer() throws Exception {
        open();
        play(ASSET);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar is enabled once the duration is known, and its maximum then equals that
        // duration, 60 000 ms from ServiceHost's media info.
        host.waitFor(bar::isEnabled);
        assertEquals(host.audio().getDuration(), bar.getMax());
        // The listener is called directly with fromUser true, as a drag would do; 30 000 ms must
        // put the player within the following second and show 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        host.settle();
        assertTrue(host.audio().getPosition() >= 30_000 && host.audio().getPosition() < 31_000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void followsTheServiceBroadcasts() throws Exception {
        open();
        play(ASSET);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The test sends these local broadcasts itself, so only the screen's receiver can account
        // for the title text changing, for now-playing text and for an error alike.
        broadcasts.sendBroadcast(new Intent("com.music.SalmanKhanSongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.music.SalmanKhanSongs.extra.NOW_PLAYING_TEXT", "Now this"));
        host.settle();
        assertEquals("Now this", text(R.id.track_title));
        broadcasts.sendBroadcast(new Intent("com.music.SalmanKhanSongs.broadcast.ERROR")
                .putExtra("com.music.SalmanKhanSongs.extra.ERROR_MESSAGE", "It broke"));
        host.settle();
        assertEquals("It broke", text(R.id.track_title));
    }

    @Test
    public void shuffleFromTheButtonAndTheMenu() throws Exception {
        open();
        play(ASSET);
        // Each tap toggles shuffle and toasts the new state; the menu item then sets SHUFFLE
        // directly instead of toggling.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
    }

    @Test
    public void repeatCyclesFromTheButtonAndTheMenu() throws Exception {
        open();
        play(ASSET);
        // The repeat button goes from off to one track, to all tracks and back to off, toasting
        // each step; repeat_mode_single then sets ONE_TRACK directly.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), toast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
    }

    /** Plays the row to its end (every track lasts 60 s here) and one second on. */
    private void playToTheEnd(int position) {
        play(position);
        // idleFor moves the main looper's clock, which the shadow media player follows, so the
        // track completes with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        open();
        int last = titles.length - 1;
        // The first tap sets ONE_TRACK, so the ended track starts again and is playing under 30 s
        // in.
        click(R.id.indicator_repeat);
        playToTheEnd(ASSET);
        assertTrue(host.audio().isPlaying() && host.audio().getPosition() < 30_000);
        assertEquals(titles[ASSET], host.audio().getCurrentItem().title);
        // The second tap sets ALL_TRACKS, so ending the last row wraps playback to row 0.
        click(R.id.indicator_repeat);
        playToTheEnd(last);
        assertTrue(host.audio().isPlaying());
        assertEquals(titles[0], host.audio().getCurrentItem().title);
        // The third tap turns repeat off, so ending the last row stops the player.
        click(R.id.indicator_repeat);
        playToTheEnd(last);
        assertTrue(host.audio().isStopped());
    }

    /** Track info of a row: the dialog once it shows that track's title. */
    private Dialog trackInfo(int position) {
        // Group 6 starts a lookup that fills the dialog later, so the wait checks the title text
        // rather than just a showing dialog.
        contextItem(position, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && infoText(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(titles[position]));
        return ShadowDialog.getLatestDialog();
    }

    private static String infoText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoForEachKindOfTrack() throws Exception {
        // A fresh screen each time: Robolectric prepares a managed dialog only when it first creates it.
        open();
        assertEquals(titles[ASSET], infoText(trackInfo(ASSET), R.id.title_text));
        open();
        // For the stream row the title ends with the server's stream title, and the status text
        // must show the bitrate and listener limit the server reports.
        Dialog live = trackInfo(stream());
        assertTrue(infoText(live, R.id.title_text).endsWith(StandInServer.STREAM_TITLE));
        String status = infoText(live, R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, StandInServer.BITRATE)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners,
                StandInServer.MAX_LISTENERS)));
        // Expandable screens also give track info for row 1, which must show that row's title.
        if (expandable()) {
            open();
            trackInfo(1);
        }
    }

    private void writeSettings(int mode) {
        // Sets the app-op behind the write-settings permission for this app's uid; MODE_ERRORED
        // refuses it and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsANotificationSoundThroughThePermissionFlow() throws Exception {
        // Storage is mounted, but storage permission is denied and writing settings refused, so
        // the screen must first send the user to the settings page for this package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(ASSET, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Allowing the op before the result returns is how the user's consent in Settings shows
        // up; the screen must then ask for storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage and delivering the permission result lets the screen finish, which the
        // wait sees once a default notification sound exists.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusesSoundsItCannotSet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        // With storage removed, an alarm sound (group 3) is refused with a toast naming
        // alarm_sound, even though both permissions are granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        contextItem(ASSET, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, the stream row is still refused as a notification sound because it is
        // live.
        contextItem(stream(), 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), toast());
        // After the phone type becomes none, a newly opened screen must offer no group 1 item.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(ASSET).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
    }

    private String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        // The screen may wrap its send intent in a chooser; unwrapping it lets either form pass.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        open();
        // A row can be shared from its context menu with nothing playing, and the options share
        // then uses the playing track.
        contextItem(stream(), 4);
        String row = shared();
        assertTrue(row, row.startsWith(activity.getString(R.string.listening_to, titles[stream()])));
        play(ASSET);
        menu(R.id.share);
        assertTrue(shared().startsWith(activity.getString(R.string.listening_to, titles[ASSET])));
    }

    @Test
    public void refreshReExpandsAnExpandableList() throws Exception {
        open();
        // Rebuilds the options menu now that the list is loaded; only expandable screens get a
        // refresh item.
        activity.invalidateOptionsMenu();
        host.settle();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        // Deleting the saved playlist first proves that refresh writes it again, and the row count
        // must still match the titles.
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.delete());
        menu(R.id.refresh);
        host.waitFor(saved::exists);
        assertEquals(titles.length, recycler().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // With nothing played there is no current track to go to, so a toast must say so.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    @Test
    public void autoPlaysTheTrackTheIntentNames() throws Exception {
        // AutoPlayTrack names a row position; 1 must play the second title without any tap.
        open(launch().putExtra("AutoPlayTrack", 1));
        host.waitFor(() -> host.audio().isPlaying());
        assertEquals(titles[1], host.audio().getCurrentItem().title);
    }

    @Test
    public void playbackGoesOnAfterLeavingAndTheNotificationReopensTheScreen() throws Exception {
        open();
        play(ASSET);
        // Destroying the screen must leave the service playing.
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(host.audio().isPlaying());
        Notification shown = shadowOf(host.audio()).getLastForegroundNotification();
        // The notification's content intent must reopen this same screen, carry fromNotification,
        // and carry no AutoPlayTrack, so the -1 default comes back.
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + "." + screen, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertEquals(-1, reopen.getIntExtra("AutoPlayTrack", -1));
        // The reopened screen must show the playing title while playback carries on.
        open(reopen);
        host.settle();
        assertEquals(titles[ASSET], text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotation() throws Exception {
        open();
        chooseContextItem(ASSET, 6); // turned while the lookup runs, before the new screen's list has loaded
        // recreate destroys and rebuilds the activity with its saved state, as a rotation does, so
        // the activity field is read again afterwards.
        controller.recreate();
        activity = (AppCompatActivity) controller.get();
        activity.showDialog(3); // Android restores the lookup's dialog here; Robolectric's activity does not
        // The lookup begun before the turn must fill the dialog of the new screen with the row's
        // title.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && infoText(ShadowDialog.getLatestDialog(), R.id.title_text).equals(titles[ASSET]));
        // A second turn, with the dialog already filled, must bring it back still showing the
        // title.
        controller.recreate();
        activity = (AppCompatActivity) controller.get();
        host.settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(titles[ASSET], infoText(again, R.id.title_text));
    }

    @Test
    public void keepsModesListPositionAndThePlaylistAcrossLaunches() throws Exception {
        open();
        // One tap sets ONE_TRACK, which the next launch must remember.
        click(R.id.indicator_repeat);
        int oneRow = row(0).getHeight();
        // Laying the list out one row tall and scrolling to the last row makes that row the first
        // whole one, the position the screen must save.
        layOut(oneRow);
        recycler().scrollToPosition(titles.length - 1);
        assertEquals(titles.length - 1, firstWholeRow(oneRow));
        controller.pause().stop().destroy();
        host.settle();
        List<String> statuses = new ArrayList<>();
        // Records each string written to the screen's PlaylistManager preferences, to see which
        // playlist statuses the next launch goes through.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(prefs.getString(key, ""));
        app.getSharedPreferences("com.music.SalmanKhanSongs." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        // Opened without being drawn, so the restored scroll waits for the layout that
        // firstWholeRow does.
        open(launch(), false);
        if (expandable()) { // the saved list comes back without expanding again
            host.waitFor(() -> statuses.contains(PlaylistStatus.FRESH.name()));
            assertFalse(statuses.toString(), statuses.contains(PlaylistStatus.NOT_FOUND.name()));
        }
        assertEquals(titles.length - 1, firstWholeRow(oneRow));
        // The restored mode is ONE_TRACK, so one more tap must reach all tracks.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), toast());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        // The action bar must show the up arrow, and home must finish the screen.
        assertNotNull(activity.getSupportActionBar());
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
