// HOST: Robolectric stands in for the Android device; this class does the device's part for the app.
package com.zenvilia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The host's part, which Android does on a device and Robolectric leaves out: the device's
 * ANDROID_ID, free space and media info, and the service that an activity binds and starts.
 */
public final class Host {
    /** What MediaPlayer reports as each song's length. */
    public static final int SONG_MILLIS = 30000;

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<BackgroundService> service;

    public Host() {
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 3000000, 3000000);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
    }

    /**
     * Points the device at a backend: a ServerURL line in the device's .param, in the app's
     * format, as the backend's own .param would set it.
     */
    public void PointAt(String serverUrl) {
        String stamp = new SimpleDateFormat("MM-dd-yyyy:HH:mm:ss", Locale.US).format(new Date());
        try {
            WriteEncrypted(UmixData.GetInternalFilesPath(app, UmixData.DownloadFolder) + UmixData.GetSerialNumber(app) + ".param",
                    stamp + "|ServerURL=" + serverUrl);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a file in the app's encrypted format, as the server sends it. */
    public static void WriteEncrypted(String path, String... lines) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16), String.join("\n", lines) + "\n"));
        }
    }

    /** Opens an activity whose bindService and startService reach a real BackgroundService. */
    public <T extends Activity> ActivityController<T> open(Class<T> activityClass) {
        StartService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.get().onBind(null));
        ActivityController<T> activity = Robolectric.buildActivity(activityClass).setup();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            service.withIntent(started).startCommand(0, 1);
        run(Duration.ofMillis(100));
        return activity;
    }

    /** Creates BackgroundService, as the first bindService or startService does. */
    public BackgroundService StartService() {
        if (service == null)
            service = Robolectric.buildService(BackgroundService.class).create();
        return service.get();
    }

    /** Runs the main looper beside the service's timer and tasks for the given time. */
    public void run(Duration time) {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Stops the service's cycle and players the way Off player does, then destroys it. A process
     * end would also end every thread of the app; here the device goes offline, so that the
     * buffer passes waiting for their start flag end, and the service is stopped once more after
     * the cycle that was running may have started its last tasks.
     */
    public void close() {
        if (service != null) {
            BackgroundService s = service.get();
            s.StopServices();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).setActiveNetworkInfo(null);
            for (int i = 0; i < 300 && (i < 10 || s.BufferDMThreadA.ThreadRunning || s.BufferDMThreadB.ThreadRunning); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                if (i == 5)
                    s.StopServices();
            }
            service.destroy();
        }
    }
}
