/*
 * Runs schedules through the background service and checks what each zone's player and the home
 * screen do. Each test installs schedule text for zones A and B, written with {TODAY} or
 * {TOMORROW} markers, together with the named playlists. It then opens MainActivity and polls with
 * RunUntil on Playing until the expected song is heard. Several tests close the host and clear
 * host.service before reopening, so a new service starts from the files and database rows the
 * first one left behind.
 */
package com.zenvilia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvilia.music.data.MediaPlayerExtended;
import com.zenvilia.music.data.PlayListPointer;
import com.zenvilia.music.data.PlayerManager;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Playback behind the licence check: zones, schedule commands, failover and the home screen. */
public class PlaybackTest extends AppTestBase {
    /**
     * PlayCmd:80 sets zone A's play volume, which the two-zone test checks as 0.8 on the left
     * channel; the playlist runs until 23:59:59.
     */
    static final String MORNING = "{TODAY}\nPlayCmd:80\nPlayFromList \"Morning Mix.m3u\" \"23:59:59\"\n#End";
    /**
     * Same form as MORNING without a PlayCmd line; zone B's right-channel volume under it is
     * expected to be 0.6.
     */
    static final String LOUNGE = "{TODAY}\nPlayFromList \"Lounge.m3u\" \"23:59:59\"\n#End";

    private MainActivity activity;

    private MainActivity Open(String evtA, String evtB, String... playlists) throws Exception {
        Device.Install(this, evtA, evtB, playlists);
        activity = host.open(MainActivity.class).get();
        return activity;
    }

    private PlayerManager ZoneA() {
        return host.service.get().PlayerManagerZoneA;
    }

    private PlayerManager ZoneB() {
        return host.service.get().PlayerManagerZoneB;
    }

    /**
     * Guards both a null player and a null pointer and returns an empty string unless a named song
     * is actually playing.
     */
    private static String Playing(PlayerManager zone) {
        MediaPlayerExtended player = zone.mPlayer;
        PlayListPointer song = player == null ? null : player.CurrentSongPlayListPointer;
        return song != null && player.isPlaying() ? song.SongName : "";
    }

    private void RunUntilPlaying(PlayerManager zone, String song) {
        RunUntil(() -> Playing(zone).equals(song));
    }

    private String Text(int id) {
        return Text(activity.getWindow().getDecorView(), id);
    }

    private boolean Shown(int id) {
        return Shown(activity, id);
    }

    /**
     * After the first song starts, the screen must show its title, playlist, artist, the 00:30 end
     * time and an up-next list. Ending it must log a SNGA entry and store BlueSky_1003.mp3 as zone
     * A's pointer, and a fresh service must then resume at the song after that pointer,
     * GreenHill_1004.mp3.
     */
    @Test
    public void zoneAPlaysTodaysPlaylistAndResumesAfterItsPointer() throws Exception {
        Open(MORNING, null, "Morning Mix");
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
        RunUntil(() -> Text(R.id.NowPlayingSongNameTV).equals(" Sunny Day"));
        assertEquals("Morning Mix", Text(R.id.TVPlayListName));
        assertEquals("John Doe", Text(R.id.NowPlayingSongArtistTV));
        assertEquals("00:30", Text(R.id.SeekEndTimeTV));
        // The album-art view's tag holds the title it shows, which lets the test check the picture
        // without reading its pixels.
        assertEquals(" Sunny Day", ((View) activity.findViewById(R.id.IVAlbumArt)).getTag());
        LinearLayout upNext = activity.findViewById(R.id.UpNextSongsll_bottom);
        assertTrue(upNext.getChildCount() >= 2);
        assertEquals(" Night Drive", ((TextView) upNext.getChildAt(0).findViewById(R.id.SongNameTV)).getText().toString());

        EndSong(); // Night Drive is an ML song, and the service empties the ML store when it starts
        RunUntilPlaying(ZoneA(), "BlueSky_1003.mp3");
        assertTrue(LogEntries().stream().anyMatch(e -> e.contains("|SNGA|") && e.contains("SunnyDay_1001.mp3")));
        // Pointer rows are keyed by playlist file and channel name, ChannelA being zone A's.
        PlayListPointer pointer = DatabaseHelper.getHelper(host.app).PlayListPointer_FetchSingleRecord("PlayList='Morning Mix.m3u' and ChannelName='ChannelA'");
        assertEquals("BlueSky_1003.mp3", pointer.SongName);

        // Closing the host and nulling host.service makes host.open start a new service, which
        // must read the stored pointer.
        host.close();
        host.service = null;
        host.open(MainActivity.class);
        RunUntilPlaying(ZoneA(), "GreenHill_1004.mp3");
    }

