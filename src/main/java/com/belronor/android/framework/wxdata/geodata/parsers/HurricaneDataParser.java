/*
 * Builds hurricanes from a nested feed using two pieces of state. hurricane is the storm being
 * read: it is set at its start tag and added to the collection at its end tag. cone is the
 * forecast cone being read and is attached to the current hurricane when the Cone element ends.
 * Each Position becomes a HurricanePosition stamped with the storm's id and name, and its point is
 * also appended to the storm's track, so the track follows the order of the positions in the feed.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneCollection;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneForecastCone;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneTrack;
import com.google.android.maps.GeoPoint;

import org.xml.sax.Attributes;

/**
 * Reads the hurricanes feed:
 * <pre>
 * &lt;Hurricanes&gt;
 *   &lt;Hurricane id name&gt;
 *     &lt;Position lat lon time wind="mph" forecast="true|false"/&gt;...  (in time order)
 *     &lt;Cone&gt;&lt;Point lat lon/&gt;...&lt;/Cone&gt;
 *   &lt;/Hurricane&gt;
 * &lt;/Hurricanes&gt;
 * </pre>
 * The track runs through the positions.
 */
public class HurricaneDataParser extends GeoObjectDataParser<Hurricane> {

    private static final String E_HURRICANE = "Hurricane";
    private static final String E_POSITION = "Position";
    private static final String E_CONE = "Cone";
    private static final String E_POINT = "Point";

    /**
     * Unlike the other parsers, this collection takes no decluttering flag.
     */
    private final HurricaneCollection collection = new HurricaneCollection();
    private Hurricane hurricane;
    private HurricaneForecastCone cone;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = getName(localName, qName);
        if (E_HURRICANE.equals(name)) {
            hurricane = new Hurricane();
            hurricane.setId(stringValue(attributes, "id"));
            hurricane.setName(stringValue(attributes, "name"));
            // A fresh track for each storm, so the positions of one storm never join another's
            // track.
            hurricane.setTrack(new HurricaneTrack());
        } else if (hurricane == null) {
            return;
        } else if (E_POSITION.equals(name)) {
            HurricanePosition position = new HurricanePosition(getLongitude(attributes), getLatitude(attributes),
                    timeValue(attributes, "time"), floatValue(attributes, "wind"),
                    Boolean.parseBoolean(stringValue(attributes, "forecast")));
            position.setId(hurricane.getId());
            position.setName(hurricane.getName());
            hurricane.addPosition(position);
            hurricane.getTrack().addGeoPoint(position.getGeoPoint());
        } else if (E_CONE.equals(name)) {
            cone = new HurricaneForecastCone();
        } else if (E_POINT.equals(name) && cone != null) {
            // Degrees to microdegrees for GeoPoint, latitude first; the int cast drops the
            // fraction, e.g. 25.5 becomes 25500000. A Point outside a Cone finds cone null and is
            // skipped.
            cone.addGeoPoint(new GeoPoint((int) (getLatitude(attributes) * 1E6), (int) (getLongitude(attributes) * 1E6)));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = getName(localName, qName);
        // The hurricane check keeps a stray Cone end tag from touching a null hurricane; cone goes
        // back to null so later Points are not added to it.
        if (E_CONE.equals(name) && hurricane != null) {
            hurricane.setForecastCone(cone);
            cone = null;
        } else if (E_HURRICANE.equals(name) && hurricane != null) {
            // A storm is added only when its end tag arrives, so a document cut off in the middle
            // of a storm leaves that storm out.
            collection.add(hurricane);
            hurricane = null;
        }
    }

    @Override
    public GeoDataCollection<Hurricane> getGeoDataCollection() {
        return collection;
    }
}
