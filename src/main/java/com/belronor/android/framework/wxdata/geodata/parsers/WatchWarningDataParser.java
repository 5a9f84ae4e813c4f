/*
 * Builds watch/warning boxes from a nested feed. A Box start tag opens a GeoPolygonArea and stores
 * the box's attributes in fields, and each Point inside adds a vertex. The Box end tag computes
 * the polygon's bounds and adds a WatchWarningBox. Each Box overwrites the fields, so boxes must
 * not nest. When the document ends the collection is sorted, which gives the drawing order.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;
import com.google.android.maps.GeoPoint;

import org.xml.sax.Attributes;

/**
 * Reads the watches and warnings feed:
 * <pre>
 * &lt;WatchWarnings&gt;
 *   &lt;Box id type="e.g. Tornado Warning" headline start end&gt;
 *     &lt;Point lat lon/&gt;...  (the outline of the area)
 *   &lt;/Box&gt;
 * &lt;/WatchWarnings&gt;
 * </pre>
 * The boxes come out in drawing order.
 */
public class WatchWarningDataParser extends GeoObjectDataParser<WatchWarningBox> {

    private static final String E_BOX = "Box";
    private static final String E_POINT = "Point";

    private final WatchWarningBoxCollection collection = new WatchWarningBoxCollection();
    private GeoPolygonArea polygon;
    private String id, type, headline;
    private long startTime, endTime;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = getName(localName, qName);
        if (E_BOX.equals(name)) {
            polygon = new GeoPolygonArea();
            id = stringValue(attributes, "id");
            type = stringValue(attributes, "type");
            headline = stringValue(attributes, "headline");
            startTime = timeValue(attributes, "start");
            endTime = timeValue(attributes, "end");
        } else if (E_POINT.equals(name) && polygon != null) {
            // Degrees to microdegrees, latitude first; the cast truncates, e.g. -97.25 becomes
            // -97250000.
            polygon.addGeoPoint(new GeoPoint((int) (getLatitude(attributes) * 1E6), (int) (getLongitude(attributes) * 1E6)));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (E_BOX.equals(getName(localName, qName)) && polygon != null) {
            // A box without points is dropped, which also keeps getBounds from ever running on an
            // empty list and returning its starting extremes.
            if (!polygon.getGeoPoints().isEmpty()) {
                polygon.setBounds(getBounds(polygon));
                collection.add(new WatchWarningBox(id, type, headline, startTime, endTime, polygon));
            }
            // Cleared whether or not the box was added, so Points after the box are ignored.
            polygon = null;
        }
    }

    @Override
    public void endDocument() {
        // Runs once after the last element, so sort sees the full set of boxes.
        collection.sort();
    }

    private static MapRect getBounds(GeoPolygonArea polygon) {
        // Each side starts at the opposite extreme so the first point sets all four; top takes the
        // largest latitude and bottom the smallest.
        int left = Integer.MAX_VALUE, top = Integer.MIN_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MAX_VALUE;
        for (GeoPoint point : polygon.getGeoPoints()) {
            left = Math.min(left, point.getLongitudeE6());
            right = Math.max(right, point.getLongitudeE6());
            top = Math.max(top, point.getLatitudeE6());
            bottom = Math.min(bottom, point.getLatitudeE6());
        }
        MapRect bounds = new MapRect();
        // E.g. points (lat 30000000, lon -90000000) and (lat 32000000, lon -88000000) give left
        // -90000000, top 32000000, right -88000000, bottom 30000000.
        bounds.set(left, top, right, bottom);
        return bounds;
    }

    @Override
    public GeoDataCollection<WatchWarningBox> getGeoDataCollection() {
        return collection;
    }
}