    /**
     * With both zones playing, zone A must sound only on the left channel at 0.8 from PlayCmd:80,
     * and zone B only on the right channel at 0.6.
     */
    @Test
    public void zoneBPlaysOnTheRightChannelAndZoneAOnTheLeftAtItsPlayCmdVolume() throws Exception {
        Open(MORNING, LOUNGE, "Morning Mix", "Lounge");
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
        RunUntilPlaying(ZoneB(), "SlowTide_2001.mp3");
        RunUntil(() -> Shown(R.id.ZoneBLL) && Text(R.id.NowPlayingSongNameTV2).equals(" Slow Tide"));
        ShadowMediaPlayer a = shadowOf(ZoneA().mPlayer), b = shadowOf(ZoneB().mPlayer);
        assertEquals(0.8f, a.getLeftVolume(), 0.001);
        assertEquals(0f, a.getRightVolume(), 0);
        assertEquals(0f, b.getLeftVolume(), 0);
        assertEquals(0.6f, b.getRightVolume(), 0.001);
    }

    /**
     * Zone B's schedule pauses and only has entries for tomorrow, so zone B stays paused and
     * hidden. Zone A's right channel must rise to about 0.8, matching its left.
     */
    @Test
    public void aPausedZoneBWithoutTodayStaysHiddenAndZoneAUsesBothChannels() throws Exception {
        Open(MORNING, "Pause \"b\"\n{TOMORROW}\nPlayFromList \"Lounge.m3u\" \"23:59:59\"\n#End", "Morning Mix", "Lounge");
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
        RunUntil(() -> shadowOf(ZoneA().mPlayer).getRightVolume() > 0.79f);
        assertTrue(ZoneB().IsPlayerPaused);
        assertEquals("", Playing(ZoneB()));
        assertFalse(Shown(R.id.ZoneBLL));
    }

    /**
     * WaitUntil 23:59:59 leaves zone A configured but without a player. Rewriting zone A's
     * schedule with WaitUntil 00:00:00 must let the running service pick up the change and start
     * the playlist.
     */
    @Test
    public void waitUntilKeepsTheZoneClosedUntilItsTime() throws Exception {
        Open("{TODAY}\nWaitUntil \"23:59:59\"\nPlayFromList \"Morning Mix.m3u\" \"23:59:59\"\n#End", null, "Morning Mix");
        RunUntil(() -> ZoneA().IsPlayerConfigured == 1);
        host.run(Duration.ofSeconds(6));
        assertNull(ZoneA().mPlayer);
        Host.WriteEncrypted(Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + "_A.evt",
                Device.Today("{TODAY}\nWaitUntil \"00:00:00\"\nPlayFromList \"Morning Mix.m3u\" \"23:59:59\"\n#End"));
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
    }

    /**
     * The message must play first at MessageVolumeZoneA percent, divided by 100 for the player (80
     * becomes 0.8). Ending it leads to the playlist's first song, and ending that leads past
     * NightDrive_1002.mp3 to BlueSky_1003.mp3.
     */
    @Test
    public void aScheduledMessagePlaysOnceAtTheMessageVolume() throws Exception {
        Open("{TODAY}\nWaitUntil \"00:00:00\"\nPlayMP3 \"Msg_Welcome.mp3\"\nPlayFromList \"Morning Mix.m3u\" \"23:59:59\"\n#End", null, "Morning Mix");
        RunUntilPlaying(ZoneA(), "Msg_Welcome.mp3");
        RunUntil(() -> shadowOf(ZoneA().mPlayer).getLeftVolume() == UmixData.MessageVolumeZoneA / 100f);
        EndSong();
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
        EndSong();
        RunUntilPlaying(ZoneA(), "BlueSky_1003.mp3");
    }

