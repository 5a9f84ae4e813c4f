/*
 * Checks the settings the app loads at start, read through WeatherApp's accessor, against known
 * values of the shipped configuration. It then parses a small inline configuration with
 * WxAppConfigParser and swaps it into the same accessor, to see what each malformed or missing
 * element falls back to. setAppSettings replaces the application-wide settings, so everything read
 * from the accessor afterwards in that test comes from the parsed object, not the shipped one.
 */
package com.belronor.android.weather.utils.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.Tab;
import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.AdvertisingType;
import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.weather.ui.WeatherApp;

/**
 * The shipped config and skin as the app reads them, and the parser's fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WxAppSettingsAccessorTest {

    /**
     * Both tests use the application's single accessor rather than building their own, so they
     * read exactly what the app reads.
     */
    private static WxAppSettingsAccessor accessor() {
        return ((WeatherApp) RuntimeEnvironment.getApplication()).getSettingsAccessor();
    }

    @Test
    public void readsTheShippedConfigAndSkin() {
        WxAppSettingsAccessor s = accessor();

        // tabs by screen id, with their parameters and ads
        assertEquals("[1, 2, 3, 4, 5, 6, 9, 10, 11, 16]", s.getTabs().keySet().toString());
        // Tabs are keyed by their integer screen id, so get(10) is the tab with id 10. Parameters
        // come back as strings, hence "3" rather than 3.
        Tab news = s.getTabs().get(10);
        assertEquals("News", news.getTitle());
        assertEquals("3", news.getParameter("NumberOfLines"));
        assertEquals(AdvertisingType.MADS, s.getTabs().get(1).getAd().getType());
        assertTrue(s.isDisplayAlertData());

        // layers by Tessera id, a multi-layer by its sublayers; radar is on by default
        assertEquals("[radar, satellite, temperature, localradar, satellite+radar]",
                s.getMapLayers().keySet().toString());
        // The current layer is the one that is on before any user choice; its polling of five
        // minutes reads back as 5 * 60 * 1000 = 300000 ms.
        Layer radar = s.getCurrentMapLayer();
        assertEquals("radar", radar.getTesseraID());
        assertEquals(5 * 60 * 1000L, radar.getPolling().getPollingIntervalInMilliseconds());
        // Alpha is the opaque share of 255: 20 percent transparency leaves 80 percent, and 255 *
        // 0.8 = 204.
        assertEquals(204, radar.getTransparency().getAlpha()); // 20 percent
        // Transparency is kept per layer, so satellite gets its own alpha, independent of radar's.
        assertEquals(200, s.getMapLayers().get("satellite").getTransparency().getAlpha());
        assertTrue(s.checkCurrentLayerSupportsFutureMode());
        Layer local = s.getMapLayers().get("localradar");
        // The sweep-arm position is held as integer microdegrees. Dividing by 1E6 gives degrees,
        // compared within 1E-5 to allow for rounding.
        assertEquals(34.05, local.getSweepArmPosition().getLatitudeE6() / 1E6, 1E-5);
        assertEquals("Storm Cells", local.getAdditionalOverlays().get(0).getName());

        // overlays by type; the category overlay starts on its default category
        assertEquals(7, s.getOverlays().size());
        // Overlays are keyed by GeoDataType. getOverlayActiveCategory returns the category
        // currently chosen for a category overlay, which is its default until the user picks
        // another.
        GeoOverlay alerts = s.getOverlays().get(GeoDataType.WEATHER_ALERT);
        assertEquals("ww_all", s.getOverlayActiveCategory(alerts).tesseraFeatureId);
        // Enabled state is per overlay type: the shipped config turns hurricanes on and
        // earthquakes off.
        assertTrue(s.isOverlayEnabled(GeoDataType.HURRICANE));
        assertFalse(s.isOverlayEnabled(GeoDataType.EARTHQUAKE));
        // Tide data polls hourly, 60 * 60 * 1000 = 3600000 ms.
        assertEquals(60 * 60 * 1000L, s.getOverlays().get(GeoDataType.TIDE).getPolling()
                .getPollingIntervalInMilliseconds());

        // units: the config's defaults until the user chooses
        assertEquals(TemperatureUnit.F, s.getCurrentTemperatureUnits());
        assertEquals(SpeedUnit.MPH, s.getCurrentSpeedUnits());
        assertEquals(DistanceUnit.MILES, s.getCurrentDistanceUnits());

        // servers
        assertTrue(s.getServicesUrl().endsWith("/weather/200904-01/"));
        assertEquals("wx", s.getServiceId());

        // sign-in: a POST form whose HTTP 200 is success
        AuthenticationSettings auth = s.getAuthSettings();
        assertTrue(auth.getAuthUrl().endsWith("/auth/signin"));
        assertEquals(2, auth.getMethod());
        assertNull(auth.getValidResponce());
        assertEquals("username", auth.getUserNameField());
        assertEquals("password", auth.getPasswordField());

        // photo upload form
        UGCSettings ugc = s.getUGCSettings();
        assertTrue(ugc.getUploadUrl().endsWith("/ugc/upload"));
        assertEquals(10485760, ugc.getFileSizeLimit());
        // Each post key maps a form name to the request field name and its type: the file part
        // goes out as "media" typed FILE, while email is a plain TEXT field.
        assertEquals("media", ugc.getPostKeyMapping().get("file").getKey());
        assertEquals(UGCSettings.PostFormField.Type.FILE, ugc.getPostKeyMapping().get("file").getType());
        assertEquals(UGCSettings.PostFormField.Type.TEXT, ugc.getPostKeyMapping().get("email").getType());
        // Preset values are keyed by form field name; station is preset to "local".
        assertEquals("local", ugc.getPostDefaultValues().get("station"));

        // skin: the default location first, then the additional ones
        assertArrayEquals(new String[] { "91523", "90012", "90401" }, s.getDefaultLocationsZipCodes());
    }

    @Test
    public void malformedOrMissingValuesFallBack() throws Exception {
        // Each element is wrong or incomplete in one way: an unknown version, a measurement system
        // other than ENGLISH, polling without units, a non-numeric transparency, tab id, display
        // time and size limit, an unknown field type, and authentication with only a URL.
        String config = "<Configuration>"
                + "<Tessera><Version>9.9</Version></Tessera>"
                + "<MeasurementUnits>imperial</MeasurementUnits>"
                + "<RasterLayers><Layer ID=\"radar\"><Url>radar-url</Url><Polling>7</Polling>"
                + "<Transparency units=\"percent\">lots</Transparency></Layer></RasterLayers>"
                + "<Tabs><Tab><TabID>first</TabID><Name>map</Name></Tab></Tabs>"
                + "<sponsorImage displayTime=\"soon\">sponsor.png</sponsorImage>"
                + "<UGCSettings><FileSizeLimit>big</FileSizeLimit><POSTKeyMapping>"
                + "<Parameter name=\"file\" type=\"BLOB\">media</Parameter></POSTKeyMapping></UGCSettings>"
                + "<Authentification><AuthenticatePasswordURL>signin</AuthenticatePasswordURL></Authentification>"
                + "</Configuration>";
        // The parser fills the given WxAppSettings in place from the stream, which carries the
        // string above encoded as UTF-8.
        WxAppSettings parsed = new WxAppSettings();
        new WxAppConfigParser(parsed).parseConfigFile(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        WxAppSettingsAccessor s = accessor();
        // From here on, the accessor answers from the parsed settings instead of the shipped ones.
        s.setAppSettings(parsed);

        // an unknown Tessera version is 2.0, which names layers by their Url
        assertEquals(Tessera.Version.TESSERA_2_0, s.getTesseraConfiguration().getVersion());
        Layer radar = s.getMapLayers().get("radar-url");
        // Polling without units counts minutes; a transparency that is no number is opaque
        assertEquals(7 * 60 * 1000L, radar.getPolling().getPollingIntervalInMilliseconds());
        assertEquals(255, radar.getTransparency().getAlpha());
        // any measurement system but ENGLISH is metric
        assertEquals(TemperatureUnit.C, s.getCurrentTemperatureUnits());
        assertEquals(SpeedUnit.KPH, s.getCurrentSpeedUnits());
        // no LoopingRestrictions: 10 frames
        assertEquals(10, s.getFrameLimitForLooping());
        // TabID "first" is no number, so the tab gets id 0 and is stored under key 0.
        assertEquals(0, s.getTabs().get(0).getId());
        // A displayTime of "soon" is no number and falls back to 2. With no polling given, the
        // sponsor image polls every 720 minutes, 720 * 60 * 1000 = 43200000 ms.
        assertEquals(2, s.getSponsorImageConfig().getDisplayTime());
        assertEquals(720 * 60 * 1000L, s.getSponsorImageConfig().getPollingInterval());
        // A FileSizeLimit of "big" is no number and reads as 0.
        assertEquals(0, s.getUGCSettings().getFileSizeLimit());
        // An unrecognised field type such as BLOB is read as TEXT.
        assertEquals(UGCSettings.PostFormField.Type.TEXT,
                s.getUGCSettings().getPostKeyMapping().get("file").getType());
        // no method: a POST form; no KeyMapping: the default field names
        assertEquals(2, s.getAuthSettings().getMethod());
        assertEquals("username", s.getAuthSettings().getUserNameField());
    }
}
