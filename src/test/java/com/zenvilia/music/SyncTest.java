/*
 * Exercises the download, log-upload and buffer jobs against the backend that StartBackend starts
 * before each test, which refuses the device's serial number. RunUntilRefused waits until the
 * service has stopped its timer and flagged the serial as invalid. Sync lets that refusal happen,
 * then drives a separate DownloadManager through every file the device needs and reloads the
 * parameters. RunBufferPass runs one BufferDMThread pass on its own thread and releases it, so the
 * buffer tests must call Sync first.
 */
package com.zenvilia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.zenvilia.music.data.BufferDMThread;
import com.zenvilia.music.data.DownloadManager;
import com.zenvilia.music.data.PlayListPointer;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;
import com.zenvilia.music.data.WriteLog;
import com.zenvilia.music.db.DatabaseHelper;
import com.zenvilia.music.util.AppState;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The sync jobs against the backend stand-in, which refuses every serial number. */
public class SyncTest extends AppTestBase {
    @Before
    public void startBackend() throws Exception {
        StartBackend();
    }


    /** Waits until the service's cycle met the refusal and stopped its timer. */
    private void RunUntilRefused() {
        RunUntil(() -> host.service.get().timer == null && host.service.get().DownloadManagerMain.InvalidSerialNumber);
    }

