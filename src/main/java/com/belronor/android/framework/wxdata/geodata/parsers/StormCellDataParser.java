/*
 * Creates a StormCell from the attributes of each StormCell element and adds it to a
 * StormCellCollection; no state is carried between elements.
 */
package com.belronor.android.framework.wxdata.geodata.parsers;

import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCellCollection;

import org.xml.sax.Attributes;

/**
 * Reads the storm cells feed:
 * <pre>
 * &lt;StormCells&gt;
 *   &lt;StormCell id lat lon direction="degrees from north" speed="mph"/&gt;
 * &lt;/StormCells&gt;
 * </pre>
 */
public class StormCellDataParser extends GeoObjectDataParser<StormCell> {

    private static final String E_STORM_CELL = "StormCell";

    private final StormCellCollection collection;

    public StormCellDataParser(boolean isDeclutteringEnabled) {
        collection = new StormCellCollection(isDeclutteringEnabled);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (E_STORM_CELL.equals(getName(localName, qName))) {
            // Position is longitude then latitude; direction and speed fall back to 0 through
            // floatValue, while the id is passed unchanged.
            collection.add(new StormCell(getLongitude(attributes), getLatitude(attributes), stringValue(attributes, "id"),
                    floatValue(attributes, "direction"), floatValue(attributes, "speed")));
        }
    }

    @Override
    public GeoDataCollection<StormCell> getGeoDataCollection() {
        return collection;
    }
}
