/*
 * main passes the run length to the test through the launcher.seconds system property, since
 * JUnitCore gives a test class no arguments, and turns the JUnit result into the process exit
 * code. Run does the work inside RobolectricTestRunner: a Host and a BackendStub over
 * stubs/content are set up first, then MainActivity opens, time advances, and the screen is
 * printed and drawn. HomeScreen builds its text through Text and UpNext, which return empty text
 * for hidden views, so the printout shows only what is actually on screen.
 */
package com.zenvilia.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvilia.music.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric hosts the app. It starts the backend stand-in, points the device at it,
 * opens MainActivity with the service bound, runs the
 * app for the seconds given, prints what the home screen shows and saves it as target/home.png.
 * Run: mvn -q test-compile exec:exec -Dseconds=N
 */
public class Launcher {
    public static void main(String[] args) {
        // With no argument the run lasts 20 seconds; Run parses the value as a long, so a
        // non-numeric argument fails the test with NumberFormatException.
        System.setProperty("launcher.seconds", args.length > 0 ? args[0] : "20");
        // Running Run through JUnitCore lets RobolectricTestRunner build the Android environment
        // that Host and MainActivity need, which a direct call from main would lack.
        Result result = JUnitCore.runClasses(Run.class);
        // Failures are only printed here; callers learn the outcome from the exit code, 0 on
        // success and 1 otherwise.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The qualifiers give an 800 by 1280 dp portrait screen, and NATIVE graphics makes root.draw
     * paint real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w800dp-h1280dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            BackendStub stub = new BackendStub(new File("stubs/content"), 0);
            host.PointAt(stub.Url());
            // open binds and starts BackgroundService before it returns, so the activity already
            // reaches the service.
            MainActivity activity = host.open(MainActivity.class).get();
            // Host.run idles the main looper in 50 ms steps against the wall clock, so the
            // service's threads also get these seconds in real time.
            host.run(Duration.ofSeconds(Long.parseLong(System.getProperty("launcher.seconds"))));
            System.out.println(HomeScreen(activity));
            System.out.println("Log uploads that reached the backend stand-in: " + stub.Posts.size());
            View root = activity.getWindow().getDecorView();
            // The decor view has its laid-out size after setup; a width or height of 0 would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Gives "" for a view that is not VISIBLE or not a TextView, so hidden fields print empty; an
     * id absent from the layout throws NullPointerException.
     */
    private static String Text(MainActivity a, int id) {
        View v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE && v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static String UpNext(MainActivity a, int id) {
        StringBuilder rows = new StringBuilder();
        LinearLayout list = a.findViewById(id);
        // isShown also checks every ancestor, so a list inside a hidden zone adds no rows; each
        // row prints its SongNameTV and SongArtistTV.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
            rows.append("\n    ").append(((TextView) list.getChildAt(i).findViewById(R.id.SongNameTV)).getText())
                    .append(" - ").append(((TextView) list.getChildAt(i).findViewById(R.id.SongArtistTV)).getText());
        return rows.toString();
    }

    /** The home screen as text: subscriber, zones, up-next rows, popup and UpdateMessage. */
    static String HomeScreen(MainActivity a) {
        StringBuilder s = new StringBuilder("=== Home screen ===\n");
        s.append("Subscriber: ").append(Text(a, R.id.SubscriberNameTV)).append("\nLocation: ").append(Text(a, R.id.LocationNameTV));
        s.append("\nZone A: ").append(Text(a, R.id.TVPlayListName)).append(" | ").append(Text(a, R.id.NowPlayingSongNameTV))
                .append(" | ").append(Text(a, R.id.NowPlayingSongArtistTV)).append(" | ")
                .append(Text(a, R.id.SeekStartTimeTV)).append(" / ").append(Text(a, R.id.SeekEndTimeTV));
        // Both the bottom and the left lists are appended; the one not shown adds nothing, so only
        // the layout in use appears.
        s.append("\n  Up next:").append(UpNext(a, R.id.UpNextSongsll_bottom)).append(UpNext(a, R.id.UpNextSongsll_left));
        // Zone B is printed only while its layout and all its ancestors are visible.
        if (a.findViewById(R.id.ZoneBLL).isShown()) {
            s.append("\nZone B: ").append(Text(a, R.id.TVPlayListName2)).append(" | ").append(Text(a, R.id.NowPlayingSongNameTV2))
                    .append(" | ").append(Text(a, R.id.NowPlayingSongArtistTV2)).append(" | ")
                    .append(Text(a, R.id.SeekStartTimeTV2)).append(" / ").append(Text(a, R.id.SeekEndTimeTV2));
            s.append("\n  Up next:").append(UpNext(a, R.id.UpNextSongsll_bottomB)).append(UpNext(a, R.id.UpNextSongsllB));
        }
        // The popup line is added only while PopupLL is on screen.
        if (a.findViewById(R.id.PopupLL).isShown())
            s.append("\nPopup: ").append(Text(a, R.id.PopupLL_TV)).append(" ").append(Text(a, R.id.SNNotMatched_TV));
        s.append("\nUpdateMessage:\n").append(com.zenvilia.music.data.UmixData.UpdateMessage);
        return s.toString();
    }
}
