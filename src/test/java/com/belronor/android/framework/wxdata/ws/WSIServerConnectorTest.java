/*
 * Checks that the shared connector reports each kind of failed load with its own exception. The
 * data it loads is written into the rule's server data just before the calls. All checks share one
 * server, and the last check stops it, so that check must stay after the others, which need the
 * server running.
 */
package com.belronor.android.framework.wxdata.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.weather.testutil.StandInRule;

/**
 * The failures the callers of the connector tell apart.
 */
@RunWith(RobolectricTestRunner.class)
public class WSIServerConnectorTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Every URL here is this root plus a data path written with put, on the port the rule's server
     * listens on.
     */
    private static final String BASE = "http://localhost:" + StandInRule.PORT + "/";

    @Test
    public void failuresAreToldApart() throws Exception {
        WSIServerConnector connector = WSIServerConnector.getConnector();
        standIn.put("t/page.html", "<html><body>hotspot login</body></html>");
        // Tag b is never closed, so this body is not well-formed XML, while page.html is an HTML
        // page served where XML is expected.
        standIn.put("t/broken.xml", "<a><b></a>");
        standIn.put("t/text.txt", "caf\u00e9");

        // The é checks that the bytes, written as UTF-8 by put, are decoded with the named charset
        // and not a platform default.
        assertEquals("caf\u00e9", connector.loadResourceAsString(BASE + "t/text.txt", "UTF-8"));
        try {
            // missing.xml is never written, so the server has no file for this path.
            connector.loadBytes(BASE + "t/missing.xml");
            fail();
        } catch (ConnectionException e) {
            // a missing resource is told by its cause (e.g. expired geo feature lists)
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        try {
            connector.loadAndParseXml(BASE + "t/page.html", new DefaultHandler(), false);
            fail();
        } catch (WrongResourceTypeException expected) {
        }
        try {
            connector.loadAndParseXml(BASE + "t/broken.xml", new DefaultHandler(), false);
            fail();
        } catch (XmlParseException expected) {
        }
        // From here on the port refuses connections, so the failure is still a ConnectionException
        // but its cause is not FileNotFoundException, unlike the missing file above.
        standIn.stopServer();
        try {
            connector.executeHTTPGetAndParseXML(BASE + "t/broken.xml", new DefaultHandler());
            fail();
        } catch (ConnectionException e) {
            assertTrue(!(e.getCause() instanceof FileNotFoundException));
        }
    }
}
