/*
 * Reads tide stations and their events. A Tide start tag opens a station in tide, and each nested
 * Event appends its time, type and height to it. The Tide end tag adds the station to the
 * collection and clears tide.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.geodata.items.tides.TideCollection;

import org.xml.sax.Attributes;

/**
 * Reads the tides feed:
 * <pre>
 * &lt;Tides&gt;
 *   &lt;Tide siteId name lat lon&gt;
 *     &lt;Event time="MM/dd/yyyy HH:mm" type="High|Low" height="feet"/&gt;...
 *   &lt;/Tide&gt;
 * &lt;/Tides&gt;
 * </pre>
 */
public class TideDataParser extends GeoObjectDataParser<Tide> {

    private static final String E_TIDE = "Tide";
    private static final String E_EVENT = "Event";

    private final TideCollection collection;
    private Tide tide;

    public TideDataParser(boolean isDeclutteringEnabled) {
        collection = new TideCollection(isDeclutteringEnabled);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = getName(localName, qName);
        if (E_TIDE.equals(name)) {
            tide = new Tide(getLongitude(attributes), getLatitude(attributes), stringValue(attributes, "siteId"),
                    stringValue(attributes, "name"));
        } else if (E_EVENT.equals(name) && tide != null) {
            // The three lists grow together in the same call, so index i of each refers to the
            // same event; whatever stringValue returns for a missing attribute is still appended,
            // which keeps the lists aligned.
            tide.addTideTime(stringValue(attributes, "time"));
            tide.addTideType(stringValue(attributes, "type"));
            tide.addTideHeight(stringValue(attributes, "height"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (E_TIDE.equals(getName(localName, qName)) && tide != null) {
            collection.add(tide);
            tide = null;
        }
    }

    @Override
    public GeoDataCollection<Tide> getGeoDataCollection() {
        return collection;
    }
}
