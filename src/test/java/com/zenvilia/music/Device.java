/*
 * Install writes the files that a device which had already made its first connection would hold,
 * taking every one of them from stubs/content. Text files and EMaster songs go through the app's
 * encryption, while Master messages and album art are copied as they are. The network is cleared
 * only at the end, after every file is in place. Today turns day placeholders in an event list
 * into dates relative to now.
 */
package com.zenvilia.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;
import com.zenvilia.music.util.AppState;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A device past the licence check: it made its first connection before, holds its files in the
 * app's format (from the sample content of stubs/content) and is offline, so no sync asks the
 * refusing backend again.
 */
final class Device {
    static final File CONTENT = new File("stubs/content");

    static void Install(AppTestBase test, String evtA, String evtB, String... playlists) throws Exception {
        Context app = test.host.app;
        AppState.setHasMadeFirstConnection(app, true);
        // Built from UmixData.SerialNumber, which must already be set; the zone files add _A.evt
        // and _B.evt to this path.
        String download = UmixData.GetInternalFilesPath(app, UmixData.DownloadFolder) + UmixData.SerialNumber;
        Host.WriteEncrypted(download + ".param", Files.readAllLines(new File(CONTENT, "player.param").toPath()).toArray(new String[0]));
        // A null event list leaves that zone's file unwritten.
        if (evtA != null)
            Host.WriteEncrypted(download + "_A.evt", Today(evtA));
        if (evtB != null)
            Host.WriteEncrypted(download + "_B.evt", Today(evtB));
        for (String list : playlists)
            for (String ext : new String[]{".m3u", ".s3u"})
                Host.WriteEncrypted(UmixData.GetInternalFilesPath(app, UmixData.PlayListFolder) + list + ext,
                        Files.readAllLines(new File(CONTENT, list + ext).toPath()).toArray(new String[0]));
        for (File song : new File(CONTENT, "EMaster").listFiles())
            Files.write(new File(UmixData.GetInternalFilesPath(app, UmixData.Mp3Folder), song.getName()).toPath(),
                    UmixMediaCryptography.EncryptFileData("SONGKEY000000000", Files.readAllBytes(song.toPath())));
        // Files.copy throws when the target exists, so Install runs once per test on a folder that
        // holds none of these files yet.
        for (File message : new File(CONTENT, "Master").listFiles())
            Files.copy(message.toPath(), new File(UmixData.GetInternalFilesPath(app, UmixData.Mp3Folder), message.getName()).toPath());
        for (File art : new File(CONTENT, "Songs_Images").listFiles())
            Files.copy(art.toPath(), new File(UmixData.GetInternalFilesPath(app, UmixData.Mp3Folder), art.getName()).toPath());
        // With no network and no active network info, the app sees the device as offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** An event list with day headers: "{TODAY}" and "{TOMORROW}" become #MM-dd-yyyy. */
    static String[] Today(String evt) {
        // Uses the default locale and time zone; adding 86400000 ms, which is 24 hours, gives
        // {TOMORROW}.
        SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy");
        return evt.replace("{TODAY}", "#" + day.format(new Date()))
                .replace("{TOMORROW}", "#" + day.format(new Date(System.currentTimeMillis() + 86400000L))).split("\n");
    }
}
