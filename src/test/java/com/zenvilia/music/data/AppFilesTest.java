/*
 * Checks how the app reads and writes its own files: the encrypted settings file, the app log that
 * is read, uploaded and trimmed, the exceptions log and encrypted songs. Each test writes a file
 * into the app's folders and then reads it back through UmixData or UmixMediaCryptography. Files
 * that are plain text, broken or missing must read as null, an empty string or false rather than
 * throw.
 */
package com.zenvilia.music.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvilia.music.AppTestBase;
import com.zenvilia.music.CustomExceptionHandler;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The app's files: settings, logs and songs in the app's own format. */
public class AppFilesTest extends AppTestBase {

    /**
     * The settings file sits in the download folder and is named after the player's serial number.
     */
    private String ParamPath() {
        return Folder(UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
    }

    @Test
    public void aParamFileWrittenWithEncryptFileDataIsLoadedIntoTheSettings() throws Exception {
        try (FileOutputStream out = new FileOutputStream(ParamPath())) {
            // The key is random and is never given to the reader, so loading must work without the
            // key known in advance. The text also carries a byte-order mark, CRLF line ends and
            // trailing spaces that the reader has to cope with.
            out.write(UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16),
                    "\uFEFF04-14-2025:09:30:00|MusicVolumeZoneA=55\r\n04-14-2025:09:30:00|SubscriberName=Cafe Nord\r\n"
                            + "04-14-2025:09:30:00|FailoverPlaylist=Failover Mix.m3u  \n"));
        }
        UmixData.LoadLocalParameterFiles(host.app);
        // This is the first line, right after the byte-order mark, so reading 55 shows the mark
        // did not spoil the first setting's name.
        assertEquals(55, UmixData.MusicVolumeZoneA);
        assertEquals("Cafe Nord", UmixData.SubscriberName);
        // The trailing spaces after the playlist name are trimmed off.
        assertEquals("Failover Mix.m3u", UmixData.ReadParamAttributes(host.app, UmixData.SerialNumber, "FailoverPlaylist"));
        // The final line break does not add an empty fourth line.
        assertEquals(3, UmixMediaCryptography.ReadAllLines(ParamPath()).length);
    }

    @Test
    public void filesNotInTheAppFormatReadAsNothing() throws Exception {
        Files.write(new File(ParamPath()).toPath(), "04-14-2025:09:30:00|MusicVolumeZoneA=55\n".getBytes(StandardCharsets.UTF_8));
        assertNull(UmixMediaCryptography.ReadAllLines(ParamPath()));
        assertNull(UmixMediaCryptography.ReadAllLines(ParamPath() + ".missing"));
        // The same plain file reads as an empty string as a whole, and any setting in it reads as
        // empty.
        assertEquals("", UmixMediaCryptography.ReadAllText(ParamPath()));
        assertEquals("", UmixData.ReadParamAttributes(host.app, UmixData.SerialNumber, "MusicVolumeZoneA"));
    }

    @Test
    public void appLogEntriesAreUploadedAndDeletedTheWayDownloadManagerDoes() {
        // An entry with a line break inside it must still become one line of the log.
        UmixData.AppLogEntry(host.app, "Source", "first\nwith a second line");
        UmixData.AppLogEntry(host.app, "Source", "second");
        String uploaded = WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionRead, host.app, "", "");
        List<String> lines = Lines(uploaded);
        // Two entries give exactly two lines, each made only of base64 characters, so the embedded
        // line break was encoded and not kept.
        assertEquals(2, lines.size());
        for (String line : lines)
            assertTrue(line.matches("[A-Za-z0-9+/=]+"));
        UmixData.AppLogEntry(host.app, "Source", "written after the read");
        // The delete is given the text that was uploaded, so it may remove only those lines; the
        // entry written after the read must survive it.
        WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionDelete, host.app, uploaded, "");
        String left = WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionRead, host.app, "", "");
        assertEquals(1, Lines(left).size());
        assertFalse(uploaded.contains(Lines(left).get(0)));
    }

    @Test
    public void anUncaughtExceptionReachesTheExceptionsLog() throws Exception {
        // A no-op default handler stops anything handed on to it from ending the test thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        new CustomExceptionHandler(host.app).uncaughtException(Thread.currentThread(), new IllegalStateException("player broke"));
        String log = new String(Files.readAllBytes(new File(Folder(UmixData.LogsFolder), "exceptions.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("player broke"));
    }

    @Test
    public void mlSongsArePlayableFromTheMlStoreAndUnreadableSongsAreNot() throws Exception {
        // A short body with an ID3 header stands in for a playable song.
        byte[] mp3 = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
        String mp3s = Folder(UmixData.Mp3Folder);
        // The song is written into the ML temporary store, not into the mp3 folder.
        Files.write(new File(UmixData.GetMLTmpFilePath(host.app, "Ml.mp3")).toPath(), UmixMediaCryptography.EncryptFileData("SONGKEY000000002", mp3));
        Files.write(new File(mp3s, "Broken.mp3").toPath(), new byte[]{1, 2, 3, 4});
        String out = host.app.getCacheDir().getPath();
        // The flag 1 sends the lookup to the ML store; the decrypted copy under the output folder
        // must match the original bytes exactly.
        assertTrue(UmixMediaCryptography.DecryptedFilePath(host.app, mp3s, "Ml.mp3", 1, out, "b"));
        assertArrayEquals(mp3, Files.readAllBytes(new File(out, "b").toPath()));
        // A file not in the app's format, and a file that does not exist, both yield false, and no
        // copy is reported.
        assertFalse(UmixMediaCryptography.DecryptedFilePath(host.app, mp3s, "Broken.mp3", 0, out, "d"));
        assertFalse(UmixMediaCryptography.DecryptedFilePath(host.app, mp3s, "Missing.mp3", 0, out, "e"));
    }
}
