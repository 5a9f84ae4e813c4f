/*
 * Starts the whole app against a local StandInServer and leaves a view dump and a screenshot of
 * the screen reached after sign-in. The single method runs in a fixed order: it brings the server
 * up and sets up the graphics alone, registers the service binder and starts the launcher
 * activity. It then fills the sign-in dialog from the data file and waits in turn for the map, the
 * current weather and the radar tiles. The server is stopped in a finally block whatever happens.
 */
package com.belronor.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.ui.MasterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/**
 * The start of the app (not a test: surefire's *Test pattern leaves it out). Run with
 * {@code mvn -q test -Dtest=Launcher}. It serves stubs/data with the stand-in server on the port
 * the shipped config names, starts the launcher activity of the manifest, signs in with the pair
 * of stubs/data/auth/credentials.txt, waits out the splash and the weather of the current
 * location, then prints the view tree of the map screen and writes target/start-screen.png.
 * The application is created lazily, after the server is up: it looks up its default locations
 * when it is created.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launcher {

    /**
     * Same port as StandInRule.PORT, but here stubs/data is served in place, not as a fresh copy.
     */
    private static final int PORT = 8765;
    private static final File DATA = new File("stubs/data");
    private static final File SCREENSHOT = new File("target/start-screen.png");

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(PORT, DATA);
        server.start();
        // Set before registerServices, whose RuntimeEnvironment.getApplication call is the first
        // to create the lazily loaded application.
        System.setProperty("brightcove.readapi.url", "http://localhost:" + PORT + "/brightcove/");
        try {
            // Must run before anything starts the app's threads, for the reason given on
            // warmUpGraphics.
            warmUpGraphics();
            AppStart.registerServices();
            Activity splash = AppStart.launch();

            AppStart.waitFor("the sign-in dialog", () -> AppStart.shownDialog() != null);
            // credentials.txt holds user and password separated by a colon. trim drops a trailing
            // newline, and the split limit of 2 keeps any further colon inside the password.
            String[] pair = new String(Files.readAllBytes(new File(DATA, "auth/credentials.txt").toPath()),
                    StandardCharsets.UTF_8).trim().split(":", 2);
            AlertDialog signIn = AppStart.shownDialog();
            AppStart.signIn(signIn, pair[0], pair[1]);
            // The splash finishes only once the sign-in has gone through. Otherwise this wait ends
            // with a timeout after 20 seconds.
            AppStart.waitFor("the sign-in", () -> splash.isFinishing());

            // Robolectric does not start the activity the splash asked for, so follow builds and
            // shows it.
            ActivityController<MasterActivity> controller = AppStart.follow(splash, MasterActivity.class);
            MasterActivity master = controller.get();
            AppStart.waitFor("the map screen after the splash",
                    () -> master.findViewById(R.id.weather_bar) != null
                            && master.findViewById(R.id.weather_bar).isShown());
            AppStart.waitFor("the weather of the current location",
                    () -> ((TextView) master.findViewById(R.id.cur_cond_temp)).getText().length() > 0);
            // The map asks for the radar tiles of what it draws.
            View root = master.getWindow().getDecorView();
            // Passing root makes waitFor draw the screen at every step, and that drawing is what
            // makes the map ask for its tiles. A filled current-time label is taken as the sign
            // that they have arrived.
            AppStart.waitFor("the radar tiles", root,
                    () -> ((TextView) master.findViewById(R.id.current_time_lable)).getText().length() > 0);
            // A last 100 ms of looper time lets posted updates run before the dump and the
            // drawing.
            AppStart.idle(100);

            System.out.println("Screen shown: " + master.getClass().getName());
            printTree(root, "");
            Bitmap screen = AppStart.draw(root);
            // A screenshot of one colour means nothing was drawn, so the run fails before any file
            // is written.
            if (isBlank(screen)) {
                throw new AssertionError("the screenshot is blank");
            }
            SCREENSHOT.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());

            // The person leaves the app.
            controller.pause().stop().destroy();
        } finally {
            // Runs after a timeout or a failed assertion too, so the port is free for the next
            // run.
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth-first, with each child indented two spaces more than its
     * parent. A line gives the class name, then the id entry name, then any non-empty text in
     * quotes, then a mark for views that are not visible.
     */
    private static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            // Only views that are not VISIBLE get a mark, and GONE is told apart from INVISIBLE.
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Robolectric's native graphics sets itself up on first use (its JNI class references among
     * it). Set up side by side by the app's threads that decode images, it has hung or aborted the
     * JVM, so it is used here first, alone: decode, draw, and pixels to a buffer.
     */
    private static void warmUpGraphics() throws Exception {
        // This decode, the drawing into a Canvas and the pixel copy are the three uses that get
        // set up here before the app's threads start.
        byte[] png = Files.readAllBytes(new File(DATA, "sponsor/sponsor.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(image, 0, 0, null);
        canvas.drawText("Weather", 0, 32, new Paint());
        // The buffer is sized to exactly getByteCount, so the copy of a 64x64 ARGB_8888 bitmap
        // (16384 bytes) fits.
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount()));
    }

    /**
     * Samples every fourth pixel in both directions and compares each with the top-left one. A
     * 1080-wide screen is checked at x = 0, 4, …, 1076. A bitmap of a single colour counts as
     * blank, including the 1x1 that draw makes for a view with no size.
     */
    private static boolean isBlank(Bitmap bitmap) {
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (bitmap.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
