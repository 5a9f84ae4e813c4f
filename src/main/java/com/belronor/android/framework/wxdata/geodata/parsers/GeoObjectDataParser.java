/*
 * Holds the helpers shared by the feed parsers. Subclasses override the SAX callbacks, pull
 * positions and values out of attributes with these helpers, and expose what they built through
 * getGeoDataCollection. The time format belongs to each instance and gets its GMT zone in the
 * constructor, so every timeValue call reads times as GMT.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.utils.DataStatics;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the parsers of the geo data feeds: a SAX handler that fills the collection of its type.
 * Elements are matched by local name; positions are the attributes lat and lon (degrees) and
 * times are "yyyy-MM-dd'T'HH:mm:ss'Z'" (GMT).
 */
public abstract class GeoObjectDataParser<T extends GeoObject> extends DefaultHandler {

    protected static final String A_LATITUDE = "lat";
    protected static final String A_LONGITUDE = "lon";

    /**
     * SimpleDateFormat is not thread-safe, and this one is per instance, so one parser instance
     * should not be used by several threads at once.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", DataStatics.SERVICE_LOCALE);

    protected GeoObjectDataParser() {
        timeFormat.setTimeZone(DataStatics.GMT);
    }

    /**
     * The parsed data; complete once the document has been parsed.
     */
    public abstract GeoDataCollection<T> getGeoDataCollection();

    /**
     * The element's name without a prefix.
     */
    protected static String getName(String localName, String qName) {
        // Falls back to the qualified name when the parser is not namespace-aware and localName is
        // empty; e.g. localName "" with qName "Buoy" gives "Buoy".
        return localName != null && localName.length() > 0 ? localName : qName;
    }

    protected static String stringValue(Attributes attributes, String name) {
        return WxAppParserUtils.stringValue(attributes, name);
    }

    protected static float floatValue(Attributes attributes, String name) {
        // 0 is the fallback passed along, so a missing lat or lon puts the object at 0 degrees.
        return WxAppParserUtils.floatValue(attributes, name, 0f);
    }

    protected static float getLatitude(Attributes attributes) {
        return floatValue(attributes, A_LATITUDE);
    }

    protected static float getLongitude(Attributes attributes) {
        return floatValue(attributes, A_LONGITUDE);
    }

    /**
     * @return the time in ms; 0 when missing or malformed
     */
    protected long timeValue(Attributes attributes, String name) {
        Date date = WxAppParserUtils.dateValue(attributes, name, timeFormat);
        // A null date maps to 0, the epoch.
        return date == null ? 0 : date.getTime();
    }
}
