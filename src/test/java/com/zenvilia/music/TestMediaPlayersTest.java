/*
 * Drives the TestMediaPlayers screen and the boot receiver through a host that opens screens, runs
 * the main looper and holds the bound player service. Each test installs a schedule for zones A
 * and B, opens a screen and then checks what the screen shows, what it saves into UmixData and how
 * it shuts down. The boot test sends the boot broadcast with different settings files and looks at
 * which activity, if any, was started.
 */
package com.zenvilia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvilia.music.data.UmixData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The TestMediaPlayers screen and the start on boot. */
public class TestMediaPlayersTest extends AppTestBase {


    @Test
    public void showsZoneASongAndSavesVolumesAndTurnsThePlayerOff() throws Exception {
        // Zone A plays the playlist until one second before midnight, so it keeps playing for the
        // whole test, while zone B gets no schedule.
        Device.Install(this, "{TODAY}\nPlayFromList \"Morning Mix.m3u\" \"23:59:59\"\n#End", null, "Morning Mix");
        TestMediaPlayers a = host.open(TestMediaPlayers.class).get();
        // The screen reaches the player through a static field, so it must hold the same service
        // object the host bound, not a second one.
        assertSame(host.service.get(), TestMediaPlayers.mServ);
        TextView song = a.findViewById(R.id.NowPlayingSongNameTV);
        RunUntil(() -> song.getText().toString().contains("Sunny Day"));
        assertEquals("Morning Mix", ((TextView) a.findViewById(R.id.TVPlayListName)).getText().toString());

        a.findViewById(R.id.ll_volume).performClick();
        ((SeekBar) a.findViewById(R.id.MusicSeekBarA)).setProgress(47);
        // Progress 47 must show and save 45, so the screen does not pass the raw slider value
        // through; both the label and the saved volume pin that mapping.
        assertEquals("45", ((TextView) a.findViewById(R.id.MusicSeekBarATV)).getText().toString());
        a.findViewById(R.id.BtnSave).performClick();
        assertEquals(45, UmixData.MusicVolumeZoneA);

        a.findViewById(R.id.ll_OffPlayer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Turning the player off is not immediate, so the looper runs for 200 ms before the flag
        // and the finishing state are checked.
        host.run(Duration.ofMillis(200));
        assertTrue(UmixData.CloseApp);
        assertTrue(a.isFinishing());
    }

    @Test
    public void zoneBsPanelFollowsZoneBToItsNextSong() throws Exception {
        Device.Install(this, PlaybackTest.MORNING, PlaybackTest.LOUNGE, "Morning Mix", "Lounge");
        TestMediaPlayers a = host.open(TestMediaPlayers.class).get();
        TextView songB = a.findViewById(R.id.NowPlayingSongNameTV2);
        // The zone B label holds the name with one leading space, so the match is exact, space
        // included.
        RunUntil(() -> songB.getText().toString().equals(" Slow Tide"));
        EndSong();
        RunUntil(() -> songB.getText().toString().equals(" Warm Room"));
    }

    @Test
    public void bothScreensMuteAZoneThatHasNoPlayerAndStopRefreshingOnceDestroyed() throws Exception {
        Device.Install(this, "Pause \"a\"", "Pause \"b\"");
        // Both screens share the same volume panel ids, so one loop checks both.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, TestMediaPlayers.class)) {
            ActivityController<? extends Activity> controller = host.open(screen);
            Activity a = controller.get();
            host.run(Duration.ofSeconds(1));
            a.findViewById(R.id.VolumLL).performClick();
            a.findViewById(R.id.VolumLL2).performClick();
            // Zone B is only paused and has no player, so clicking its volume area must hide its
            // level icon rather than show a level.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.IV_VolumLevel2).getVisibility());
            host.close();
            // Dropping the service ensures a refresh that outlives the screen cannot find a player
            // to read from.
            host.service = null;
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After a second of idling nothing may be left in the queue: a refresh loop that kept
            // rescheduling itself after destroy would leave a future task time here instead of
            // zero.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    /**
     * Runs the boot receiver on the main looper and returns the activity it started, or null when
     * it started none.
     */
    private Intent BootAndSeeWhatStarted() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void bootStartsThePlayerUnlessStartInStartupIsZero() throws Exception {
        // With no settings file at all, boot starts MainActivity.
        assertEquals(MainActivity.class.getName(), BootAndSeeWhatStarted().getComponent().getClassName());
        String param = Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
        Host.WriteEncrypted(param, "04-14-2025:09:30:00|StartInStartup=1");
        assertEquals(MainActivity.class.getName(), BootAndSeeWhatStarted().getComponent().getClassName());
        Host.WriteEncrypted(param, "04-14-2025:09:30:00|StartInStartup=0");
        assertEquals(null, BootAndSeeWhatStarted());
    }
}
