/*
 * Adds a storm id and name to a map point and appends both to the GeoObject Parcel layout, so
 * subclasses write their own fields after these.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/**
 * A geo object of a named storm: it carries the storm's id and name.
 */
public abstract class AbstractIdentifiedHurricaneObject extends GeoObject {

    private String id;
    private String name;

    /**
     * Leaves the point, id and name unset; subclasses fill them in through setters.
     */
    public AbstractIdentifiedHurricaneObject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the id and the name after the GeoObject fields.
     */
    protected AbstractIdentifiedHurricaneObject(Parcel in) {
        super(in);
        // Subclasses call super(in) first, so the id and name are read before their own fields,
        // matching writeToParcel.
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(name);
    }
}
