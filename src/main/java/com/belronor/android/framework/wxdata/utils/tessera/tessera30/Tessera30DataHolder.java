/*
 * Holds the map data for one MapDataSettings and wires it to the shared WSIServerConnector, which
 * supplies the same capability URL for both tile maps and geo features. createParser registers the
 * connector as a data-state listener on a new Tessera30DataParser, and onOverlayDataHolderDestroy
 * unregisters it again. The parser fills layersSettingsHolder through the package-private setter
 * the first time it loads, and getRasterLayerIDsSequenceFromServer reads from that holder. On
 * destroy the settings are cleared and set to null, so a later load fetches them again.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30;

import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.TesseraDataHolder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.Tessera30SettingsHolder;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.util.Set;

public class Tessera30DataHolder extends TesseraDataHolder {

    /**
     * Null until the parser has loaded the settings document for this holder.
     */
    private Tessera30SettingsHolder layersSettingsHolder;

    public Tessera30DataHolder(MapDataSettings settings) {
        super(settings);
    }

    @Override
    protected Tessera30DataParser createParser() {
        Tessera30DataParser dataParser = new Tessera30DataParser(settings);
        dataParser.addDataStateListener(WSIServerConnector.getConnector());
        return dataParser;
    }

    @Override
    protected String getTileMapsURL() {
        return WSIServerConnector.getConnector().getCapabilityRequestURL(settings);
    }

    @Override
    protected String getGeoFeaturesURL() {
        return WSIServerConnector.getConnector().getCapabilityRequestURL(settings);
    }

    @Override
    protected Set<String> getRasterLayerIDsSequenceFromServer() {
        // Precondition: the parser must already have set layersSettingsHolder, otherwise this
        // dereferences null.
        return layersSettingsHolder.getRasterLayerIDsSequece();
    }

    Tessera30SettingsHolder getLayersSettingsHolder() {
        return layersSettingsHolder;
    }

    void setLayersSettingsHolder(Tessera30SettingsHolder layersSettingsHolder) {
        this.layersSettingsHolder = layersSettingsHolder;
    }

    boolean isLayersSettingsHolderSet(){
        return layersSettingsHolder != null;
    }

    MapDataSettings getSettings() {
        return settings;
    }

    @Override
    public void onOverlayDataHolderDestroy(){
        super.onOverlayDataHolderDestroy();
        ((Tessera30DataParser) parser).removeDataStateListener((WSIServerConnector.getConnector()));
        if(layersSettingsHolder != null){
            layersSettingsHolder.clearTesseraLayerSettingCollection();
            layersSettingsHolder = null;
        }
    }
}
