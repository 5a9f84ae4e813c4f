/*
 * Checks SecurityGuardian's sign-in against the StandInRule server. Every sign-in goes through
 * signIn, which records the callback's outcome as a string and waits for it while idling the main
 * looper. The first test uses the app's own auth settings: a typed pair, the stored pair reused by
 * a new guardian, a wrong password and a stopped server. The second test parses a small config
 * with a GET check and a valid-response text, then expects success or failure from the text the
 * server answers.
 */
package com.belronor.android.framework.wxdata.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppConfigParser;
import com.belronor.android.weather.utils.settings.WxAppSettings;

/**
 * Sign-in against the check the app's config names (the stand-in accepts viewer / weather).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityGuardianTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Only the last outcome callback is kept; starting does not set a result, so it does not end
     * the wait.
     */
    private static class Outcome implements SecurityGuardian.AuthenticationProcessCallback {
        /**
         * The field is volatile so that a value written on another thread is seen by the polling
         * loop.
         */
        volatile String result;

        @Override
        public void starting() {
        }

        @Override
        public void success() {
            result = "success";
        }

        @Override
        public void failure() {
            result = "failure";
        }

        @Override
        public void networkOffline() {
            result = "networkOffline";
        }

        @Override
        public void buildRequestFailed() {
            result = "buildRequestFailed";
        }

        @Override
        public void canceled() {
            result = "canceled";
        }
    }

    /** Signs in with the pair (null: the stored one) and waits for the callback. */
    private static String signIn(ISecurityGuardian guardian, AuthenticationSettings settings,
            String user, String password) throws InterruptedException {
        Outcome outcome = new Outcome();
        // A null user selects the overload without credentials, which signs in with the stored
        // pair.
        if (user == null) {
            guardian.authenticate(outcome, settings);
        } else {
            guardian.authenticate(outcome, settings, user, password);
        }
        // The wait is capped at 20 s; if no callback arrives, null is returned and the caller's
        // assertEquals fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (outcome.result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            // Idling runs whatever was posted to the main looper, which is where the callback may
            // be delivered.
            ShadowLooper.idleMainLooper();
        }
        return outcome.result;
    }

    @Test
    public void signsInWithTheConfiguredCheck() throws Exception {
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        ISecurityGuardian guardian = app.getSecurity();
        AuthenticationSettings settings = app.getSettingsAccessor().getAuthSettings();
        assertTrue(guardian.requiresAuthentication());

        // the mail suffix of the user name is not sent; the pair is kept as typed
        assertEquals("success", signIn(guardian, settings, "viewer@example.com", "weather"));
        // The name is kept exactly as typed, suffix included.
        assertEquals("viewer@example.com", guardian.getUsername());
        // a new guardian (the next start) signs in with the stored pair
        assertEquals("success", signIn(new SecurityGuardian(app), settings, null, null));

        // A failed sign-in leaves no stored name, so a fresh guardian reports an empty one.
        assertEquals("failure", signIn(guardian, settings, "viewer", "wrong"));
        assertEquals("", new SecurityGuardian(app).getUsername());

        // With the server stopped the request cannot connect, and this is reported as
        // networkOffline rather than failure.
        standIn.stopServer();
        assertEquals("networkOffline", signIn(guardian, settings, "viewer", "weather"));
    }

    @Test
    public void checksTheAnswerTextOfAGetCheck() throws Exception {
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        String authUrl = app.getSettingsAccessor().getAuthSettings().getAuthUrl();
        // The config sets the GET method by attribute, the answer text that counts as valid, and
        // the request parameter names for user and password.
        String config = "<Configuration><Authentification>"
                + "<AuthenticatePasswordURL method=\"GET\">" + authUrl + "</AuthenticatePasswordURL>"
                + "<ValidResponse>AUTHENTICATED</ValidResponse>"
                + "<KeyMapping><Parameter name=\"username\">username</Parameter>"
                + "<Parameter name=\"password\">password</Parameter></KeyMapping>"
                + "</Authentification></Configuration>";
        WxAppSettings parsed = new WxAppSettings();
        new WxAppConfigParser(parsed).parseConfigFile(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        AuthenticationSettings settings = parsed.getAuthSettings();
        // The GET attribute is read as method 1.
        assertEquals(1, settings.getMethod());
        // Adds a REFUSED text to the server; it differs from the valid response AUTHENTICATED, so
        // the wrong pair is expected to fail.
        standIn.put("auth/refused.txt", "REFUSED");

        // The guardian comes from the app, but the parsed settings are passed with each call.
        ISecurityGuardian guardian = new SecurityGuardian(app);
        assertEquals("success", signIn(guardian, settings, "viewer", "weather"));
        assertEquals("failure", signIn(guardian, settings, "viewer", "wrong"));
    }
}
