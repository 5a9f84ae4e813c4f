/*
 * Builds traffic incidents whose description is element text, so one incident spans three
 * callbacks. startElement stores the attributes in fields and opens a StringBuilder. characters
 * appends text while the builder is open. endElement creates the TrafficIncident and closes the
 * builder.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncidentCollection;

import org.xml.sax.Attributes;

/**
 * Reads the traffic incidents feed:
 * <pre>
 * &lt;TrafficIncidents&gt;
 *   &lt;Incident lat lon type="CONSTRUCTION|EVENT|FLOW|INCIDENT" direction reported="time"&gt;description&lt;/Incident&gt;
 * &lt;/TrafficIncidents&gt;
 * </pre>
 */
public class TrafficIncidentDataParser extends GeoObjectDataParser<TrafficIncident> {

    private static final String E_INCIDENT = "Incident";

    private final TrafficIncidentCollection collection;
    private StringBuilder description;
    /**
     * geoX holds the longitude and geoY the latitude of the incident being read.
     */
    private float geoX, geoY;
    private TrafficIncident.IncidentType type;
    private String direction;
    private long reportedTime;

    public TrafficIncidentDataParser(boolean isDeclutteringEnabled) {
        collection = new TrafficIncidentCollection(isDeclutteringEnabled);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (E_INCIDENT.equals(getName(localName, qName))) {
            geoX = getLongitude(attributes);
            geoY = getLatitude(attributes);
            type = TrafficIncident.IncidentType.getIncidentType(stringValue(attributes, "type"));
            direction = stringValue(attributes, "direction");
            reportedTime = timeValue(attributes, "reported");
            // A non-null description marks an open Incident; characters and endElement both key on
            // it.
            description = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (description != null) {
            description.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (E_INCIDENT.equals(getName(localName, qName)) && description != null) {
            // Trimming drops the whitespace and line breaks around the text, e.g. "\n  Lane closed
            // \n" gives "Lane closed".
            collection.add(new TrafficIncident(geoX, geoY, description.toString().trim(), type, direction, reportedTime));
            description = null;
        }
    }

    @Override
    public GeoDataCollection<TrafficIncident> getGeoDataCollection() {
        return collection;
    }
}
