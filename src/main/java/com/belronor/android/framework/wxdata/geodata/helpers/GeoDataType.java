/*
 * Names each kind of geo data overlay and binds it to the code that fetches and draws it. Each
 * constant carries a numeric OverlayID, a string title, the log name of its items, and a flag
 * saying whether it is category based. Its body makes a new GeoDataRequestProcessor per request,
 * and an IGeoOverlayItemsFactory that turns each parsed GeoObject into an overlay item. The only
 * mutable state is the Tessera id. Because enum constants are process-wide singletons, setting it
 * changes the value every user of that type sees. getGeoDataTypeForId maps ids from the config
 * back to constants, and anything unrecognised falls to UNKNOWN.
 */
package com.belronor.android.framework.wxdata.geodata.helpers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.BuoyItem;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItem;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.StormCellItem;
import com.belronor.android.framework.ui.overlay.item.TideItem;
import com.belronor.android.framework.ui.overlay.item.TrafficIncidentItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricaneItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsFactory;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.wxdata.geodata.controller.BuoyDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.EarthquakeDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.HurricaneDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.StormCellDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.TideDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.TrafficIncidentDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.controller.WatchWarningDataRequestProcessor;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.belronor.android.weather.utils.settings.WarningStyleSettings;

/**
 * The kinds of geo data overlays. The id is the config's OverlayID; the Tessera id is the
 * config's Overlay@ID, set when the config is read. Each kind makes its own request processor
 * (which makes the parser) and its own overlay items.
 */
public enum GeoDataType {

