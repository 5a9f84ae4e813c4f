/*
 * Helpers that drive the app in a Robolectric test the way a person and the system would, all on
 * the main looper. The expected order is registerServices, launch, waitFor the dialog, signIn,
 * waitFor the splash to finish, then follow to the next activity. Each step that starts an
 * activity runs the looper for 200 ms afterwards so its first posted work has run. waitFor is the
 * only helper where real time passes, which is what lets background threads finish.
 */
package com.belronor.android.weather.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.WatchWarningBoxUtilService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Walks the app's start as a person would, for the start launcher and the tests: the launcher
 * activity the manifest declares, the sign-in dialog, the activity it opens.
 */
public final class AppStart {

    /**
     * Wall-clock limit for each waitFor, separate from the looper's clock.
     */
    private static final long TIMEOUT_MS = 20000;

    private AppStart() {
    }

    /**
     * The watch/warning service runs in a process of its own, which Robolectric does not start:
     * its binder is handed to bindService here.
     */
    public static void registerServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Pairs the service's component name with the binder its own onBind returned, so a
        // bindService for that component is handed this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WatchWarningBoxUtilService.class),
                Robolectric.setupService(WatchWarningBoxUtilService.class).onBind(null));
    }

    /**
     * Starts the activity the manifest declares as the launcher, with the launcher intent.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest, so a change of launcher activity needs no change
        // here. For a package with no launcher activity getLaunchIntentForPackage returns null and
        // the next line fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible before the looper
        // runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        idle(200);
        return controller.get();
    }

    /**
     * Starts the activity that 'from' asked for last, as the system would, and shows it.
     */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so a second follow from the same
        // activity sees the one after it, or null. Only class names are compared, and the error
        // names what was actually started.
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " started " + next + ", not " + cls.getSimpleName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        idle(200);
        return controller;
    }

    /**
     * The dialog shown last, when it is still showing.
     */
    public static AlertDialog shownDialog() {
        // getLatestDialog still returns the last dialog after it is dismissed, hence the isShowing
        // check. The cast fails if that dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Types the pair into the sign-in dialog and clicks its login button.
     */
    public static void signIn(AlertDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.auth_login)).setText(user);
        ((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
        // Waits for nothing after the click, so whatever the button's listener starts must be
        // waited for by the caller.
        dialog.findViewById(R.id.auth_login_button).performClick();
    }

    /**
     * Runs the main looper, with its clock, for the given time.
     */
    public static void idle(long ms) {
        // idleFor moves the looper's clock forward by ms and runs every task falling due within
        // it, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper, with its clock following real time, until the condition holds; work
     * in background threads (the app's AsyncTasks and HTTP requests) goes on meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, null, condition);
    }

    /**
     * As {@link #waitFor(String, BooleanSupplier)}, drawing the view shown at every step as a
     * display would (Robolectric draws nothing by itself): view animations run as it is drawn, and
     * the map asks for the tiles of what it draws.
     */
    public static void waitFor(String what, View shown, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses nanoTime, which changes to the system clock do not move.
        long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep gives background threads real time, and the idle then runs the results
            // they posted. Each pass moves looper time by 20 ms, roughly in step with real time.
            Thread.sleep(20);
            idle(20);
            if (shown != null) {
                draw(shown);
            }
        }
    }

    /**
     * Draws the view as a display would, on a bitmap of its size.
     */
    public static Bitmap draw(View view) {
        // A view not yet laid out has width or height 0, which createBitmap does not accept, so
        // the bitmap is at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
