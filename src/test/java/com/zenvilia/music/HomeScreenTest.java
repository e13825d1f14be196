/*
 * Drives the home screen, the player notification, the drawer panels and the background service's
 * cycle, and checks playback state and side effects. Each test installs schedules and playlists
 * through Device.Install, then opens MainActivity through host or only starts the service. It then
 * polls with RunUntil until a zone's player reaches the expected song. Zone, Playing, Click and
 * Shown read the shared controller and activity fields, so Open must run before them, and Zone and
 * Playing also need host.service to be bound. Notification buttons are imitated by launching
 * NotificationReturnSlot with a DO extra, and the helper-app tests fake an installed package and a
 * running process.
 */
package com.zenvilia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.zenvilia.music.data.PlayerManager;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/** The home screen's controls, the notification, the drawer's panels and the service's cycle. */
public class HomeScreenTest extends AppTestBase {
    /**
     * Set by Open and kept so a test can pause and resume the activity's lifecycle, as the
     * notification test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Installs MORNING as zone A's schedule, evtB as given (null included) as zone B's, and the
     * named playlists, then opens MainActivity and stores both fields every helper below reads.
     */
    private void Open(String evtB, String... playlists) throws Exception {
        Device.Install(this, PlaybackTest.MORNING, evtB, playlists);
        controller = host.open(MainActivity.class);
        activity = controller.get();
    }

    /**
     * true selects zone A's manager and false zone B's; it reads the live service, so it throws a
     * NullPointerException when host.service is unset.
     */
    private PlayerManager Zone(boolean a) {
        return a ? host.service.get().PlayerManagerZoneA : host.service.get().PlayerManagerZoneB;
    }

    /**
     * Names the current song only when the zone has a player, that player has a current pointer
     * and it is playing; otherwise it returns an empty string, so a RunUntil condition comparing
     * against a song name stays false until playback really starts.
     */
    private String Playing(boolean a) {
        PlayerManager zone = Zone(a);
        return zone.mPlayer != null && zone.mPlayer.CurrentSongPlayListPointer != null && zone.mPlayer.isPlaying()
                ? zone.mPlayer.CurrentSongPlayListPointer.SongName : "";
    }

    private void Click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean Shown(int id) {
        return Shown(activity, id);
    }

    /**
     * Runs the same pause, resume, mute, unmute and skip sequence for each zone; row 0 of controls
     * and next[0] belong to zone A, row 1 and next[1] to zone B.
     */
    @Test
    public void eachZoneIsPausedResumedSkippedAndMutedFromTheHomeScreen() throws Exception {
        Open(PlaybackTest.LOUNGE, "Morning Mix", "Lounge");
        RunUntil(() -> Playing(true).equals("SunnyDay_1001.mp3") && Playing(false).equals("SlowTide_2001.mp3"));
        // Columns are pause, resume, skip, volume toggle and volume-level icon, read by index 0 to
        // 4 in the loop.
        int[][] controls = {{R.id.PauseBtn, R.id.ResumeBtn, R.id.SkipBtn, R.id.VolumLL, R.id.IV_VolumLevel},
                {R.id.PauseBtn2, R.id.ResumeBtn2, R.id.SkipBtn2, R.id.VolumLL2, R.id.IV_VolumLevel2}};
        String[] next = {"BlueSky_1003.mp3", "WarmRoom_2002.mp3"};
        for (int z = 0; z < 2; z++) {
            boolean a = z == 0;
            int[] c = controls[z];
            // After a pause the resume button must be visible and the player stopped.
            Click(c[0]);
            assertFalse(Zone(a).mPlayer.isPlaying());
            assertTrue(Shown(c[1]));
            Click(c[1]);
            assertTrue(Zone(a).mPlayer.isPlaying());
            // The first toggle mutes: the level icon hides and the shadow player's left plus right
            // volume sums to 0. The second toggle must bring the icon back with a sum above 0.
            Click(c[3]);
            assertFalse(Shown(c[4]));
            assertEquals(0f, shadowOf(Zone(a).mPlayer).getLeftVolume() + shadowOf(Zone(a).mPlayer).getRightVolume(), 0);
            Click(c[3]);
            assertTrue(Shown(c[4]));
            assertTrue(shadowOf(Zone(a).mPlayer).getLeftVolume() + shadowOf(Zone(a).mPlayer).getRightVolume() > 0);
            // The skip button is only clicked once it reports enabled, so the click happens in the
            // state where the screen allows a skip.
            RunUntil(() -> activity.findViewById(c[2]).isEnabled());
            Click(c[2]);
            // One skip from the first song lands on BlueSky_1003.mp3 for zone A, passing over
            // NightDrive_1002.mp3 as PlaybackTest also expects, and on WarmRoom_2002.mp3 for zone
            // B.
            RunUntil(() -> Playing(a).equals(next[a ? 0 : 1]));
        }
    }

