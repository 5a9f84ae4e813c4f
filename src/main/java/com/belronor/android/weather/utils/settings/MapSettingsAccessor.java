/*
 * Gives the map screen and the map data layer one view of settings. setAppSettings takes a parsed
 * AppSettings, asks the Tessera version for each layer's and overlay's identifier, and publishes
 * immutable maps of identifiable entries alongside collections of the rest. Getters combine those
 * snapshots with the default shared preferences, which are read afresh on every call, so a stored
 * choice applies at once. A choice whose identifier is no longer in the config falls back to null
 * or a default. setAppSettings must run before any method that reads appSettings directly, such as
 * the unit, token and looping getters.
 */
package com.belronor.android.weather.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.GeoOverlays;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LoopingRestrictions;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.HeightUnit;
import com.belronor.android.framework.settings.helpers.PressureUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.SweepingRadarGrid;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.framework.wxdata.ws.NetworkConnectionType;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings facade of the map: the layers and overlays of the app config (split into those the
 * configured Tessera version can identify and those it cannot), the skin, and the user's choices
 * kept in the default shared preferences (current layer, enabled overlays and categories, display
 * mode, units). A user's choice wins; the config gives the defaults.
 */
public class MapSettingsAccessor implements MapUISettings, MapDataSettings {

    private static final String TAG = MapSettingsAccessor.class.getSimpleName();

    /** Preference of the current layer's identifier; "" stands for the "none" layer. */
    private static final String PREF_CURRENT_MAP_LAYER = "current_map_layer";
    /** Preference of the layer display mode (a LayerDisplayMode name). */
    private static final String PREF_LAYER_DISPLAY_MODE = "layer_display_mode";
    /** Prefix of an overlay's on/off preference; the GeoDataType id follows. */
    private static final String PREF_GEO_OVERLAY_ENABLED_PREFIX = "geo_overlay_enabled_";
    /** Prefix of an overlay's active category preference; the GeoDataType id follows. */
    private static final String PREF_GEO_OVERLAY_CATEGORY_PREFIX = "geo_overlay_category_";
    /**
     * Stored when the user picks none. No empty identifier ever enters mapLayers, so
     * getCurrentMapLayer then finds nothing and returns null, while an absent preference still
     * means no choice yet.
     */
    private static final String NONE_LAYER_ID = "";

    /** Loop frames when the config has no LoopingRestrictions. */
    private static final int DEFAULT_FRAME_LIMIT_FOR_LOOPING = 10;

    protected final MapApplication mapApp;
    protected final MapSkinSettings skinSettings;
    /** The parsed config; set through setAppSettings. */
    protected volatile AppSettings appSettings;
    protected final String temperatureUnitKey;
    protected final String speedUnitKey;
    private final String sweepingRadarGridKey;

    private final WarningStyleSettings warningStyleSettings;
    /**
     * A bare Layer recognized by identity only; setCurrentMapLayer and isLayerIdentifiable compare
     * with ==, so an equal copy would not count as none.
     */
    private final Layer noneLayer;

    /**
     * setAppSettings replaces each of these four fields with a whole unmodifiable collection and
     * never changes one in place, so readers need no lock; until the first setAppSettings they are
     * empty.
     */
    private volatile Map<String, Layer> mapLayers = Collections.emptyMap();
    private volatile List<Layer> unidentifiableMapLayers = Collections.emptyList();
    private volatile Map<GeoDataType, GeoOverlay> overlays = Collections.emptyMap();
    private volatile Map<Integer, GeoOverlay> unidentifiableOverlays = Collections.emptyMap();

