/*
 * Collects the watch/warning boxes of one category feature, sorts them in drawing order and hands
 * them to a listener, wrapped in a WatchWarningDataHolder, as weather alert data. Over a Parcel it
 * writes the feature id and then the boxes as a typed list, and the private constructor reads them
 * back in that same order.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;

import java.util.Collections;
import java.util.List;

/**
 * The watch/warning boxes of one feature (category). Parcelable, because the watch/warning
 * service hands it over marshalled.
 */
public class WatchWarningBoxCollection extends GeoDataCollection<WatchWarningBox> implements Parcelable {

    private String categoryFeatureId;

    public WatchWarningBoxCollection() {
    }

    public String getCategoryFeatureId() {
        return categoryFeatureId;
    }

    public void setCategoryFeatureId(String categoryFeatureId) {
        this.categoryFeatureId = categoryFeatureId;
    }

    /**
     * Sorts the boxes in drawing order (see WatchWarningBox.compareTo).
     */
    public void sort() {
        Collections.sort(getData());
    }

    @Override
    public void notifyGeoDataUpdated(GeoDataUpdateListener listener) {
        // A new WatchWarningDataHolder is created on every call.
        listener.onGeoDataUpdated(GeoDataType.WEATHER_ALERT, new WatchWarningDataHolder(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(categoryFeatureId);
        // writeTypedList writes each box through its own writeToParcel without class names, so the
        // reader must know the type, as createTypedArrayList with WatchWarningBox.CREATOR does
        // below.
        out.writeTypedList(getData());
    }

    public static final Parcelable.Creator<WatchWarningBoxCollection> CREATOR = new Parcelable.Creator<WatchWarningBoxCollection>() {
        public WatchWarningBoxCollection createFromParcel(Parcel in) {
            return new WatchWarningBoxCollection(in);
        }

        public WatchWarningBoxCollection[] newArray(int size) {
            return new WatchWarningBoxCollection[size];
        }
    };

    private WatchWarningBoxCollection(Parcel in) {
        categoryFeatureId = in.readString();
        List<WatchWarningBox> boxes = in.createTypedArrayList(WatchWarningBox.CREATOR);
        // The boxes are appended to the list created at field initialisation, keeping their
        // written order.
        getData().addAll(boxes);
    }
}