    /**
     * Returns the whole log as one string, which tests split into entries with Lines.
     */
    private String ReadLog() {
        return WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, host.app, "", "", "");
    }

    /**
     * The refusal is awaited first, so the manual connection runs after the service's own attempt.
     * The message must report a successful connection to stub.Url() before the invalid serial.
     */
    @Test
    public void manualConnectionShowsTheConnectionThenTheRefusal() {
        MainActivity a = host.open(MainActivity.class).get();
        RunUntilRefused();
        a.findViewById(R.id.ll_makeconnection).performClick();
        a.findViewById(R.id.MakeManualConnBtm).performClick();
        TextView message = a.findViewById(R.id.ManualConnectionTV);
        RunUntil(() -> message.getText().toString().contains("Invalid Serial Number"));
        assertTrue(message.getText().toString().startsWith("Attempting connection to server:\n\tConnection made successfully to " + stub.Url() + "."));
    }

    /**
     * With the backend stopped the message must report failure, and it must not claim a connection
     * even after StopLastProcess.
     */
    @Test
    public void manualConnectionWithTheBackendDownReportsFailure() throws Exception {
        stub.Stop();
        MainActivity a = host.open(MainActivity.class).get();
        a.findViewById(R.id.ll_makeconnection).performClick();
        a.findViewById(R.id.MakeManualConnBtm).performClick();
        TextView message = a.findViewById(R.id.ManualConnectionTV);
        RunUntil(() -> message.getText().toString().contains("Connection FAILED"));
        host.service.get().DownloadManagerMain.StopLastProcess();
        assertFalse(message.getText().toString().contains("Connection made"));
    }

    /**
     * A refused fresh device must download no playlists, have no zone A player and show its serial
     * in the popup. OK must retry and reveal the not-matched text and the cancel button, cancel
     * hides the popup, and tapping the serial copies it.
     */
    @Test
    public void aFreshDeviceIsRefusedAndShowsItsSerial() {
        MainActivity a = host.open(MainActivity.class).get();
        RunUntilRefused();
        DownloadManager dm = host.service.get().DownloadManagerMain;
        assertTrue(dm.InvalidSerialNumberDisplayRedText);
        assertEquals(0, new File(Folder(UmixData.PlayListFolder)).list().length);
        assertNull(host.service.get().PlayerManagerZoneA.mPlayer);
        RunUntil(() -> Shown(a, R.id.PopupLL));
        assertTrue(((TextView) a.findViewById(R.id.PopupLL_TV)).getText().toString().contains(UmixData.SerialNumber));
        assertFalse(Shown(a, R.id.SNNotMatched_TV));

        // Counting POSTs first lets the later check prove that OK sent a new request.
        int posts = stub.Posts.size();
        a.findViewById(R.id.PopupLLOK).performClick();
        RunUntil(() -> Shown(a, R.id.SNNotMatched_TV) && Shown(a, R.id.PopupLLCancel));
        assertTrue(stub.Posts.size() > posts);
        a.findViewById(R.id.PopupLLCancel).performClick();
        assertFalse(Shown(a, R.id.PopupLL));

        a.findViewById(R.id.PopupLL_TV).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(UmixData.SerialNumber, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The first POST body must start with the serial prefix line and then the log-type line, each
     * encrypted with the log key, and must contain the log text. Because the upload is refused,
     * the log must still begin with that same text.
     */
    @Test
    public void theLogUploadCarriesThePrefixAndTheLogAndKeepsItWhenRefused() {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, host.app, "PLAY", "Test Routine", "before upload");
        String log = ReadLog();
        host.StartService();
        RunUntilRefused();
        List<String> body = Lines(stub.Posts.get(0));
        assertEquals(UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#PlayerSerialNumber=" + UmixData.SerialNumber), body.get(0));
        assertEquals(UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#LogFileType=" + UmixData.LogFileType), body.get(1));
        assertTrue(stub.Posts.get(0).contains(log));
        assertTrue(ReadLog().startsWith(log));
    }

    /**
     * Deleting with the text read earlier must remove only the two entries it held, keeping the
     * one written after the read.
     */
    @Test
    public void uploadedLogLinesAreDeletedAfterSuccessAndLaterOnesKept() {
        WriteLog log = WriteLog.getInstance();
        log.ReadWriteDeleteLog(WriteLog.LogActionWrite, host.app, "PLAY", "first", "");
        log.ReadWriteDeleteLog(WriteLog.LogActionWrite, host.app, "PLAY", "second", "");
        String uploaded = ReadLog();
        log.ReadWriteDeleteLog(WriteLog.LogActionWrite, host.app, "PLAY", "after the read", "");
        // Index 2 is the third entry, the one written after the read.
        String newest = Lines(ReadLog()).get(2);
        log.ReadWriteDeleteLog(WriteLog.LogActionDelete, host.app, uploaded, "", "");
        assertEquals(List.of(newest), Lines(ReadLog()));
    }

    /**
     * Assigned in Sync after the refusal, so Get works only once Sync has run.
     */
    private DownloadManager downloads;

    /**
     * Builds the URL from the extension and the server-side name, then downloads into the given
     * folder and file. In these tests 0 follows a fresh download, 2 a repeat of a file already
     * fetched, and 1 a name the backend lacks.
     */
    private int Get(String ext, String name, String folder, String file) {
        return downloads.DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(ext, name), folder, file, false);
    }

    /** Brings the device's files the way DownloadManager asks for them, behind the licence check. */
    private void Sync() {
        AppState.setHasMadeFirstConnection(host.app, true);
        host.StartService();
        RunUntilRefused();
        downloads = new DownloadManager(host.service.get(), DatabaseHelper.getHelper(host.app), UmixData.ChannelAName);
        String sn = UmixData.SerialNumber;
        // The .param file is deleted so its download is expected to return 0 like the others, not
        // the result of a repeat.
        new File(Folder(UmixData.DownloadFolder), sn + ".param").delete();
        for (String ext : new String[]{".param", "_A.evt", "_B.evt", ".dnld", ".vevt", ".vdnld"})
            assertEquals(0, Get(ext, sn, UmixData.DownloadFolder, sn + ext));
        for (String list : new String[]{"Morning Mix", "Lounge", "Failover Mix"}) {
            assertEquals(0, Get(".m3u", list, UmixData.PlayListFolder, list + ".m3u"));
            assertEquals(0, Get(".s3u", list, UmixData.PlayListFolder, list + ".s3u"));
        }
        // Server-side names carry a folder part before a backslash (Master, EMaster, Songs_Images)
        // that the local file name lacks.
        assertEquals(0, Get(".mp3", "Master\\Msg_Welcome", UmixData.Mp3Folder, "Msg_Welcome.mp3"));
        assertEquals(0, Get(".mp3", "EMaster\\SafeHarbour_3001", UmixData.Mp3Folder, "SafeHarbour_3001.mp3"));
        assertEquals(0, Get(".jpg", "Songs_Images\\SafeHarbour_3001", UmixData.Mp3Folder, "SafeHarbour_3001.jpg"));
        UmixData.UpdateTime = "";
        UmixData.LoadLocalParameterFiles(host.app);
    }

    /** One buffer pass of zone A, as the service runs it after a sync past the licence check. */
    private void RunBufferPass(boolean downloadMp3) throws InterruptedException {
        BufferDMThread buffer = new BufferDMThread(host.service.get(), DatabaseHelper.getHelper(host.app), UmixData.ChannelAName);
        host.service.get().DownloadManagerMain.SuccessSync = true; // as a sync past the licence check leaves it
        Thread run = new Thread(() -> buffer.StartBufferDMThread(downloadMp3));
        run.start();
        // Waits until the thread has entered its pass before the 300 ms run and the release, so
        // the flag is set on a pass that is already waiting.
        RunUntil(() -> buffer.ThreadRunning);
        host.run(Duration.ofMillis(300));
        buffer.FlagToStartBufferThread = true; // as DownloadManager releases the buffer threads
        // The join is capped at 60 seconds; a pass still running then is left alone and the
        // assertions run anyway.
        run.join(60000);
    }

    /**
     * After Sync the parameters must hold the subscriber name, the album-art switch and the server
     * URL. Zone A's schedule must start with today's date in MM-dd-yyyy form, the fetched mp3 must
     * decrypt, and repeated or unknown downloads must return 2 and 1.
     */
    @Test
    public void syncBringsTheFilesOnceAndFailsForWhatTheBackendLacks() {
        Sync();
        assertEquals("Cafe Nord", UmixData.SubscriberName);
        assertEquals("1", UmixData.ShowAlbumArt);
        assertEquals(stub.Url(), UmixData.ServerURL);
        String[] evt = UmixMediaCryptography.ReadAllLines(Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + "_A.evt");
        assertEquals("#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()), evt[0]);
        assertTrue(UmixMediaCryptography.DecryptedFilePath(host.app, Folder(UmixData.Mp3Folder), "SafeHarbour_3001.mp3", 0, host.app.getCacheDir().getPath(), "x"));
        assertEquals(2, Get("_A.evt", UmixData.SerialNumber, UmixData.DownloadFolder, UmixData.SerialNumber + "_A.evt"));
        Locale locale = Locale.getDefault();
        // Under a German default locale the schedule is still expected to download again, which
        // needs the server's English date to be parsed apart from the default locale.
        Locale.setDefault(Locale.GERMANY); // the server's date stays in English
        try {
            // Once the modification time is changed, the same request is expected to download the
            // file again and return 0.
            new File(Folder(UmixData.DownloadFolder), UmixData.SerialNumber + "_A.evt").setLastModified(946684800000L);
            assertEquals(0, Get("_A.evt", UmixData.SerialNumber, UmixData.DownloadFolder, UmixData.SerialNumber + "_A.evt"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(2, Get(".mp3", "EMaster\\SafeHarbour_3001", UmixData.Mp3Folder, "SafeHarbour_3001.mp3"));
        assertEquals(1, Get(".m3u", "Nowhere", UmixData.PlayListFolder, "Nowhere.m3u"));
        // A failed download must leave no file behind.
        assertFalse(new File(Folder(UmixData.PlayListFolder), "Nowhere.m3u").exists());
    }

    /**
     * One pass with downloads on must bring the playlist's regular songs and a picture into the
     * mp3 folder, put NightDrive_1002.mp3 in the ML store only, and add at least four log entries.
     */
    @Test
    public void bufferDownloadFetchesTodaysSongsIntoTheirStores() throws Exception {
        Sync();
        int logLines = Lines(ReadLog()).size();
        RunBufferPass(true);
        String mp3s = Folder(UmixData.Mp3Folder);
        for (String song : new String[]{"SunnyDay_1001.mp3", "BlueSky_1003.mp3", "GreenHill_1004.mp3", "SunnyDay_1001.jpg"})
            assertTrue(song, new File(mp3s, song).exists());
        assertTrue(UmixData.CheckMLSongExist(host.app, "NightDrive_1002.mp3"));
        assertFalse(new File(mp3s, "NightDrive_1002.mp3").exists());
        assertTrue(Lines(ReadLog()).size() >= logLines + 4);
    }

    /**
     * Both zones play Shared.m3u until soon. Zone A's pointer sits on Two_2.mp3, the one entry
     * flagged 1, and zone B's on One_1.mp3. A pass without downloads must keep Two_2.mp3 in the ML
     * store because zone B has yet to reach it.
     */
    @Test
    public void validationKeepsTheMlSongZoneBIsDueWhereZoneAIsPastItInTheSamePlaylist() throws Exception {
        Sync();
        // soon is the smaller of now plus 120000 ms and 23:59:59 today: at 14:00:00 it is
        // 14:02:00, and at 23:59:00 the cap gives 23:59:59, so the time never crosses into
        // tomorrow.
        long soon = Math.min(System.currentTimeMillis() + 120000, new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + " 23:59:59").getTime());
        String[] evt = Device.Today("{TODAY}\nPlayFromList \"Shared.m3u\" \"" + new SimpleDateFormat("HH:mm:ss").format(new Date(soon)) + "\"\n#End");
        Host.WriteEncrypted(Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + "_A.evt", evt);
        Host.WriteEncrypted(Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + "_B.evt", evt);
        Host.WriteEncrypted(Folder(UmixData.PlayListFolder) + "Shared.m3u", "#EXTM3U", "#EXTINF:200|0, One<A>", "One_1.mp3",
                "#EXTINF:200|1, Two<A>", "Two_2.mp3", "#EXTINF:200|0, Three<A>", "Three_3.mp3",
                "#EXTINF:200|0, Four<A>", "Four_4.mp3", "#EXTINF:200|0, Five<A>", "Five_5.mp3");
        // An empty file at the ML temp path puts Two_2.mp3 in the ML store before the pass, which
        // then must leave it there.
        new File(UmixData.GetMLTmpFilePath(host.app, "Two_2.mp3")).createNewFile();
        String[][] pointers = {{UmixData.ChannelAName, "Two_2.mp3"}, {UmixData.ChannelBName, "One_1.mp3"}};
        for (String[] p : pointers) {
            PlayListPointer pointer = new PlayListPointer();
            pointer.PlayList = "Shared.m3u";
            pointer.ChannelName = p[0];
            pointer.SongName = p[1];
            DatabaseHelper.getHelper(host.app).PlayListPointer_InsertUpdate(host.app, pointer, "played");
        }
        RunBufferPass(false);
        assertTrue(UmixData.CheckMLSongExist(host.app, "Two_2.mp3"));
    }
}
