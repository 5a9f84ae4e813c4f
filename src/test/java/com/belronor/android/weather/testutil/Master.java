package com.belronor.android.weather.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.weather.ui.MasterActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's main activity as the start leaves it: signed in with the stand-in's accepted pair, the
 * splash shown and gone, the map shown.
 */
public final class Master {

    private Master() {
    }

    public static MasterActivity start() {
        return startController().get();
    }

    public static ActivityController<MasterActivity> startController() {
        // What a successful sign-in stores.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "viewer").putString("pass", "weather").commit();
        // The service binder is registered before setup builds the activity.
        AppStart.registerServices();
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        // The splash shows for two seconds, then the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    /**
     * One idle after navigateTo runs the work it posted at once; work posted with a delay stays
     * queued.
     */
    public static void navigate(MasterActivity activity, int screen) {
        activity.getNavigator().navigateTo(screen);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background work posts its results to it). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Ten seconds of wall-clock time, half of AppStart's limit. fail throws, so the loop ends
        // there.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The first view of the class in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first, parent before children and children by index, so the first match in tree
        // order wins. A subclass of cls matches too.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
