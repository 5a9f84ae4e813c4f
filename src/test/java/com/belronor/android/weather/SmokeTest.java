package com.belronor.android.weather;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void splashStarts() {
        SplashScreen a = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(a);
    }
}
