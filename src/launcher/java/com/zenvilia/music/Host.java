package com.zenvilia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

import java.time.Duration;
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

    /** Opens an activity whose bindService and startService reach a real BackgroundService. */
    public <T extends Activity> ActivityController<T> open(Class<T> activityClass) {
        service = Robolectric.buildService(BackgroundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.get().onBind(null));
        ActivityController<T> activity = Robolectric.buildActivity(activityClass).setup();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            service.withIntent(started).startCommand(0, 1);
        run(Duration.ofMillis(100));
        return activity;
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

    /** Stops the service's cycle and players the way Off player does, then destroys it. */
    public void close() {
        if (service != null) {
            service.get().StopServices();
            service.destroy();
        }
    }
}