    /**
     * A one-song playlist listed at 30 seconds is paired with a .s3u file that marks the song
     * trimmed with endpos 4000. The test waits for at least two SNGA log entries for that song,
     * which shows it was cut and started again rather than played out once.
     */
    @Test
    public void aTrimmedSongIsSkippedAtItsEndPositionEachTimeItPlays() throws Exception {
        // The schedule is installed with a null zone B schedule and an empty playlist list, so the
        // test writes the playlist pair itself.
        Device.Install(this, "{TODAY}\nPlayFromList \"Trim.m3u\" \"23:59:59\"\n#End", null);
        Host.WriteEncrypted(Folder(UmixData.PlayListFolder) + "Trim.m3u", "#EXTM3U", "#M3UTITLE<Trim>",
                "#EXTINF:30|0, Sunny Day<John Doe>[{US}]", "SunnyDay_1001.mp3");
        // The song's entry is keyed by its file name in lower case after an s; the istrim,
        // startpos and endpos values are what the trim uses.
        Host.WriteEncrypted(Folder(UmixData.PlayListFolder) + "Trim.s3u", "<songs>", "<ssunnyday_1001>", "<albumart></albumart>",
                "<ending>Fade</ending>", "<istrim>Yes</istrim>", "<startpos>0</startpos>", "<endpos>4000</endpos>", "</ssunnyday_1001>", "</songs>");
        activity = host.open(MainActivity.class).get();
        RunUntil(() -> Playing(true).equals("SunnyDay_1001.mp3"));
        RunUntil(() -> {
            try {
                // LogEntries throws a checked exception, which a lambda passed to RunUntil cannot
                // throw, so it is rethrown unchecked.
                return LogEntries().stream().filter(e -> e.contains("|SNGA|") && e.contains("SunnyDay_1001.mp3")).count() >= 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Looks up the notification posted under UmixData.NotificationID through the shadow manager;
     * null means none is shown.
     */
    private Notification PlayerNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(UmixData.NotificationID);
    }

    /**
     * Launches NotificationReturnSlot with a DO extra, as a notification button would, and runs
     * setup so the action is handled before Tap returns.
     */
    private void Tap(String action) {
        Robolectric.buildActivity(NotificationReturnSlot.class, new Intent(host.app, NotificationReturnSlot.class).putExtra("DO", action)).setup();
    }

    /**
     * Pausing the activity must bring up the notification. Its content view is inflated into a
     * FrameLayout to read the song and playlist text, its actions are fired through Tap, and
     * resuming the activity must remove it.
     */
    @Test
    public void whileTheScreenIsPausedTheNotificationShowsTheSongAndControlsZoneA() throws Exception {
        Open(null, "Morning Mix");
        RunUntil(() -> Playing(true).equals("SunnyDay_1001.mp3"));
        controller.pause();
        RunUntil(() -> PlayerNotification() != null);
        host.run(Duration.ofSeconds(1));
        View shown = PlayerNotification().contentView.apply(host.app, new FrameLayout(host.app));
        // The song title carries a leading space, the same form the home screen's now-playing text
        // uses.
        assertEquals(" Sunny Day", Text(shown, R.id.NowPlayingSongNameTV));
        assertEquals("Morning Mix", Text(shown, R.id.TVPlayListName));

        Tap("song_pause");
        assertFalse(Zone(true).mPlayer.isPlaying());
        Tap("song_resume");
        assertTrue(Zone(true).mPlayer.isPlaying());
        Tap("song_volume");
        assertEquals(0f, shadowOf(Zone(true).mPlayer).getLeftVolume(), 0);
        // The second volume tap undoes the mute before the skip is checked.
        Tap("song_volume");
        Tap("song_skip");
        RunUntil(() -> Playing(true).equals("BlueSky_1003.mp3"));

        controller.resume();
        assertNull(PlayerNotification());
    }

    /**
     * Moving zone A's seek bar to 55 and saving must update its label, show the success toast,
     * write a line ending in |MusicVolumeZoneA=55 to the serial number's .param file and log a
     * SYNCPARA entry. A second save with nothing changed must show no toast.
     */
    @Test
    public void volumeSaveRewritesTheParamFileLogsAndTellsOnlyWhenSomethingChanged() throws Exception {
        Open(null, "Morning Mix");
        Click(R.id.ll_volume);
        ((SeekBar) activity.findViewById(R.id.MusicSeekBarA)).setProgress(55);
        assertEquals("55", Text(activity.getWindow().getDecorView(), R.id.MusicSeekBarATV));
        Click(R.id.BtnSave);
        assertEquals("Volumes have been updated successfully!", ShadowToast.getTextOfLatestToast());
        String param = Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
        assertTrue(Arrays.stream(UmixMediaCryptography.ReadAllLines(param)).anyMatch(l -> l.endsWith("|MusicVolumeZoneA=55")));
        // The static is zeroed first, so the 55 read back can only come from the rewritten file.
        UmixData.MusicVolumeZoneA = 0;
        UmixData.LoadLocalParameterFiles(host.app);
        assertEquals(55, UmixData.MusicVolumeZoneA);
        assertTrue(LogEntries().stream().anyMatch(e -> e.endsWith("|SYNCPARA|Update Param Routine|MusicVolumeZoneA=55")));

        // Clearing the toast record lets a null latest toast prove that the second save showed
        // nothing.
        ShadowToast.reset();
        Click(R.id.BtnSave);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * The information panel must show the serial number, the version, the used space in MB and the
     * total space, and tapping the serial copies it to the clipboard. The support panel must show
     * the phone number and the two link texts from string resources.
     */
    @Test
    public void informationAndSupportShowTheDeviceAndTheParamSettings() throws Exception {
        Open(null, "Morning Mix");
        Click(R.id.ll_inforomation);
        View info = activity.findViewById(R.id.InformationLL);
        assertEquals(UmixData.SerialNumber, Text(info, R.id.PlayerSerialNumTV));
        assertEquals("1.0", Text(info, R.id.VersionTV));
        assertTrue(Text(info, R.id.UsedSpaceTV).endsWith(" MB"));
        assertEquals("4 GB", Text(info, R.id.TotalSpaceTV));
        info.findViewById(R.id.PlayerSerialNumTV).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(UmixData.SerialNumber, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Click(R.id.ll_support);
        View support = activity.findViewById(R.id.SupportLayout);
        assertEquals("+1 555 0100", Text(support, R.id.PhoneNumTV));
        assertEquals(activity.getString(R.string.SubmitHelpTicketURLStr), Text(support, R.id.SubmitHelpTicketTV));
        assertEquals(activity.getString(R.string.UmixMediaComStr), Text(support, R.id.ManageYourAccountTV));
    }

    /**
     * Opens the off-player confirmation, presses the given dialog button and runs 200 ms so the
     * work the button posts can finish before the checks.
     */
    private void OffPlayer(int button) {
        Click(R.id.ll_OffPlayer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        host.run(Duration.ofMillis(200));
    }

    /**
     * Cancel must leave zone A playing and the activity open. Yes must release zone A's player,
     * stop the service itself, finish the activity, set CloseApp and send
     * Action_UMixMedia_StopHelper.
     */
    @Test
    public void offPlayerStopsEverythingOnlyOnYes() throws Exception {
        Open(null, "Morning Mix");
        RunUntil(() -> Playing(true).equals("SunnyDay_1001.mp3"));
        OffPlayer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Zone(true).mPlayer.isPlaying());
        assertFalse(activity.isFinishing());
        OffPlayer(DialogInterface.BUTTON_POSITIVE);
        assertNull(Zone(true).mPlayer);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        assertTrue(UmixData.CloseApp);
        // get(0) expects the stop broadcast to be the first broadcast sent in this test.
        assertEquals("Action_UMixMedia_StopHelper", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    /**
     * A time-changed broadcast must replace the service's timer with a new one within six seconds,
     * and destroying the service must leave its last timer cancelled.
     */
    @Test
    public void aClockChangeRebuildsTheCycleTimer() throws Exception {
        Device.Install(this, PlaybackTest.MORNING, null, "Morning Mix");
        BackgroundService service = host.StartService();
        Timer before = service.timer;
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(service.timer);
        assertNotSame(before, service.timer);

        Timer last = service.timer;
        host.service.destroy(); // as the system may, without StopServices first
        // java.util.Timer throws IllegalStateException from schedule once it is cancelled, so the
        // throw shows that destroy cancelled the timer.
        assertThrows(IllegalStateException.class, () -> last.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    /** The helper app is installed and its process runs. */
    private void InstallRunningHelper() {
        // A PackageInfo carrying only the helper's package name is enough for the shadow package
        // manager to list the app as installed.
        PackageInfo helper = new PackageInfo();
        helper.packageName = UmixData.HelperAppPkgName;
        shadowOf(host.app.getPackageManager()).installPackage(helper);
        // The running-process list is replaced with the helper alone, so a lookup by process name
        // finds it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = UmixData.HelperAppPkgName;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * With checkActivities on, starting an activity that no installed package declares throws, so
     * the test shows that a failed helper launch does not stop zone A from starting to play.
     */
    @Test
    public void aHelperAppThatCannotBeLaunchedLeavesTheCycleRunning() throws Exception {
        Device.Install(this, PlaybackTest.MORNING, null, "Morning Mix");
        InstallRunningHelper();
        shadowOf(host.app).checkActivities(true); // the helper has no MainActivity
        host.StartService();
        RunUntil(() -> Playing(true).equals("SunnyDay_1001.mp3"));
    }

    /**
     * The cycle must start the helper's MainActivity. getNextStartedActivity consumes that start,
     * so a null after six more seconds means no second start was queued.
     */
    @Test
    public void theCycleStartsTheHelperAppOnceWhileItRuns() throws Exception {
        Device.Install(this, PlaybackTest.MORNING, null, "Morning Mix");
        InstallRunningHelper();
        BackgroundService service = host.StartService();
        RunUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UmixData.HelperAppPkgName + ".MainActivity", started.getComponent().getClassName());
        host.run(Duration.ofSeconds(6));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /**
     * All three files are set eight days old (8 × 86400000 ms), then tempRecent.mp3 is reset to
     * one day. Starting the service must delete only the old file whose name starts with temp,
     * keeping the recent temp file and the old file without that prefix.
     */
    @Test
    public void tempFilesAWeekOldAreCleanedWhenTheServiceStarts() throws Exception {
        File old = new File(Folder(UmixData.TempFolder), "tempOld.mp3");
        File recent = new File(Folder(UmixData.TempFolder), "tempRecent.mp3");
        File other = new File(Folder(UmixData.TempFolder), "Old.mp3");
        for (File f : new File[]{old, recent, other}) {
            f.createNewFile();
            f.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        }
        recent.setLastModified(System.currentTimeMillis() - 86400000L);
        host.StartService();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
    }
}