    /**
     * With the four Morning Mix songs deleted, zone A must fall back to Failover Mix and store
     * that pointer under an empty channel name. With those songs deleted as well, and the caches,
     * the ML store and the failover folder emptied, a new service must play default1.mp3 and show
     * its title.
     */
    @Test
    public void aMissingSongFallsBackToFailoverThenToTheDefaultSongs() throws Exception {
        Device.Install(this, MORNING, null, "Morning Mix", "Failover Mix");
        for (String song : new String[]{"SunnyDay_1001.mp3", "NightDrive_1002.mp3", "BlueSky_1003.mp3", "GreenHill_1004.mp3"})
            new File(Folder(UmixData.Mp3Folder), song).delete();
        activity = host.open(MainActivity.class).get();
        RunUntilPlaying(ZoneA(), "SafeHarbour_3001.mp3");
        PlayListPointer pointer = DatabaseHelper.getHelper(host.app).PlayListPointer_FetchSingleRecord("PlayList='Failover Mix.m3u' and ChannelName=''");
        assertEquals("SafeHarbour_3001.mp3", pointer.SongName);
        host.close();

        for (String song : new String[]{"SafeHarbour_3001.mp3", "QuietBay_3002.mp3", "CalmSea_3003.mp3", "StillLake_3004.mp3"})
            new File(Folder(UmixData.Mp3Folder), song).delete();
        UmixData.ClearCacheAndMLFolders(host.app);
        new File(host.app.getFilesDir(), "failover").delete();
        host.service = null;
        activity = host.open(MainActivity.class).get();
        RunUntil(() -> Text(R.id.NowPlayingSongNameTV).equals("Sensor Warsaw"));
        assertEquals("default1.mp3", Playing(ZoneA()));
    }

    /**
     * Failover is defeated in two ways, each of which must end on default1.mp3. First the Failover
     * Mix playlist holds three junk bytes while every other song is gone. Then the playlist is
     * restored but SafeHarbour_3001.mp3, its only remaining song, holds junk bytes.
     */
    @Test
    public void anUnreadableFailoverPlaylistOrItsOnlySongFallsBackToTheDefaultSongs() throws Exception {
        Device.Install(this, MORNING, null, "Morning Mix", "Failover Mix");
        for (String song : new String[]{"SunnyDay_1001.mp3", "NightDrive_1002.mp3", "BlueSky_1003.mp3", "GreenHill_1004.mp3",
                "QuietBay_3002.mp3", "CalmSea_3003.mp3", "StillLake_3004.mp3"})
            new File(Folder(UmixData.Mp3Folder), song).delete();
        File list = new File(Folder(UmixData.PlayListFolder), "Failover Mix.m3u");
        byte[] playlist = Files.readAllBytes(list.toPath());
        Files.write(list.toPath(), new byte[]{1, 2, 3});
        activity = host.open(MainActivity.class).get();
        RunUntilPlaying(ZoneA(), "default1.mp3");
        host.close();

        Files.write(list.toPath(), playlist);
        Files.write(new File(Folder(UmixData.Mp3Folder), "SafeHarbour_3001.mp3").toPath(), new byte[]{1, 2, 3});
        host.service = null;
        activity = host.open(MainActivity.class).get();
        RunUntilPlaying(ZoneA(), "default1.mp3");
    }

    /**
     * A broken playlist is in place for the first seven seconds, then its original bytes are
     * restored; zone A must pick up the mended file without a restart.
     */
    @Test
    public void aPlaylistThatFailsToParseIsParsedAgainOnceItIsMended() throws Exception {
        Device.Install(this, MORNING, null, "Morning Mix");
        File list = new File(Folder(UmixData.PlayListFolder), "Morning Mix.m3u");
        byte[] playlist = Files.readAllBytes(list.toPath());
        // The EXTINF line lacks the comma the M3U format puts before the title, which is what
        // makes this playlist fail to parse.
        Host.WriteEncrypted(list.getPath(), "#EXTM3U", "#EXTINF:215 Sunny Day<John Doe>[{US}]", "SunnyDay_1001.mp3");
        activity = host.open(MainActivity.class).get();
        host.run(Duration.ofSeconds(7));
        Files.write(list.toPath(), playlist);
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
    }

    /**
     * While zone A plays its first song, the next song to be played must already be decrypted into
     * playsong, and exactly the first three Failover Mix songs into failover.
     */
    @Test
    public void bufferFailOverKeepsTheNextSongsDecrypted() throws Exception {
        Open(MORNING, null, "Morning Mix", "Failover Mix");
        RunUntilPlaying(ZoneA(), "SunnyDay_1001.mp3");
        File playsong = new File(host.app.getFilesDir(), "playsong");
        File failover = new File(host.app.getFilesDir(), "failover");
        RunUntil(() -> new File(playsong, "BlueSky_1003.mp3").exists() && failover.list() != null && failover.list().length == 3);
        assertTrue(Arrays.asList(failover.list()).containsAll(Arrays.asList("SafeHarbour_3001.mp3", "QuietBay_3002.mp3", "CalmSea_3003.mp3")));
    }
}
