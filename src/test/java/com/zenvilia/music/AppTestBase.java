/*
 * Before each test, newProcess sets the non-final statics of the STATEFUL classes back to a
 * snapshot, then builds a fresh Host; after each test the BackendStub stops before the host closes
 * the service. Tests call StartBackend only when they need the backend, advance time with RunUntil
 * or EndSong, and check results with the view, log and folder helpers.
 */
package com.zenvilia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.WriteLog;
import com.zenvilia.music.db.DatabaseHelper;
import com.zenvilia.music.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each test starts as a new process would: the app's static state is put back as it was when
 * first loaded, and the host gives the device what Robolectric lacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Only these classes are reset; static state held anywhere else carries over from one test to
     * the next.
     */
    private static final Class<?>[] STATEFUL = {UmixData.class, DatabaseHelper.class, MainActivity.class, TestMediaPlayers.class};
    /**
     * Filled once, at the first test, so it holds the values as loaded before any test changed
     * them.
     */
    private static Map<Field, Object> initial;
    public Host host;
    protected BackendStub stub;

    @Before
    public void newProcess() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> c : STATEFUL)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        // Only references are kept: a mutable object other than an ArrayList stays
                        // shared and keeps whatever changes tests make to it.
                        initial.put(f, f.get(null));
                    }
        }
        for (Map.Entry<Field, Object> e : initial.entrySet())
            e.getKey().set(null, e.getValue() instanceof ArrayList ? new ArrayList<>() : e.getValue());
        host = new Host();
        // The result is discarded; the call matters only for the state it leaves in UmixData
        // before test code runs.
        UmixData.GetSerialNumber(host.app);
    }

    @After
    public void stopApp() {
        // stub is null in tests that never called StartBackend.
        if (stub != null)
            stub.Stop();
        // Closing stops and destroys the service, so its threads do not run on into the next test.
        host.close();
    }

    /** Starts the backend stand-in and points the device at it. */
    protected void StartBackend() throws Exception {
        stub = new BackendStub(new File("stubs/content"), 0);
        host.PointAt(stub.Url());
    }

    protected static boolean Shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String Text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets the song play to its end, as MediaPlayer reports it through its completion. */
    protected static void EndSong() {
        // Idling by the reported length plus 500 ms, 30500 ms here, lets the shadow player pass
        // its end and fire completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MILLIS + 500));
    }

    /** Runs the app until the condition holds, for a minute at most. */
    protected void RunUntil(BooleanSupplier done) {
        // 600 steps of at least 100 ms give about a minute; the assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            host.run(Duration.ofMillis(100));
        assertTrue(done.getAsBoolean());
    }

    /** The plain entries of logs/log.txt, decrypted as the backend reads them. */
    protected List<String> LogEntries() throws Exception {
        List<String> entries = new ArrayList<>();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes are used as the AES key as they are, and the salt's bytes serve as
        // the IV.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UmixData.UniqueKeyForLogFiles.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8)));
        // Each log line is one Base64 entry; doFinal resets the cipher, so the same instance
        // decrypts every line in turn.
        for (String line : Lines(WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, host.app, "", "", "")))
            entries.add(new String(cipher.doFinal(Base64.getDecoder().decode(line)), StandardCharsets.UTF_8));
        return entries;
    }

    protected String Folder(String name) {
        return UmixData.GetInternalFilesPath(host.app, name);
    }

    protected static List<String> Lines(String text) {
        List<String> lines = new ArrayList<>();
        // Empty lines, such as the one left by an entry's leading newline, are dropped.
        for (String l : text.split("\n"))
            if (!l.isEmpty())
                lines.add(l);
        return lines;
    }
}
