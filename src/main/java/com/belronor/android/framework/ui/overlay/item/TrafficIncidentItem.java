/*
 * Map overlay item for a traffic incident. It draws the incident marker centred on the item's
 * screen position, builds a multi-line callout text from the incident's description, type,
 * direction and reported time, and maps each incident type to an icon resource. The Parcelable
 * creator rebuilds items through the private parcel constructor, and getParcelableClass reports
 * TrafficIncident as the geo object class.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrafficIncidentItem extends GeoObjectOverlayItem<TrafficIncident> {

    /**
     * Half the marker edge: bounds run from -25 to 25, so the marker is a 50 by 50 box centred on
     * its origin.
     */
    private static final int MARKER_SIZE = 25;


    public TrafficIncidentItem(final TrafficIncident geoObject, final Drawable marker) {
        super(geoObject, marker);
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);
        // Bounds are reset on every draw, after the superclass has drawn, so drawAt always
        // receives a box centred on the origin together with startX and startY.
        mMarker.setBounds(-MARKER_SIZE, -MARKER_SIZE, MARKER_SIZE, MARKER_SIZE);
        ManagableOverlay.drawAt(canvas, mMarker, startX, startY);
    }

   
    @Override
    public String getDescription(Context c) {
        // Produces five newline-separated lines: the description with speed units applied, then
        // type, direction, date and time. The last line has no trailing newline.
        StringBuilder bld = new StringBuilder();
        bld.append(StringsHelper.applySpeedUnits(
                        						c.getResources(),
                        						geoObject.getDescription()))
            .append("\n");
        bld.append(c.getString(R.string.geo_callout_traffic_incident_type)).append(' ')
            .append(geoObject.getType()).append("\n");
        bld.append(c.getString(R.string.geo_callout_traffic_incident_direction))
            .append(' ').append(geoObject.getDirection()).append("\n");
        
        // Date reads the reported time as epoch milliseconds; one formatter is reused, first with
        // the date pattern and then re-patterned for the time.
        Date date = new Date(geoObject.getReportedTime());
        SimpleDateFormat sdfDate = new SimpleDateFormat(c.getString(R.string.geo_callout_date_pattern));
        bld.append(c.getString(R.string.geo_callout_date)).append(' ').append(
            sdfDate.format(date)).append("\n");
        
        // chooseFormat picks one of the two time pattern resources, one of them the 24-hour
        // variant; applyPattern replaces the date pattern so the same Date prints as a time.
        sdfDate.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern, R.string.geo_callout_time_pattern_h24, c));
        bld.append(c.getString(R.string.geo_callout_time)).append(' ').append(
                sdfDate.format(date));
        return bld.toString();
    }
    
    @Override
    public boolean supportsCallout() { return true; }
    
    /**
     * Returns 0 for any type not listed, meaning no drawable resource; a null type throws
     * NullPointerException from the enum switch.
     */
    public static int getIncidentIcon(TrafficIncident.IncidentType type) {
        switch (type) {
        case CONSTRUCTION:
            return R.drawable.traffic_con;
        case EVENT:
            return R.drawable.traffic_event;
        case FLOW:
            return R.drawable.traffic_flow;
        case INCIDENT:
            return R.drawable.traffic_incident;
        default:
            return 0;
        }

    }


    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return TrafficIncident.class;
    }
    
    public static final Parcelable.Creator<TrafficIncidentItem> CREATOR = new Parcelable.Creator<TrafficIncidentItem>() {
        @Override
        public TrafficIncidentItem createFromParcel(final Parcel source) {
            return new TrafficIncidentItem(source);
        }
        
        @Override
        public TrafficIncidentItem[] newArray(final int size) {
            return new TrafficIncidentItem[size];
        }
    };

    /**
     * Used only by CREATOR; all reading from the parcel happens in the superclass constructor.
     */
    private TrafficIncidentItem(Parcel source) {
        super(source);
    }
    
}