    /**
     * This is the only constant that is category based. Its boxes are styled per alert type by the
     * factory below.
     */
    WEATHER_ALERT(1, "WeatherAlert", "WatchWarningArea", true) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            return new WatchWarningDataRequestProcessor(this, overlayDataHolder);
        }

        /**
         * Each area is drawn in the style of its alert type.
         */
        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, final WSIMapView map,
                MapUISettings uiSettings) {
            // uiSettings must also be a MapSettingsAccessor, or this cast throws
            // ClassCastException. The style settings are fetched once, when the factory is made,
            // so every area it later builds reads from the same settings object.
            final WarningStyleSettings styles = ((MapSettingsAccessor) uiSettings).getWarningStyleSettings();
            return new IGeoOverlayItemsFactory<WatchWarningBox>() {
                @Override
                public GeoObjectOverlayItem<WatchWarningBox> newGeoObjectOverlayItem(WatchWarningBox box) {
                    // The box's type string is turned into an AlertType, and that type selects the
                    // style. The map captured from the enclosing call goes into every area.
                    return new WatchWarningArea(box, styles.getStyle(AlertType.getTypeFromString(box.getType())), map);
                }

                // This answers the enclosing constant's item name, WatchWarningArea, which the log
                // messages use.
                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    /**
     * Together with STORM_CELL, this is a type whose request processor passes the decluttering
     * flag into its parser.
     */
    EARTHQUAKE(2, "Earthquake", "EarthquakeItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            return new EarthquakeDataRequestProcessor(this, overlayDataHolder);
        }

        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            // Earthquake items need no resources, map or settings; each item is built from its
            // earthquake alone.
            return new IGeoOverlayItemsFactory<Earthquake>() {
                @Override
                public GeoObjectOverlayItem<Earthquake> newGeoObjectOverlayItem(Earthquake earthquake) {
                    return new EarthquakeItem(earthquake);
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    STORM_CELL(3, "StormCell", "StormCellItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            return new StormCellDataRequestProcessor(this, overlayDataHolder);
        }

        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            // Like the earthquake factory, this one builds each item from the parsed object alone,
            // without resources, map or settings.
            return new IGeoOverlayItemsFactory<StormCell>() {
                @Override
                public GeoObjectOverlayItem<StormCell> newGeoObjectOverlayItem(StormCell stormCell) {
                    return new StormCellItem(stormCell);
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    HURRICANE(4, "Hurricane", "HurricaneItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            // The hurricane processor always builds a parser without decluttering.
            return new HurricaneDataRequestProcessor(this, overlayDataHolder);
        }

        /**
         * A hurricane is drawn as its track and cone; its positions get items of their own.
         */
        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, final WSIMapView map,
                MapUISettings uiSettings) {
            // An IHurricaneItemsFactory adds a second kind of item, so one Hurricane yields a
            // HurricaneItem plus HurricanePositionItems built through
            // newHurricanePositionOverlayItem.
            return new IHurricaneItemsFactory() {
                @Override
                public HurricaneItem newGeoObjectOverlayItem(Hurricane hurricane) {
                    // The map captured from the enclosing call goes into every HurricaneItem; the
                    // second argument is always null here.
                    return new HurricaneItem(hurricane, null, map);
                }

                @Override
                public HurricanePositionItem newHurricanePositionOverlayItem(HurricanePosition position) {
                    return new HurricanePositionItem(position);
                }

                @Override
                public String getHurricanePositionDisplayName() {
                    // Position items are named after their class, HurricanePositionItem, rather
                    // than a name stored on the constant.
                    return HurricanePositionItem.class.getSimpleName();
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    TRAFFIC_INCIDENT(5, "TrafficIncident", "TrafficIncidentItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            // A new traffic incident processor is built on each call, bound to this constant and
            // the caller's holder.
            return new TrafficIncidentDataRequestProcessor(this, overlayDataHolder);
        }

        /**
         * The marker shows the incident type; a type without an icon of its own gets the one of
         * INCIDENT.
         */
        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(final Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            return new IGeoOverlayItemsFactory<TrafficIncident>() {
                @Override
                public GeoObjectOverlayItem<TrafficIncident> newGeoObjectOverlayItem(TrafficIncident incident) {
                    int icon = TrafficIncidentItem.getIncidentIcon(incident.getType());
                    if (icon == 0) {
                        icon = TrafficIncidentItem.getIncidentIcon(TrafficIncident.IncidentType.INCIDENT);
                    }
                    // Unlike BUOY and TIDE, the drawable is loaded from the Resources for every
                    // item, because the icon depends on each incident's type.
                    return new TrafficIncidentItem(incident, res.getDrawable(icon));
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    BUOY(6, "Buoy", "BuoyItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            // A new buoy processor is built on each call, bound to this constant and the caller's
            // holder.
            return new BuoyDataRequestProcessor(this, overlayDataHolder);
        }

        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            // All buoys share one icon, so it is loaded once per factory, and that same Drawable
            // instance is passed to every BuoyItem.
            final Drawable marker = res.getDrawable(BuoyItem.getBuoyIcon());
            return new IGeoOverlayItemsFactory<Buoy>() {
                @Override
                public GeoObjectOverlayItem<Buoy> newGeoObjectOverlayItem(Buoy buoy) {
                    return new BuoyItem(buoy, marker);
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    TIDE(7, "Tide", "TideItem", false) {
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            // A new tide processor is built on each call, bound to this constant and the caller's
            // holder.
            return new TideDataRequestProcessor(this, overlayDataHolder);
        }

        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            // As with buoys, the tide icon is loaded once per factory and that Drawable instance
            // is shared by every TideItem.
            final Drawable marker = res.getDrawable(TideItem.getTideIcon());
            return new IGeoOverlayItemsFactory<Tide>() {
                @Override
                public GeoObjectOverlayItem<Tide> newGeoObjectOverlayItem(Tide tide) {
                    return new TideItem(tide, marker);
                }

                @Override
                public String getGeoDataDisplayName() {
                    return getGeoOverlayItemName();
                }
            };
        }
    },

    /**
     * An OverlayID the app does not know: it has no data and no items.
     */
    UNKNOWN(-1, "Unknown", "Unknown", false) {
        // Callers must check for null, since this constant never yields a processor to request
        // with.
        @Override
        public GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder) {
            return null;
        }

        // Callers must check for null, since this constant never yields items to draw.
        @Override
        public IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
                MapUISettings uiSettings) {
            return null;
        }
    };

    /**
     * The OverlayID from the config. getGeoDataTypeForId returns the first constant whose id
     * matches.
     */
    private final int id;
    private final String title;
    private final String geoOverlayItemName;
    /**
     * True only for WEATHER_ALERT among the constants.
     */
    private final boolean isCategoryBased;
    /**
     * Declared volatile because the constants are shared across threads, so a value stored by
     * setTesseraId is visible to later reads on any thread. It is null until first set.
     */
    private volatile String tesseraId;

    /**
     * Only the constant declarations call this. The Tessera id is not a constructor argument and
     * is set later, through setTesseraId.
     */
    private GeoDataType(int id, String title, String geoOverlayItemName, boolean isCategoryBased) {
        this.id = id;
        this.title = title;
        this.geoOverlayItemName = geoOverlayItemName;
        this.isCategoryBased = isCategoryBased;
    }

    /**
     * The config's OverlayID of the type.
     */
    public int getId() {
        return id;
    }

    /**
     * @return the type of the OverlayID; UNKNOWN for any other id
     */
    public static GeoDataType getGeoDataTypeForId(int id) {
        // A linear scan in declaration order. values() builds a new array on every call. Example:
        // 4 gives HURRICANE, 0 or 99 give UNKNOWN, and -1 gives UNKNOWN through its own id.
        for (GeoDataType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The Tessera feature id of the type's overlay (the config's Overlay@ID).
     */
    public String getTesseraId() {
        return tesseraId;
    }

    /**
     * There is a single instance per type, so this overwrites the id for every caller that uses
     * the constant.
     */
    public void setTesseraId(String tesseraId) {
        this.tesseraId = tesseraId;
    }

    /**
     * True when the overlay shows one chosen category of its data at a time.
     */
    public boolean isCategoryBased() {
        return isCategoryBased;
    }

    /**
     * The key of the type's strings ("overlay_" + title).
     */
    public String getTitle() {
        return title;
    }

    /**
     * The name of the type's overlay items, for logs.
     */
    public String getGeoOverlayItemName() {
        return geoOverlayItemName;
    }

    /**
     * A new request processor for one request of the type's data; null for UNKNOWN.
     */
    public abstract GeoDataRequestProcessor createRequestProcessor(OverlayDataHolder overlayDataHolder);

    /**
     * The factory of the type's overlay items; null for UNKNOWN.
     */
    public abstract IGeoOverlayItemsFactory<? extends GeoObject> getOverlayItemsFactory(Resources res, WSIMapView map,
            MapUISettings uiSettings);
}