    /**
     * Kept in a field: the preferences hold their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Forwards to the overridable onPreferencesChanged so subclasses see every
                    // changed key.
                    onPreferencesChanged(sharedPreferences, key);
                }
            };

    public MapSettingsAccessor(MapApplication mapApp, MapSkinSettings skinSettings,
            WarningStyleSettings warningStyleSettings) {
        this.mapApp = mapApp;
        this.skinSettings = skinSettings;
        this.warningStyleSettings = warningStyleSettings;
        // These keys are resolved once here; the unit and grid getters read the preferences under
        // them.
        temperatureUnitKey = mapApp.getString(R.string.temperature_units_pref_key);
        speedUnitKey = mapApp.getString(R.string.speed_units_pref_key);
        sweepingRadarGridKey = mapApp.getString(R.string.sweeping_radar_grid_pref_key);
        noneLayer = new Layer();
        // Gives the none entry only a display name, so it can appear in the layer list.
        noneLayer.putLocalizedName(null, mapApp.getString(R.string.settings_map_layer_none));
        // Registers on the same default preferences every getter reads, so onPreferencesChanged
        // also runs for keys this class writes itself.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Takes a parsed config and sorts its layers and overlays by whether the configured Tessera
     * version can identify them.
     */
    public synchronized void setAppSettings(AppSettings appSettings) {
        // Assigned first because getTesseraConfiguration on the next line reads this field; the
        // new config's version then decides every identifier below.
        this.appSettings = appSettings;
        Tessera.Version version = getTesseraConfiguration().getVersion();

        Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
        List<Layer> unidentifiableLayers = new ArrayList<Layer>();
        if (appSettings.getParsedMapLayers() != null) {
            for (Layer layer : appSettings.getParsedMapLayers()) {
                String id = version.getLayerIdentifier(layer);
                // A layer with an empty identifier, or one that repeats an identifier already
                // taken, goes to the unidentifiable list. For example, under 2.0 two layers with
                // the same Url keep only the first in mapLayers.
                if (isEmpty(id) || layers.containsKey(id)) {
                    unidentifiableLayers.add(layer);
                } else {
                    layers.put(id, layer);
                }
            }
        }

        Map<GeoDataType, GeoOverlay> identifiableOverlays = new LinkedHashMap<GeoDataType, GeoOverlay>();
        Map<Integer, GeoOverlay> otherOverlays = new LinkedHashMap<Integer, GeoOverlay>();
        GeoOverlays parsedOverlays = appSettings.getParsedOverlays();
        if (parsedOverlays != null) {
            // An indexed loop, because the index is the key of overlays that cannot be identified;
            // a second overlay of a type already seen also lands there under its index.
            for (int i = 0; i < parsedOverlays.size(); i++) {
                GeoOverlay overlay = parsedOverlays.get(i);
                if (isOverlayIdentifiable(overlay) && !identifiableOverlays.containsKey(overlay.getType())) {
                    identifiableOverlays.put(overlay.getType(), overlay);
                } else {
                    otherOverlays.put(i, overlay);
                }
            }
        }

        // The synchronized method only serializes writers; readers take each of these fields on
        // its own without the lock.
        mapLayers = Collections.unmodifiableMap(layers);
        unidentifiableMapLayers = Collections.unmodifiableList(unidentifiableLayers);
        overlays = Collections.unmodifiableMap(identifiableOverlays);
        unidentifiableOverlays = Collections.unmodifiableMap(otherOverlays);
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "setAppSettings: layers = " + layers.keySet()
                + ", unidentifiable layers = " + unidentifiableLayers.size() + ", overlays = "
                + identifiableOverlays.keySet() + ", unidentifiable overlays = " + otherOverlays.size());
    }

    public MapSkinSettings getSkinSettings() {
        return skinSettings;
    }

    public WarningStyleSettings getWarningStyleSettings() {
        return warningStyleSettings;
    }

    public Context getAppContext() {
        return mapApp;
    }

    /**
     * Looked up on every call rather than cached, so every getter sees current values.
     */
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mapApp);
    }

    protected boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Called for every change of the default shared preferences. The map settings read the
     * preferences on every call, so there is nothing to refresh here; subclasses react to their
     * keys after calling this.
     */
    public void onPreferencesChanged(SharedPreferences sharedPreferences, String key) {
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onPreferencesChanged: " + key);
    }

    // ---- layers

    /**
     * The layers the Tessera version can identify, by identifier, in config order.
     */
    public Map<String, Layer> getMapLayers() {
        return mapLayers;
    }

    public Collection<Layer> getUnidentifiableMapLayers() {
        return unidentifiableMapLayers;
    }

    /**
     * The "none" entry of the layer list; choosing it shows no layer.
     */
    public Layer getNoneLayer() {
        return noneLayer;
    }

    /**
     * The user's layer; before any choice the first layer turned on by default. Null means none.
     */
    public Layer getCurrentMapLayer() {
        // Three cases: null means no choice yet and falls to the default-on layer; "" (none) and
        // an identifier no longer in the config both get null from the lookup below.
        String id = getSharedPreferences().getString(PREF_CURRENT_MAP_LAYER, null);
        // Read once into a local, so both branches use the same snapshot even if setAppSettings
        // runs meanwhile.
        Map<String, Layer> layers = mapLayers;
        if (id == null) {
            for (Layer layer : layers.values()) {
                if (layer.isOnByDefault()) {
                    return layer;
                }
            }
            return null;
        }
        return layers.get(id);
    }

    /**
     * Stores the layer as the user's choice; null, the "none" layer or a layer that cannot be
     * identified store "none".
     */
    public void setCurrentMapLayer(Layer layer) {
        String id = NONE_LAYER_ID;
        if (layer != null && layer != noneLayer) {
            // Uses the same getLayerIdentifier that built the mapLayers keys, so
            // getCurrentMapLayer can look the stored value up; a multi-layer stores its joined
            // identifier, e.g. "a+b".
            String layerId = getTesseraConfiguration().getVersion().getLayerIdentifier(layer);
            if (!isEmpty(layerId)) {
                id = layerId;
            }
        }
        // commit writes before returning, so the next getCurrentMapLayer reads the new value, and
        // the registered listener is told of the change.
        getSharedPreferences().edit().putString(PREF_CURRENT_MAP_LAYER, id).commit();
    }

    public boolean checkCurrentLayerHasLegend() {
        Layer layer = getCurrentMapLayer();
        return layer != null && layer.isShowLegend();
    }

    public boolean checkCurrentLayerSupportsLooping() {
        Layer layer = getCurrentMapLayer();
        return layer != null && layer.isShowLoop();
    }

    /**
     * True when the current layer has a futureID (model-run frames).
     */
    public boolean checkCurrentLayerSupportsFutureMode() {
        Layer layer = getCurrentMapLayer();
        return layer != null && !isEmpty(layer.getFutureID());
    }

    /**
     * True when any layer has a futureID.
     */
    public boolean isFutureModeSupported() {
        // Scans identifiable layers only; a layer in the unidentifiable list never turns future
        // mode on.
        for (Layer layer : mapLayers.values()) {
            if (!isEmpty(layer.getFutureID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the current layer has a sweep arm position.
     */
    public boolean isSweepingRadarEnabledForCurrentLayer() {
        Layer layer = getCurrentMapLayer();
        return layer != null && layer.getSweepArmPosition() != null;
    }

    /**
     * The drawable of the current layer's legend, -1 when there is none. A unit-dependent legend
     * is the one whose LegendFileName@units names the current temperature unit (F or C).
     */
    public int getLegendImageResourceIdForCurrentLayer() {
        Layer layer = getCurrentMapLayer();
        if (layer == null) {
            return -1;
        }
        // Only a unit-dependent legend passes a unit, e.g. "C" when the current temperature unit
        // is C; otherwise null asks for the unit-free legend name.
        String units = layer.isUnitDependentImage() ? getCurrentTemperatureUnits().name() : null;
        String name = layer.getLegendImageName(units);
        if (name == null) {
            return -1;
        }
        // The name is cut to its resource base name and resolved as a drawable, with -1 passed as
        // the fallback.
        return ResourceUtils.getDrawableId(ResourceUtils.getResourceBaseName(name), -1);
    }

    /**
     * PAST unless the user chose FUTURE.
     */
    public LayerDisplayMode getCurrentLayerDisplayMode() {
        String mode = getSharedPreferences().getString(PREF_LAYER_DISPLAY_MODE, null);
        if (mode != null) {
            // Matched by name; a stored string that names no constant falls through to PAST, as
            // does an absent preference.
            for (LayerDisplayMode m : LayerDisplayMode.values()) {
                if (m.name().equals(mode)) {
                    return m;
                }
            }
        }
        return LayerDisplayMode.PAST;
    }

    @Override
    public void setCurrentLayerDisplayMode(LayerDisplayMode mode) {
        // Stores the enum name, the form getCurrentLayerDisplayMode matches against; a null mode
        // throws NullPointerException here.
        getSharedPreferences().edit().putString(PREF_LAYER_DISPLAY_MODE, mode.name()).commit();
    }

    // ---- overlays

    /**
     * The overlays the Tessera version can identify, by type, in config order.
     */
    public Map<GeoDataType, GeoOverlay> getOverlays() {
        return overlays;
    }

    /**
     * The overlays the Tessera version cannot identify, by their position in the config.
     */
    public Map<Integer, GeoOverlay> getUnidentifiableOverlays() {
        return unidentifiableOverlays;
    }

    /**
     * Whether the overlay of the type is shown: the user's switch (default TurnOnByDefault), or
     * for a category overlay whether its active category is other than "none".
     */
    public boolean isOverlayEnabled(GeoDataType type) {
        // Looks only at overlays the Tessera version identified, so a null type or an
        // unidentifiable overlay is always reported off.
        GeoOverlay overlay = type != null ? overlays.get(type) : null;
        if (overlay == null) {
            return false;
        }
        // Category overlays ignore the boolean switch; they are on exactly when the active
        // category is not the none entry.
        if (type.isCategoryBased()) {
            return !getOverlayActiveCategory(overlay).isNone();
        }
        return getPreferenceBooleanValue(PREF_GEO_OVERLAY_ENABLED_PREFIX + type.getId(), overlay.isOnByDefault());
    }

    /**
     * Stores the user's choice. With a category (category overlays) the category becomes the
     * active one, and "none" turns the overlay off; without one the overlay is switched on or off.
     */
    public void setGeoOverlayEnabled(GeoOverlay overlay, boolean enabled, OverlayCategory category) {
        GeoDataType type = overlay.getType();
        // An untyped overlay has no preference key, so the call stores nothing.
        if (type == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (category != null) {
            // Turning off stores the none id whatever category is passed; turning on a real
            // category stores that category's identifier under the current Tessera version.
            String id = (!enabled || category.isNone()) ? OverlayCategory.NONE_ID : getCategoryIdentifier(category);
            editor.putString(PREF_GEO_OVERLAY_CATEGORY_PREFIX + type.getId(), id);
        } else {
            editor.putBoolean(PREF_GEO_OVERLAY_ENABLED_PREFIX + type.getId(), enabled);
        }
        // A single commit writes the one changed key.
        editor.commit();
    }

    /**
     * The active category, an entry of overlay.getCategories(): the user's choice; before any
     * choice the first category turned on by default, else "none".
     */
    public OverlayCategory getOverlayActiveCategory(GeoOverlay overlay) {
        List<OverlayCategory> categories = overlay.getCategories();
        // Kept as the fallback answer when no other category matches.
        OverlayCategory none = null;
        for (OverlayCategory c : categories) {
            if (c.isNone()) {
                none = c;
                break;
            }
        }
        // An untyped overlay has no key and is treated as having no stored choice.
        String id = overlay.getType() == null ? null : getSharedPreferences().getString(
                PREF_GEO_OVERLAY_CATEGORY_PREFIX + overlay.getType().getId(), null);
        for (OverlayCategory c : categories) {
            // With a stored id, only a non-none category with that identifier matches, so a stored
            // none id, or an id the config no longer has, falls through to the none entry. Without
            // a stored id, the first non-none category flagged onByDefault wins.
            if (id != null ? (!c.isNone() && id.equals(getCategoryIdentifier(c))) : (!c.isNone() && c.onByDefault)) {
                return c;
            }
        }
        // Needs at least one category. With no none entry the first category is returned, and an
        // empty list throws from get(0).
        return none != null ? none : categories.get(0);
    }

    private String getCategoryIdentifier(OverlayCategory category) {
        return getTesseraConfiguration().getVersion().getGeoFeatureIdentifier(category);
    }

    // ---- MapDataSettings

    @Override
    public boolean isLayerIdentifiable(Layer layer) {
        // The none layer counts as identifiable by identity, whatever getLayerIdentifier would
        // return for it.
        return layer == noneLayer || !isEmpty(getTesseraConfiguration().getVersion().getLayerIdentifier(layer));
    }

    /**
     * A typed overlay; for Tessera 3.0 also with its Overlay@ID.
     */
    @Override
    public boolean isOverlayIdentifiable(GeoOverlay overlay) {
        GeoDataType type = overlay.getType();
        if (type == null || type == GeoDataType.UNKNOWN) {
            return false;
        }
        // Under 2.0 any typed overlay other than UNKNOWN is identifiable; under 3.0 its type must
        // also have a non-blank tesseraId.
        return getTesseraConfiguration().getVersion() != Tessera.Version.TESSERA_3_0
                || !isEmpty(type.getTesseraId());
    }

    @Override
    public boolean isOverlayCategoryIdentifiable(OverlayCategory category) {
        // A none category is always identifiable, because it is stored as the none id rather than
        // as a feature identifier.
        return category.isNone() || !isEmpty(getCategoryIdentifier(category));
    }

    /**
     * The LoopingRestrictions limit of the active connection (CELL for mobile and unknown).
     */
    @Override
    public int getFrameLimitForLooping() {
        // Needs setAppSettings to have run; before that appSettings is null and this line throws,
        // as do the tiles URL, token and unit getters below.
        LoopingRestrictions restrictions = appSettings.getLoopingRestrictions();
        if (restrictions == null) {
            return DEFAULT_FRAME_LIMIT_FOR_LOOPING;
        }
        NetworkConnectionType type = NetworkConnectionType.UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager) mapApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network, the type stays UNKNOWN.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null) {
            // Maps the platform's type name, such as "WIFI" or "MOBILE", to a
            // NetworkConnectionType.
            type = NetworkConnectionType.getType(info.getTypeName());
        }
        return restrictions.getFrameLimit(type);
    }

    /**
     * The config's Tessera element; a Tessera 2.0 one without servers when the config has none.
     */
    @Override
    public Tessera getTesseraConfiguration() {
        Tessera tessera = appSettings != null ? appSettings.getTessera() : null;
        // Also answers before setAppSettings. The default is a new instance on each call, so
        // changes made to it are not kept.
        return tessera != null ? tessera : new Tessera();
    }

    @Override
    public String getLayerTilesUrl() {
        return appSettings.getLayerTilesUrl();
    }

    @Override
    public String getTokenSharedKey() {
        return appSettings.getTokenSharedKey();
    }

    @Override
    public String getTokenMemberId() {
        return appSettings.getTokenMemeberId();
    }

    // ---- units

    @Override
    public TemperatureUnit getCurrentTemperatureUnits() {
        // A preference that is absent, or that getUnitFromStringByKey does not resolve, gives null
        // here and falls to the config's unit.
        TemperatureUnit unit = TemperatureUnit.getUnitFromStringByKey(mapApp,
                getSharedPreferences().getString(temperatureUnitKey, null));
        if (unit == null) {
            unit = appSettings.getTemperatureUnit();
        }
        // With neither a stored choice nor a config value, F.
        return unit != null ? unit : TemperatureUnit.F;
    }

    /**
     * The user's choice, else the config's WindUnit, else miles per hour.
     */
    @Override
    public SpeedUnit getCurrentSpeedUnits() {
        SpeedUnit unit = SpeedUnit.getUnitFromStringByKey(mapApp,
                getSharedPreferences().getString(speedUnitKey, null));
        if (unit == null) {
            unit = appSettings.getWindUnit();
        }
        return unit != null ? unit : SpeedUnit.MPH;
    }

    /**
     * The config's DistanceUnit; null when it has none.
     */
    @Override
    public DistanceUnit getCurrentDistanceUnits() {
        return appSettings.getDistanceUnit();
    }

    /**
     * The config's HeightUnit; null when it has none.
     */
    @Override
    public HeightUnit getCurrentHeightUnits() {
        return appSettings.getHeightUnit();
    }

    /**
     * The config's PressureUnit; null when it has none.
     */
    @Override
    public PressureUnit getCurrentPressureUnits() {
        return appSettings.getPressureUnit();
    }

    /**
     * The user's choice, else no grid.
     */
    public SweepingRadarGrid getCurrentSweepingRadarGrid() {
        SweepingRadarGrid grid = SweepingRadarGrid.getGridFromStringByKey(mapApp,
                getSharedPreferences().getString(sweepingRadarGridKey, null));
        // An absent or unresolved preference gives NONE, so callers never get null.
        return grid != null ? grid : SweepingRadarGrid.NONE;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty: "  " is rejected as an identifier just like null
        // or "".
        return s == null || s.trim().length() == 0;
    }
}
