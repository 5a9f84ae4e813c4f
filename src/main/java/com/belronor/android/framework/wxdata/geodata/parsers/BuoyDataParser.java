/*
 * Turns each Buoy element of the buoys feed into a Buoy and adds it to a BuoyCollection as the SAX
 * parse goes on. No nesting is tracked, since all of a buoy's data sits in the attributes of a
 * single element. The observation fields go through value, which normalizes blank text, while the
 * name is taken as is. The filled collection is read through getGeoDataCollection after parsing.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.framework.wxdata.geodata.items.buoys.BuoyCollection;

import org.xml.sax.Attributes;

/**
 * Reads the buoys feed:
 * <pre>
 * &lt;Buoys&gt;
 *   &lt;Buoy name lat lon date="MM/dd/yyyy" time="HH:mm" temp feelsLike dewpt humidity waterTemp
 *         visibility windSpeed gustSpeed waveHt wavePd pressure/&gt;
 * &lt;/Buoys&gt;
 * </pre>
 * Values are kept as text; a missing one becomes "*" (not available).
 */
public class BuoyDataParser extends GeoObjectDataParser<Buoy> {

    private static final String E_BUOY = "Buoy";
    private static final String NOT_AVAILABLE = "*";

    private final BuoyCollection collection;

    /**
     * The flag goes to the collection, which decides whether buoys get decluttered.
     */
    public BuoyDataParser(boolean isDeclutteringEnabled) {
        collection = new BuoyCollection(isDeclutteringEnabled);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (E_BUOY.equals(getName(localName, qName))) {
            // The constructor takes longitude first, latitude second.
            Buoy buoy = new Buoy(getLongitude(attributes), getLatitude(attributes), stringValue(attributes, "name"));
            buoy.setDate(value(attributes, "date"));
            buoy.setTime(value(attributes, "time"));
            buoy.setTemp(value(attributes, "temp"));
            buoy.setFeelsLike(value(attributes, "feelsLike"));
            buoy.setDewpt(value(attributes, "dewpt"));
            buoy.setHumidity(value(attributes, "humidity"));
            buoy.setWaterTemp(value(attributes, "waterTemp"));
            buoy.setVisibility(value(attributes, "visibility"));
            buoy.setWindSpeed(value(attributes, "windSpeed"));
            buoy.setGustSpeed(value(attributes, "gustSpeed"));
            buoy.setWaveHt(value(attributes, "waveHt"));
            buoy.setWavePd(value(attributes, "wavePd"));
            buoy.setPressure(value(attributes, "pressure"));
            collection.add(buoy);
        }
    }

    /**
     * Trims the attribute; null, empty or whitespace-only text becomes NOT_AVAILABLE, e.g. "  "
     * gives "*" and " 72 " gives "72".
     */
    private static String value(Attributes attributes, String name) {
        String value = stringValue(attributes, name);
        return value == null || value.trim().length() == 0 ? NOT_AVAILABLE : value.trim();
    }

    @Override
    public GeoDataCollection<Buoy> getGeoDataCollection() {
        return collection;
    }
}
