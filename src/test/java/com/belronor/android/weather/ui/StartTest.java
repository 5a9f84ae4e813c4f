package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.fragment.AuthenticationFragment;
import com.belronor.android.weather.ui.fragment.AuthenticationFragmentWithResult;
import com.belronor.android.weather.ui.fragment.StationSelectionFragment;
import com.belronor.android.weather.ui.fragment.StationSelectionWithResultFragment;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.weatherwidget.WSIWeatherDataService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start from the launcher activity: station selection, sign-in, splash, map. The
 * application is created after the stand-in server is up (lazily), as it looks up its default
 * locations when it is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Runs after the rule's before, so the application, created here on first use, finds the
        // server up.
        AppStart.registerServices();
    }

    @Test
    public void launcherReachesTheMapWithTheWeatherBarFilled() throws Exception {
        Activity splash = AppStart.launch();
        FragmentManager fm = ((FragmentActivity) splash).getSupportFragmentManager();
        // Station selection is attached by launch itself, before any waiting.
        assertTrue(fm.findFragmentByTag("tag_station_selection") instanceof StationSelectionFragment);
        AppStart.waitFor("the sign-in dialog", () -> AppStart.shownDialog() != null);
        assertTrue(fm.findFragmentByTag("tag_authentication") instanceof AuthenticationFragment);

        AppStart.signIn(AppStart.shownDialog(), "viewer", "weather");
        AppStart.waitFor("the sign-in", splash::isFinishing);
        MasterActivity master = AppStart.follow(splash, MasterActivity.class).get();
        // Right after follow the splash fragment is still showing; the map only appears as the
        // looper runs on.
        assertTrue(master.getSupportFragmentManager().findFragmentByTag("splash_fragment").isVisible());

        AppStart.waitFor("the weather bar", () -> master.findViewById(R.id.weather_bar) != null
                && master.findViewById(R.id.weather_bar).isShown()
                && text(master, R.id.cur_cond_temp).length() > 0);
        assertEquals("Burbank", text(master, R.id.location_bar));
        assertEquals("78°F", text(master, R.id.cur_cond_temp));
        // day0 is the bar's first day row, and its maximum is looked up inside that row because
        // every day row uses the same child ids.
        TextView firstMax = (TextView) master.findViewById(R.id.weather_bar_day0).findViewById(R.id.weather_bar_day_temp_max);
        assertEquals("76°", firstMax.getText().toString());

        // The status-bar weather is on by default: the home location, once known, set its schedule.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) master.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is expected, set once the home location is known.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cleared so that the next started service read below is the one the alarm started, not
        // one started during the start.
        shadowOf(master.getApplication()).clearStartedServices();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The started intent is handed to a service built here and handled on this thread.
        Robolectric.buildIntentService(WSIWeatherDataService.class,
                shadowOf(master.getApplication()).getNextStartedService()).create().handleIntent();
        // Lets results posted to the main looper run before the notification is read.
        AppStart.idle(100);
        // The notification's content view is inflated into real views so its texts can be read.
        // getNotification looks it up by the id given.
        View status = shadowOf((NotificationManager) master.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(16764091).contentView.apply(master, null);
        assertEquals("Burbank, CA", ((TextView) status.findViewById(R.id.sb_location)).getText().toString());
        assertEquals("78°F", ((TextView) status.findViewById(R.id.sb_current_temp)).getText().toString());
    }

    @Test
    public void initScreensOpenStationSelectionAndSignIn() throws Exception {
        // RESET_STATION asks for the station again.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class,
                new Intent(WxAppUtilStatics.ACTION_RESET_STATION)).setup().get();
        // The reset intent makes the map start SplashScreen for a result. That intent is built
        // into a SplashScreen here, as the system would.
        ShadowActivity.IntentForResult init = shadowOf(master).getNextStartedActivityForResult();
        ActivityController<SplashScreen> selection = Robolectric.buildActivity(SplashScreen.class, init.intent).setup();
        AppStart.idle(100);
        assertTrue(selection.get().getSupportFragmentManager().findFragmentByTag(
                "tag_station_selection_with_result") instanceof StationSelectionWithResultFragment);
        // One station only: nothing to choose, the choice is done.
        assertTrue(selection.get().isFinishing());
        // The selection screen finished with RESULT_OK, and handing that back leaves the map open.
        assertEquals(Activity.RESULT_OK, shadowOf(selection.get()).getResultCode());
        shadowOf(master).receiveResult(init.intent, Activity.RESULT_OK, null);
        assertFalse(master.isFinishing());

        // SHOW_SPLASH asks for the sign-in again; the app cannot go on without it.
        master.onNewIntent(new Intent(WxAppUtilStatics.ACTION_SHOW_SPLASH));
        // The running map receives SHOW_SPLASH through onNewIntent and again starts SplashScreen
        // for a result.
        init = shadowOf(master).getNextStartedActivityForResult();
        ActivityController<SplashScreen> signIn = Robolectric.buildActivity(SplashScreen.class, init.intent).setup();
        AppStart.idle(100);
        assertTrue(signIn.get().getSupportFragmentManager().findFragmentByTag(
                "tag_authentication_with_result") instanceof AuthenticationFragmentWithResult);
        AlertDialog dialog = AppStart.shownDialog();
        assertNotNull(dialog);
        // Cancelling the dialog is the person giving up the sign-in.
        dialog.cancel();
        AppStart.idle(100);
        assertTrue(signIn.get().isFinishing());
        // The result code the sign-in screen finished with is handed back, and with it the map
        // finishes too.
        shadowOf(master).receiveResult(init.intent, shadowOf(signIn.get()).getResultCode(), null);
        assertTrue(master.isFinishing());
    }

    @Test
    public void wrongPairShowsTheFailureAndTheRightPairGoesOn() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the sign-in dialog", () -> AppStart.shownDialog() != null);
        AlertDialog dialog = AppStart.shownDialog();
        EditText login = (EditText) dialog.findViewById(R.id.auth_login);
        ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.auth_view_flipper);

        // With an empty user name the error is set on the field and the flipper stays on child 0,
        // the form.
        AppStart.signIn(dialog, "", "weather");
        assertEquals("This field is required.", String.valueOf(login.getError()));
        assertEquals(0, flipper.getDisplayedChild());

        AppStart.signIn(dialog, "viewer", "wrong");
        // A rejected pair moves the flipper to child 2, the failure message, and later back to 0
        // with the field cleared. played drives the in-animation on every pass because the switch
        // waits for it.
        AppStart.waitFor("the failure", () -> played(flipper) && flipper.getDisplayedChild() == 2);
        assertEquals("Sign-in failed.", text(dialog, R.id.auth_failure_msg));
        AppStart.waitFor("the form again", () -> played(flipper) && flipper.getDisplayedChild() == 0);
        assertEquals("Invalid user name or password.", String.valueOf(login.getError()));
        assertEquals("", login.getText().toString());
        // A rejected pair neither finishes the splash nor starts another activity.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        AppStart.signIn(dialog, "viewer", "weather");
        AppStart.waitFor("the sign-in", splash::isFinishing);
        AppStart.follow(splash, MasterActivity.class);
        // The user name from the accepted pair is kept by the application's security object.
        assertEquals("viewer", ((WeatherApp) splash.getApplication()).getSecurity().getUsername());
    }

    /**
     * Robolectric runs no view animation here: the flipper's in-animation, which the sign-in waits
     * for, is played as a display would. Always true.
     */
    private static boolean played(ViewFlipper flipper) {
        // The flipper must have an in-animation set, as it is used without a check.
        Animation in = flipper.getInAnimation();
        // initialize runs only once, with the flipper's own size given as both the view and the
        // parent size, before any getTransformation.
        if (!in.isInitialized()) {
            in.initialize(flipper.getWidth(), flipper.getHeight(), flipper.getWidth(), flipper.getHeight());
        }
        // Each call moves the animation to the current animation time, so once enough time has
        // passed it reaches its end and ends.
        in.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        return true;
    }

    /**
     * Two overloads because Activity and AlertDialog share no supertype declaring findViewById.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
