/*
 * Checks the rules UmixData uses to decide when the player may sync, what it may fetch and how
 * settings lines are applied. Tests set UmixData's static settings directly or through
 * ParseParameterFiles, store last-run times in shared preferences and then ask for the download
 * window, the update-control rights or whether a song should be fetched. The helpers build clock
 * times and timestamps relative to now, so every window is placed around the moment the test runs.
 */
package com.zenvilia.music.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvilia.music.AppTestBase;
import com.zenvilia.music.Host;
import com.zenvilia.music.util.ParamUtil;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The rules that sync rests on: update-control windows, countries, .dnld dates, settings. */
public class SyncRulesTest extends AppTestBase {

    /**
     * Returns the clock time the given number of hours from now as HH:mm, wrapping past midnight.
     */
    private static String HoursFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return new SimpleDateFormat("HH:mm").format(c.getTime());
    }

    /**
     * Returns the epoch time in milliseconds for the given number of minutes before now.
     */
    private static long Ago(int minutes) {
        return System.currentTimeMillis() - minutes * 60000L;
    }

    /**
     * Turns advanced update control on with one daily window at the given time, lasting at most 90
     * minutes.
     */
    private void Advanced(String syncTime) {
        UmixData.ApplyAdvUpdateControl = "1";
        UmixData.AdvSyncTime = syncTime;
        UmixData.AdvSyncInterval = "24.00";
        UmixData.AdvMaxDownloadTime = "90 minutes";
    }

    @Test
    public void advancedWindowsGrantTheRightOnlyInsideThemAndAfterTheWait() {
        // Cutting the time to its hour puts now inside the window: at 14:37 the window starts at
        // 14:00 and runs to 15:30.
        Advanced(HoursFromNow(0).substring(0, 3) + "00");
        // Inside the window, with no timestamp passed, the advanced right is granted.
        assertEquals(UmixData.AdvanceUpdateControlRight, UmixData.AllowExecutionUnderDownloadWindow(host.app, false, 0));
        assertTrue(ParamUtil.isSongDownloadAllowed(host.app));
        UmixData.SetLongSharedPrefValue(host.app, UmixData.AdvAdditionalSyncExecutionTimeVar, Ago(10));
        // An additional sync ten minutes ago makes the same call return 0 while the last argument
        // is 0, yet with six minutes ago passed as that argument the right is returned again.
        assertEquals(0, UmixData.AllowExecutionUnderDownloadWindow(host.app, false, 0));
        assertEquals(UmixData.AdvanceUpdateControlRight, UmixData.AllowExecutionUnderDownloadWindow(host.app, false, Ago(6)));
        // With the second argument true the answer is the other right, UpdateControlLeft.
        assertEquals(UmixData.UpdateControlLeft, UmixData.AllowExecutionUnderDownloadWindow(host.app, true, 0));
        UmixData.DownloadTimeLimit = "30 minutes";
        // Inside an advanced window, a 30-minute DownloadTimeLimit is not reported as exceeded.
        assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(host.app));

        // The window starts three hours ahead and lasts 90 minutes, so now is outside it:
        // downloads are refused and the time counts as exceeded.
        Advanced(HoursFromNow(3));
        assertFalse(ParamUtil.isSongDownloadAllowed(host.app));
        assertTrue(UmixData.ExceedExecutionUnderDownloadWindow(host.app));
        // A sync time that is not a clock time refuses downloads instead of failing.
        UmixData.AdvSyncTime = "late";
        assertFalse(ParamUtil.isSongDownloadAllowed(host.app));

        Advanced(HoursFromNow(0).substring(0, 3) + "00");
        UmixData.AdvSyncInterval = "";
        // An empty interval still allows downloads inside the single window.
        assertTrue(ParamUtil.isSongDownloadAllowed(host.app));
        // With a six-hour interval the window repeats four times a day. At 10:20 the slots start
        // at 11:20, 17:20, 23:20 and 05:20, and the last one, lasting 330 minutes, covers 05:20 to
        // 10:50, so now lies inside it.
        Advanced(HoursFromNow(1));
        UmixData.AdvSyncInterval = "6.00";
        UmixData.AdvMaxDownloadTime = "330 minutes"; // the fourth slot runs past midnight to this time tomorrow
        assertTrue(ParamUtil.isSongDownloadAllowed(host.app));
    }

    @Test
    public void regularWindowsFollowTheConnectionIntervalSinceTheLastSync() {
        // Advanced control is off, so the hourly connection interval and the 30-minute limit
        // govern instead.
        UmixData.ApplyAdvUpdateControl = "0";
        UmixData.ConnectionInterval = "1.00";
        UmixData.DownloadTimeLimit = "30 minutes";
        assertTrue(ParamUtil.isSongDownloadAllowed(host.app));
        // With no last sync recorded, downloads are allowed and the right given is
        // UpdateControlLeft, not the advanced one.
        assertEquals(UmixData.UpdateControlLeft, UmixData.AllowExecutionUnderDownloadWindow(host.app, false, 0));
        UmixData.SetLongSharedPrefValue(host.app, UmixData.SyncLastExecutionVar, Ago(10));
        // A sync ten minutes ago is still inside the one-hour interval, so no right is given.
        assertEquals(0, UmixData.AllowExecutionUnderDownloadWindow(host.app, false, 0));
        assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(host.app));
        UmixData.SetLongSharedPrefValue(host.app, UmixData.SyncLastExecutionVar, Ago(40));
        // Forty minutes since the last sync is past the 30-minute limit, so the time counts as
        // exceeded.
        assertTrue(UmixData.ExceedExecutionUnderDownloadWindow(host.app));
        UmixData.DownloadTimeLimit = "";
        // With no limit set, the time never counts as exceeded.
        assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(host.app));
    }

    @Test
    public void updateControlRightsAllowTrafficAndAppUpdatesAsRestricted() {
        // Before advanced control is turned on, traffic is allowed with no right at all.
        assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, 0, false, false));
        UmixData.ApplyAdvUpdateControl = "1";
        assertTrue(UmixData.AllowUploadDownloadByUpdateControl(true, 0, false, false));
        assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, UmixData.AdvanceUpdateControlRight, false, false));
        // Under advanced control UpdateControlLeft alone is refused, but it passes once the fourth
        // argument is true.
        assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, UmixData.UpdateControlLeft, false, false));
        assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, UmixData.UpdateControlLeft, false, true));
        UmixData.RestrictAllTraffic = "1";
        UmixData.RestrictAppUpdate = "1";
        // With all traffic and app updates restricted, neither the fourth nor the third argument
        // gets the left right through any more.
        assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, UmixData.UpdateControlLeft, false, true));
        assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, UmixData.UpdateControlLeft, true, false));
    }

    @Test
    public void countryListsAllowOrBlockSongs() {
        UmixData.ParseParameterFiles(host.app, "04-14-2025:09:30:00|SubscriberCopyrightCountries={US,CA}", false);
        assertTrue(UmixData.CheckAllowToDownloadByCountry("Sunny Day<John Doe>[{US}]"));
        assertFalse(UmixData.CheckAllowToDownloadByCountry("Slow Tide<Mia Lund>[{SE}]"));
        UmixData.SubscriberCopyrightCountries = "";
        UmixData.ParseParameterFiles(host.app, "04-14-2025:09:30:00|SubscriberNonCopyrightCountries={SE}", false);
        assertFalse(UmixData.CheckAllowToDownloadByCountry("Slow Tide<Mia Lund>[{SE}]"));
        assertTrue(UmixData.CheckAllowToDownloadByCountry("Sunny Day<John Doe>[{US}]"));
    }

    @Test
    public void aSongIsFetchedAgainOnlyWhenTheDnldDateIsADayNewer() throws Exception {
        Host.WriteEncrypted(Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + ".dnld",
                "SunnyDay_1001.mp3 \"01-10-2025\"", "Msg_Welcome.mp3 \"01-10-2025\"");
        File song = new File(Folder(UmixData.Mp3Folder), "SunnyDay_1001.mp3");
        // With no local copy the song is always fetched.
        assertTrue(UmixData.CheckToDownloadFile(host.app, song.getName()));
        song.createNewFile();
        song.setLastModified(new SimpleDateFormat("MM/dd/yyyy").parse("01/08/2025").getTime());
        // A local copy dated two days before the date in the .dnld list is fetched again.
        assertTrue(UmixData.CheckToDownloadFile(host.app, song.getName()));
        song.setLastModified(new SimpleDateFormat("MM/dd/yyyy").parse("01/10/2025").getTime());
        // A copy dated the same day as the list is kept.
        assertFalse(UmixData.CheckToDownloadFile(host.app, song.getName()));
        File message = new File(Folder(UmixData.Mp3Folder), "Msg_Welcome.mp3");
        message.createNewFile();
        message.setLastModified(new SimpleDateFormat("MM/dd/yyyy").parse("01/08/2025").getTime());
        // A message file is not fetched again even though its copy is two days older than the list
        // date.
        assertFalse(UmixData.CheckToDownloadFile(host.app, message.getName()));
    }

    @Test
    public void paramLinesSetTheirSettings() {
        // The value keeps its own = and slashes, so each line splits on its first = only.
        UmixData.ParseParameterFiles(host.app, "04-14-2025:09:30:00|ServerURL=http://127.0.0.1:9/a=b/", false);
        UmixData.ParseParameterFiles(host.app, "04-14-2025:09:30:00|PlayerTimeZoneAdder=+2", false);
        UmixData.ParseParameterFiles(host.app, "04-14-2025:09:30:00|MusicVolumeZoneB=35", false);
        assertEquals("http://127.0.0.1:9/a=b/", UmixData.ServerURL);
        assertEquals("+2", UmixData.PlayerTimeZoneAdder);
        // Setting the time zone adder leaves PlayerTimeZone empty.
        assertEquals("", UmixData.PlayerTimeZone);
        assertEquals(35, UmixData.MusicVolumeZoneB);
    }
}
