/*
 * Base for geo data collections that can be thinned per zoom level. prepareDeclutter sorts the
 * data and, when decluttering is on, builds a GeoDecluttering over it. notifyGeoDataUpdated then
 * gives the listener a GeoDataHolder snapshot built from that state. With decluttering enabled,
 * prepareDeclutter must run before notifying, because the holder reads the declutter field.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.declutter.GeoDecluttering;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;

public abstract class DeclutterableGeoDataCollection<T extends GeoObject & Comparable<T>> extends GeoDataCollection<T> {
    private boolean isDeclutteringEnabled;

    protected GeoDecluttering<T> declutter;

    protected DeclutterableGeoDataCollection( boolean isDeclutteringEnabled ){
        this.isDeclutteringEnabled = isDeclutteringEnabled;
    }

    public void prepareDeclutter() {
        // sort() runs even when decluttering is off, so the single list the holder keeps in that
        // case is also ordered.
        sort();

        if( isDeclutteringEnabled )
        {
            declutter = new GeoDecluttering<T>( super.getData() );
            declutter.prepareDeclutter();

            if(ConfigInfo.LOG_STATISTICS)
            {
                declutter.logStatistics();
            }
        }
    }

    public boolean isDeclutteringEanbled(){
        return isDeclutteringEnabled;
    }

    protected abstract void sort();

    protected abstract GeoDataType getGeDataType();

    @Override
    public void notifyGeoDataUpdated(GeoDataUpdateListener listener)
    {
        listener.onGeoDataUpdated( getGeDataType(), getGeoDataHolder() );
    }

    protected IGeoDataHolder<T> getGeoDataHolder(){ return new GeoDataHolder<T>( this );  }

}
