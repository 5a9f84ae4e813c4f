/*
 * Plain holder of the parsed config's map values with no logic of its own: a parser calls the
 * setters and MapSettingsAccessor reads the getters. The accessor replaces a null unit with the
 * user's choice or a built-in default, a null Tessera with a 2.0 default, and null restrictions
 * with a fixed frame count. Setters store the given references as they are, so the sets and
 * overlay lists are shared with whoever passed them in.
 */
package com.belronor.android.weather.utils.settings;

import com.belronor.android.framework.settings.GeoOverlays;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LoopingRestrictions;
import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.HeightUnit;
import com.belronor.android.framework.settings.helpers.MeasurementUnits;
import com.belronor.android.framework.settings.helpers.PressureUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;

import java.util.Set;

/**
 * The map values of the app config, as AppConfigParser fills them. Every value may be null.
 */
public class AppSettings {

    /**
     * Only a fallback: MapSettingsAccessor prefers the user's stored preference and, when both are
     * null, uses F.
     */
    private TemperatureUnit temperatureUnit;
    /**
     * Speed follows the same order: the user's preference, then this value, then MPH.
     */
    private SpeedUnit windUnit;
    private MeasurementUnits measurementUnits;
    private DistanceUnit distanceUnit;
    private HeightUnit heightUnit;
    private PressureUnit pressureUnit;
    private String layerTilesUrl;
    /**
     * When null, MapSettingsAccessor returns 10 loop frames whatever the connection type.
     */
    private LoopingRestrictions loopingRestrictions;
    /**
     * Iteration order matters. MapSettingsAccessor keeps the first layer for each identifier and
     * moves later layers with the same identifier to its unidentifiable list.
     */
    private Set<Layer> parsedMapLayers;
    private Set<Layer> parsedBasemapLayers;
    /**
     * Read by index. MapSettingsAccessor keys the overlays it cannot identify by that index, so
     * reordering this list changes those keys.
     */
    private GeoOverlays parsedOverlays;
    private GeoOverlays parsedAdditionalOverlays;
    /**
     * When null, MapSettingsAccessor builds a new default Tessera on every call, which reports
     * version 2.0.
     */
    private Tessera tessera;
    private String tokenSharedKey;
    private String tokenMemeberId;

    public TemperatureUnit getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(TemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * The config's WindUnit, which the app calls the speed unit.
     */
    public SpeedUnit getWindUnit() {
        return windUnit;
    }

    public void setWindUnit(SpeedUnit windUnit) {
        this.windUnit = windUnit;
    }

    public void setMeasurementUnits(MeasurementUnits measurementUnits) {
        this.measurementUnits = measurementUnits;
    }

    public DistanceUnit getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(DistanceUnit distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public HeightUnit getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(HeightUnit heightUnit) {
        this.heightUnit = heightUnit;
    }

    public PressureUnit getPressureUnit() {
        return pressureUnit;
    }

    public void setPressureUnit(PressureUnit pressureUnit) {
        this.pressureUnit = pressureUnit;
    }

    public String getLayerTilesUrl() {
        return layerTilesUrl;
    }

    public void setLayerTilesUrl(String layerTilesUrl) {
        this.layerTilesUrl = layerTilesUrl;
    }

    public LoopingRestrictions getLoopingRestrictions() {
        return loopingRestrictions;
    }

    public void setLoopingRestrictions(LoopingRestrictions loopingRestrictions) {
        this.loopingRestrictions = loopingRestrictions;
    }

    /**
     * RasterLayers: plain layers and multi-layers in document order.
     */
    public Set<Layer> getParsedMapLayers() {
        return parsedMapLayers;
    }

    public void setParsedMapLayers(Set<Layer> parsedMapLayers) {
        this.parsedMapLayers = parsedMapLayers;
    }

    public void setParsedBasemapLayers(Set<Layer> parsedBasemapLayers) {
        this.parsedBasemapLayers = parsedBasemapLayers;
    }

    public GeoOverlays getParsedOverlays() {
        return parsedOverlays;
    }

    public void setParsedOverlays(GeoOverlays parsedOverlays) {
        this.parsedOverlays = parsedOverlays;
    }

    public void setParsedAdditionalOverlays(GeoOverlays parsedAdditionalOverlays) {
        this.parsedAdditionalOverlays = parsedAdditionalOverlays;
    }

    public Tessera getTessera() {
        return tessera;
    }

    public void setTessera(Tessera tessera) {
        this.tessera = tessera;
    }

    public String getTokenSharedKey() {
        return tokenSharedKey;
    }

    public void setTokenSharedKey(String tokenSharedKey) {
        this.tokenSharedKey = tokenSharedKey;
    }

    /**
     * MapSettingsAccessor passes this value out through getTokenMemberId.
     */
    public String getTokenMemeberId() {
        return tokenMemeberId;
    }

    public void setTokenMemeberId(String tokenMemeberId) {
        this.tokenMemeberId = tokenMemeberId;
    }
}
