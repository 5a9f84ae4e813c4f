/*
 * Builds one Earthquake per Earthquake element, all from attributes, and adds it to an
 * EarthquakeCollection whose decluttering flag is fixed at construction.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.EarthquakeCollection;

import org.xml.sax.Attributes;

/**
 * Reads the earthquakes feed:
 * <pre>
 * &lt;Earthquakes&gt;
 *   &lt;Earthquake lat lon magnitude depth="km" time/&gt;
 * &lt;/Earthquakes&gt;
 * </pre>
 */
public class EarthquakeDataParser extends GeoObjectDataParser<Earthquake> {

    private static final String E_EARTHQUAKE = "Earthquake";

    private final EarthquakeCollection collection;

    public EarthquakeDataParser(boolean isDeclutteringEnabled) {
        collection = new EarthquakeCollection(isDeclutteringEnabled);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (E_EARTHQUAKE.equals(getName(localName, qName))) {
            // Magnitude and depth fall back to the 0 passed by floatValue, and time is ms in GMT
            // or 0, so an earthquake with missing values is still added.
            collection.add(new Earthquake(getLongitude(attributes), getLatitude(attributes),
                    floatValue(attributes, "magnitude"), floatValue(attributes, "depth"), timeValue(attributes, "time")));
        }
    }

    @Override
    public GeoDataCollection<Earthquake> getGeoDataCollection() {
        return collection;
    }
}
