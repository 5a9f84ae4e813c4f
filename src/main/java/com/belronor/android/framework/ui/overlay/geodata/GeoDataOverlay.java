/*
 * Keeps map weather and traffic objects as overlay items, one holder per data type, and draws them
 * in a fixed order over the map. onGeoDataUpdated turns each incoming data holder into an
 * overlay-items holder and stores it in geoOverlayItemsHolders, which draw and updateConeSizes
 * then read. Each draw clears and refills onScreenItems with the items it actually placed, and
 * onTap searches only that list, so taps always reflect the most recent draw. A tap picks the
 * closest callout-capable item, keeps the touched items of the same kind, wraps them in a typed
 * collection and hands it to the navigator.
 */
package com.belronor.android.framework.ui.overlay.geodata;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.overlay.ZoomReaction;
import com.belronor.android.framework.ui.overlay.item.BuoyItem;
import com.belronor.android.framework.ui.overlay.item.BuoyItemCollection;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItem;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItemCollection;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.ui.overlay.item.StormCellItem;
import com.belronor.android.framework.ui.overlay.item.StormCellItemCollection;
import com.belronor.android.framework.ui.overlay.item.TideItem;
import com.belronor.android.framework.ui.overlay.item.TideItemCollection;
import com.belronor.android.framework.ui.overlay.item.TrafficIncidentItem;
import com.belronor.android.framework.ui.overlay.item.TrafficIncidentItemCollection;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItemCollection;
import com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsHolder;
import com.belronor.android.framework.ui.overlay.item.warning.IWatchWarningAreasHolder;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningCollection;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.IGeoDataHolder;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * GeoDataOverlay holds all GEO objects providing sorting and additional
 * filtering if needed
 * 
 */
public class GeoDataOverlay extends ManagableOverlay implements
		GeoDataUpdateListener {

	private static final String TAG = GeoDataOverlay.class.getSimpleName();
	/**
	 * Static, so the timing and draw count below are shared by every instance and used only for
	 * debug logging.
	 */
	private static long timing = 0;
	private static long renderCount = 0;

	/**
	 * Delay passed to invalidate after a data update that changes what is shown.
	 */
	private static final int INVALIDATE_DELAY_MILLIS = 200;

	// WW BOUNDING RENDER CONST
	private static final float BB_STROKE_LINE_FACTOR = 0.75f;
	/**
	 * Stroke width is 0.75 times the zoom level, clamped to the range 2 to 5; see
	 * getLineStrockWidth.
	 */
	private static final float BB_STROKE_LINE_MAX_THICK = 5.0f;
	private static final float BB_STROKE_LINE_MIN_THICK = 2.0f;
	/**
	 * Dash length follows (0.47 * zoom - 0.44) * zoom, and the gap is that length times
	 * BB_DASH_LINE_GAP_COEF.
	 */
	private static final float BB_DASH_LINE_FACTOR_A = 0.47f;
	private static final float BB_DASH_LINE_FACTOR_B = -0.44f;
	// size of gap? between lines relative to it's size
	private static final float BB_DASH_LINE_GAP_COEF = 0.5f;

	/**
	 * Passed to each type's overlay-items factory when data arrives; cleared in onDestroy.
	 */
	private MapUISettings uiSettings;
	/**
	 * Last raw data holder received per type, kept only so a repeated equal delivery can be
	 * ignored.
	 */
	private Map<GeoDataType, IGeoDataHolder<? extends GeoObject>> geoDataHolders;
	/**
	 * Overlay items built from the data holders, per type; a null value means no data or the type
	 * was removed, and draw skips such types.
	 */
	private Map<GeoDataType, IGeoOverlayItemsHolder<? extends GeoObject>> geoOverlayItemsHolders;
	private Resources res;
	/**
	 * Set from the zoom level by updateConeSizes and passed to storm cell items; stays -1 until
	 * that first runs.
	 */
	private float pixelsPerKm = -1;

	private Navigator navigator;

	/**
	 * Scratch objects reused for every item in drawItems so a frame allocates nothing per item.
	 */
	private Point startPoint = new Point();
	private float[] mappedPoints = new float[2];
	
	private static final int SUPPOSED_ARRAY_SIZE = 30;

	/**
	 * Stores list of items which are onScreen during last draw("on screen"
	 * items depends on transformation matrix) to easy access them in case of
	 * Tap - because we dont need here to take into account transform matrix
	 * (e,g. ignore some items which outside of activity, but where on map), so
	 * in onTap we can check tap only for onScreen items ( using rectangle
	 * HitTest for that - for items we support callout - to have bigger - easier
	 * ""finger-clikable" area)
	 */
	private ArrayList<GeoObjectOverlayItem<? extends GeoObject>> onScreenItems = new ArrayList<GeoObjectOverlayItem<? extends GeoObject>>(
			SUPPOSED_ARRAY_SIZE);
	/**
	 * Scratch point reused by drawBoundingBox for both corners.
	 */
	private Point cornerPixel = new Point();

	/**
	 * Types drawn later paint over earlier ones, so weather alerts sit at the bottom and tides on
	 * top.
	 */
	private final GeoDataType[] geoDataDrawingOrder = {
			GeoDataType.WEATHER_ALERT, GeoDataType.EARTHQUAKE,
			GeoDataType.STORM_CELL, GeoDataType.HURRICANE,
			GeoDataType.TRAFFIC_INCIDENT, GeoDataType.BUOY, GeoDataType.TIDE };

	// DEBUG/////
	private Paint wwBoundingPaint = new Paint();
	/**
	 * Aggregate bounds of all watch/warning areas, refreshed from the alert holder on each draw;
	 * when null, drawWatchWarningBoxes draws nothing.
	 */
	private MapRect actualBoundingBox;
	/**
	 * Last tap region, kept only for the debug outline.
	 */
	private MapRect lastTouchRegion;
	/**
	 * Reused rectangle of the visible area in E6 coordinates.
	 */
	private MapRect screenBounds = new MapRect();

	/**
	 * init reads the zoom level through the inherited map field, so it runs after super has been
	 * given the map view.
	 */
	public GeoDataOverlay(WSIMapView wsiMapView, Resources res,
			MapSettingsAccessor uiSettings, Navigator navigator) {
		super(wsiMapView);
		this.res = res;
		this.uiSettings = uiSettings;
		this.navigator = navigator;
		this.geoDataHolders = new HashMap<GeoDataType, IGeoDataHolder<? extends GeoObject>>();
		this.geoOverlayItemsHolders = new HashMap<GeoDataType, IGeoOverlayItemsHolder<? extends GeoObject>>();
		init();
	}

	private void init() {
		// Stroke style makes drawRect draw only the outline of a debug box.
		wwBoundingPaint.setStyle(Paint.Style.STROKE);
		updateWWboundingPaint(map.getZoomLevel());
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, Matrix inverseMatrix,
			GeoPoint topLeftPoint, GeoPoint bottomRightPoint) {
		// The superclass draws first, then every item of this overlay is drawn over it.
		super.draw(canvas, mapView, inverseMatrix, topLeftPoint,
				bottomRightPoint);
		onScreenItems.clear(); // cleaning on each draw - to have only items
								// onScreen during draw(also could be "not
								// inscreen - e,g soe tiems are out of "screen
								// vieport"
		timing = System.currentTimeMillis();
		int count = 0;
		// Only the generic branch and updateConeSizes use this capped zoom level; alerts and
		// hurricanes draw their full lists.
		int declutteringZoomLevel = getZoomLevelForDecluttering(mapView
				.getZoomLevel());
		for (GeoDataType geoDataType : geoDataDrawingOrder) {
			// getting already stored items collection - which was precalculated
			// on geo data update
			IGeoOverlayItemsHolder<? extends GeoObject> overlayItemsHolder = geoOverlayItemsHolders
					.get(geoDataType);
			if (overlayItemsHolder != null) {
				// TODO: refactor - need some ways to deal with different
				// behavior for special types
				int loccount = 0;
				switch (geoDataType) {
				case WEATHER_ALERT:
					// The cast assumes the weather-alert holder also implements
					// IWatchWarningAreasHolder; otherwise draw throws ClassCastException.
					IWatchWarningAreasHolder wwah = (IWatchWarningAreasHolder) overlayItemsHolder;
					// Must be set before drawWatchWarningBoxes, which reads the field to decide
					// whether anything is drawn.
					actualBoundingBox = wwah.getActualBoundingBox();
					loccount = drawWatchWarningBoxes(canvas, mapView,
							inverseMatrix, topLeftPoint, bottomRightPoint,
							wwah.getWarchWarningAreas());
					count += loccount;
					if (ConfigInfo.DEBUG) {
						Log.i(TAG, "drawItems: type = "
								+ WatchWarningArea.class.getSimpleName()
								+ "; count = " + loccount + " of "
								+ wwah.size());
					}
					break;
				case HURRICANE:
					// Hurricane items are drawn first and their position items after, so positions
					// appear on top; both counts go into the total.
					IHurricaneItemsHolder hih = (IHurricaneItemsHolder) overlayItemsHolder;
					loccount = drawItems(canvas, mapView, inverseMatrix,
							topLeftPoint, bottomRightPoint,
							hih.getHurricaneItems());
					count += loccount;
					if (ConfigInfo.DEBUG) {
						Log.d(TAG, "drawItems: type = "
								+ Hurricane.class.getSimpleName() + "; count = "
								+ loccount + " of " + hih.size());
					}
					loccount = drawItems(canvas, mapView, inverseMatrix,
							topLeftPoint, bottomRightPoint,
							hih.getHurricanePositionOverlayItems());
					count += loccount;
					if (ConfigInfo.DEBUG) {
						Log.d(TAG,
								"drawItems: type = "
										+ HurricanePosition.class
												.getSimpleName() + "; count = "
										+ loccount + " of "
										+ hih.hurricanePositionItemsCollectionSize());
					}
					break;
				case UNKNOWN:
					if (ConfigInfo.DEBUG) {
						Log.w(TAG, "draw :: ignorring unknown GEO data");
					}
					break;
				// Other types draw the list their holder gives for the capped zoom level.
				default: // "generic" overlayItem draw
					loccount = drawItems(canvas, mapView, inverseMatrix,
							topLeftPoint, bottomRightPoint,
							overlayItemsHolder
									.getGeoOverlayItemsForZoomLevel(declutteringZoomLevel));
					count += loccount;
					if (ConfigInfo.DEBUG) {
						Log.d(TAG, "drawItems: type = "
								+ geoDataType.getGeoOverlayItemName()
								+ "; count = " + loccount + " of "
								+ overlayItemsHolder.size());
					}
					break;
				}
			}
		} // end for()

		// Counts every draw across all instances, because the counter is static.
		++renderCount;
		if (ConfigInfo.DEBUG) {
			Log.i(TAG, "draw items = " + count + "; time = "
					+ (System.currentTimeMillis() - timing)
					+ ". Total number of draws is " + renderCount);
		}
	}

	/**
	 * Returns zoom level to pass into
	 * GeoOverlayItemsHolder.getGeoOverlayItemsForZoomLevel() call: the current
	 * zoom level, capped at 15.
	 * 
	 * @param currentZoomLevel
	 *            current zoom level
	 */
	private int getZoomLevelForDecluttering(int currentZoomLevel) {
		// Adds one, caps at 16, then subtracts one, so the result is the smaller of the zoom level
		// and 15; for example 18 becomes 19, then 16, then 15, while 12 becomes 13, then 12.
		int zoomLevel = currentZoomLevel + 1;
		if (zoomLevel > 16) {
			zoomLevel = 16;
		}

		zoomLevel--;
		return zoomLevel;
	}

	@Override
	public ZoomReaction getActionOnZoom() {
		// SCALE is the reaction reported to the map when it zooms.
		return ZoomReaction.SCALE;
	}

	@Override
	public void onZoomLevelChanged(MapView mapView) {
		// Storm cell cones and the debug outline paint both depend on zoom, so both are recomputed
		// here.
		int currentZoomLevel = mapView.getZoomLevel();
		updateConeSizes(currentZoomLevel);

		updateWWboundingPaint(currentZoomLevel); // DEBUG
	}

	private void updateWWboundingPaint(int currentZoomLevel) {
		wwBoundingPaint.setStrokeWidth(getLineStrockWidth(currentZoomLevel));
		float[] intervals = new float[] {
				getDashInterval(currentZoomLevel, 1f),
				getDashInterval(currentZoomLevel, BB_DASH_LINE_GAP_COEF) };
		wwBoundingPaint.setPathEffect(new DashPathEffect(intervals, 0));
	}

	private void updateConeSizes(int currentZoomLevel) {
		// Stored so the same scale is used for every cell updated below.
		pixelsPerKm = ServiceUtils.getPixelsPerKm(currentZoomLevel);

		@SuppressWarnings("unchecked")
		IGeoOverlayItemsHolder<StormCell> stormCellItemsHolder = (IGeoOverlayItemsHolder<StormCell>) geoOverlayItemsHolders
				.get(GeoDataType.STORM_CELL);

		if (stormCellItemsHolder != null) {
			// Uses the same capped zoom mapping as draw, so the items resized are the ones draw
			// uses for storm cells.
			List<GeoObjectOverlayItem<StormCell>> overlayItems = stormCellItemsHolder
					.getGeoOverlayItemsForZoomLevel(getZoomLevelForDecluttering(currentZoomLevel));
			for (GeoObjectOverlayItem<StormCell> overlayItem : overlayItems) {
				// Assumes every item in the storm cell holder is a StormCellItem; any other item
				// throws ClassCastException.
				StormCellItem scItem = (StormCellItem) overlayItem;
				scItem.updateConeSize(pixelsPerKm);
			}
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		// Point taps are never consumed; taps are handled by the region overload below.
		return false;
	}

	@Override
	public boolean onTap(MapRect clickRegionBox, MapView mapView) {
		this.lastTouchRegion = clickRegionBox; // for debug render if needed
		LinkedList<GeoObjectOverlayItem<? extends GeoObject>> touchedItems = new LinkedList<GeoObjectOverlayItem<? extends GeoObject>>();
		// The threshold is the squared half-height of the tap region, so no square root is needed;
		// a latitude span of 2000 gives 1000 squared, or 1,000,000, which an item's squared
		// distance must beat.
		double closestItemDistance = Math.pow(
				clickRegionBox.getLatitudeSpan() / 2, 2);
		GeoPoint clickPoint = clickRegionBox.getCenter();
		for (GeoObjectOverlayItem<? extends GeoObject> overlayItem : onScreenItems) {
			if (overlayItem.supportsCallout()) {
				// additional rectangle test for "" "fat finger" - bigger touch
				// area
				double distance = overlayItem.squaredDistanceTo(clickPoint);
				// A closer item goes to the head and tightens the threshold, so the head is always
				// the nearest one found; items that report infinity or lie farther away can still
				// be added at the tail if their rectangle touches the region.
				if (distance < closestItemDistance
						&& distance != Double.POSITIVE_INFINITY) {
					closestItemDistance = distance;
					touchedItems.add(0, overlayItem);
				} else if (overlayItem.isTouched(clickRegionBox)) {
					touchedItems.add(overlayItem);
				}
			}
		}
		// Returning false leaves the tap unconsumed.
		if (touchedItems.isEmpty()) {
			return false;
		}

		// add callout only for closest GEO type
		final GeoObjectOverlayItem<? extends GeoObject> item = touchedItems
				.getFirst();
		// A hurricane position opens a callout for that single point only.
		if (item instanceof HurricanePositionItem) {
			touchedItems.clear();
			touchedItems.add(item);
		} else {
			// clean up list from unrelated types
			Iterator<GeoObjectOverlayItem<? extends GeoObject>> iter = touchedItems
					.iterator();
			while (iter.hasNext()) {
				GeoObjectOverlayItem<? extends GeoObject> scannedItem = iter.next();
				// isInstance keeps items of the head item's class or its subclasses and drops all
				// other kinds.
				if (!item.getClass().isInstance(scannedItem)) {
					iter.remove();
				}
			}
		}
		if (touchedItems.isEmpty()) {
			return false;
		}

		// The chosen item receives the map and the tap center before the callout is opened.
		item.positionMap(map, clickPoint);
		// getGeoCalloutType depends on the list holding only the head item's kind, which the
		// filtering above ensures.
		GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> collection = getGeoCalloutType(touchedItems);

		// The collection is passed as a Parcelable under this key, so the receiving screen must
		// read the same key.
		Bundle extras = new Bundle(1);
		extras.putParcelable("geo_callout_geo_object", collection);
		navigator.navigateTo(1003, extras);

		return true;
	}

	@SuppressWarnings("unchecked")
	private GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> getGeoCalloutType(
			List<? extends GeoObjectOverlayItem<?>> items) {
		// The collection type is chosen from the first item, and the unchecked list casts hold
		// because onTap keeps only items of that item's kind.
		GeoObjectOverlayItem<?> firstItem = items.get(0);
		GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> collection;
		if (firstItem instanceof WatchWarningArea) {
			collection = new WatchWarningCollection(
					(List<WatchWarningArea>) items);
		} else if (firstItem instanceof EarthquakeItem) {
			collection = new EarthquakeItemCollection(
					(List<EarthquakeItem>) items);
		} else if (firstItem instanceof HurricanePositionItem) {
			collection = new HurricanePositionItemCollection(
					(List<HurricanePositionItem>) items);
		} else if (firstItem instanceof StormCellItem) {
			collection = new StormCellItemCollection(
					(List<StormCellItem>) items);
		} else if (firstItem instanceof TrafficIncidentItem) {
			collection = new TrafficIncidentItemCollection(
					(List<TrafficIncidentItem>) items);
		} else if (firstItem instanceof BuoyItem) {
			collection = new BuoyItemCollection((List<BuoyItem>) items);
		} else if (firstItem instanceof TideItem) {
			collection = new TideItemCollection((List<TideItem>) items);
		} else {
			// Items of any other kind throw, and the exception reaches onTap's caller.
			throw new UnsupportedOperationException(firstItem.getClass()
					.getName() + " doesn't support the geo callout feature");
		}
		return collection;
	}

	@Override
	public void onPreGeoDataUpdate(GeoDataType geoDataType) {
	}

	@Override
	public void onGeoDataUpdated(GeoDataType geoDataType,
			IGeoDataHolder<? extends GeoObject> geoDataHolder) {

		// storing new/updated data collection
		IGeoDataHolder<? extends GeoObject> currentGeoDataHolder = geoDataHolders
				.get(geoDataType);

		if (null != currentGeoDataHolder
				&& currentGeoDataHolder.equals(geoDataHolder)) { // there are
																	// some
																	// situations
																	// when like
																	// suplied
																	// data set
																	// the same
																	// as
																	// current
																	// installed(like
																	// empty
																	// data
																	// set) so
																	// igore it
			if (ConfigInfo.DEBUG) {
				Log.w(TAG, "onGeoDataUpdated :: geoDataType = " + geoDataType
						+ "; ignoring updated as new data is the same as old");
			}
		} else {
			// The raw holder is stored even when null, so a later null delivery compares against
			// it.
			geoDataHolders.put(geoDataType, geoDataHolder);

			// refreshing(transforming to overlay objects) geo data items
			IGeoOverlayItemsHolder<? extends GeoObject> currentGeoOvelayItems = geoOverlayItemsHolders
					.get(geoDataType);
			// Computed before the items holder is replaced, so it still sees the old items: a
			// redraw is needed when either the new data or the old items are non-empty, and two
			// empty sets give none.
			boolean isInvalidateRequired = checkNeedsInvalidate(
					currentGeoOvelayItems, geoDataHolder);
			if (geoDataHolder == null) {
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "onGeoDataUpdated :: geoDataType = "
							+ geoDataType + "; got empty data set");
				}
				// Stored as null rather than removed; draw and updateConeSizes treat a null holder
				// as no data.
				geoOverlayItemsHolders.put(geoDataType, null);
				if (GeoDataType.WEATHER_ALERT == geoDataType) {
					// Without alert data the aggregate alert bounds are dropped.
					actualBoundingBox = null;
				}
			} else {
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "onGeoDataUpdated :: geoDataType = "
							+ geoDataType
							+ "; got new data set, updating items collection...");
				}

				// Items are built from the data through the factory that the type supplies, using
				// the resources, map and settings.
				geoOverlayItemsHolders
						.put(geoDataType,
								geoDataHolder
										.getGeoOverlayItemsHolder(geoDataType
												.getOverlayItemsFactory(res,
														map, uiSettings)));
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "onGeoDataUpdated :: geoDataType = "
							+ geoDataType + "; items collection updated");
				}
			}

			if (isInvalidateRequired) {
				// Redraw is posted after a 200 ms delay.
				invalidate(INVALIDATE_DELAY_MILLIS);
				if (GeoDataType.STORM_CELL == geoDataType) {
					// Newly built storm cell items need cone sizes for the current zoom before
					// they are drawn.
					updateConeSizes(map.getZoomLevel());
				}
			}
		}
	}

	private boolean checkNeedsInvalidate(
			IGeoOverlayItemsHolder<?> currentData,
			IGeoDataHolder<?> newData) {
		// && binds tighter than ||, so this reads as (new data present and non-empty) or (old
		// items present and non-empty).
		return newData != null && !newData.isEmpty() || currentData != null
				&& !currentData.isEmpty();
	}

	/**
	 * Generic "drawer" for geodata of type GEO (domain object)
	 * 
	 * 
	 * @param canvas
	 * @param mapView
	 * @param inverseMatrix
	 * @param pTopLeft
	 * @param pBottomRight
	 * @param overlayItems
	 *            - collection of geo items that should to be rendered
	 * @return count of items really rendered(if they are "onScreen" + depending
	 *         to it's UI settings like ses/dc etc...)
	 */
	private int drawItems(
			Canvas canvas,
			MapView mapView,
			Matrix inverseMatrix,
			GeoPoint pTopLeft,
			GeoPoint pBottomRight,
			List<? extends GeoObjectOverlayItem<? extends GeoObject>> overlayItems) {

		int count = 0;

		for (GeoObjectOverlayItem<? extends GeoObject> overlayItem : overlayItems) {
			GeoPoint geoPointToDraw = overlayItem.getPoint();
			// Items without a point are drawn at 0,0 and counted, but are not added to
			// onScreenItems, so they cannot be tapped.
			if (geoPointToDraw == null) {
				overlayItem.draw(canvas, mapView.getZoomLevel(), 0, 0);
				count++;
			} else if (pTopLeft == null || pBottomRight == null
					|| isOnScreen(pTopLeft, pBottomRight, geoPointToDraw)) {

				mapView.getProjection().toPixels(geoPointToDraw, startPoint);

				// With a canvas transform the projected pixel is mapped through inverseMatrix, so
				// the item lands on its projected spot once the canvas transform applies; the
				// result is truncated to whole pixels.
				if (inverseMatrix != null) {
					mappedPoints[0] = startPoint.x;
					mappedPoints[1] = startPoint.y;
					inverseMatrix.mapPoints(mappedPoints);
					startPoint.x = (int) mappedPoints[0];
					startPoint.y = (int) mappedPoints[1];
				}

				overlayItem.draw(canvas, mapView.getZoomLevel(), startPoint.x,
						startPoint.y);

				count++;
				// Only items placed here become candidates for the next onTap.
				onScreenItems.add(overlayItem);
			}
		}

		return count;
	}

	private int drawWatchWarningBoxes(Canvas canvas, MapView mapView,
			Matrix inverseMatrix, GeoPoint pTopLeft, GeoPoint pBottomRight,
			List<WatchWarningArea> overlayItems) {
		int count = 0;

		// Without aggregate bounds no boxes are drawn and the count is 0.
		boolean onlyActualToDisplay = (actualBoundingBox != null);

		// additional RECT check
		if (onlyActualToDisplay) {
			boolean allOnScreen = false, allOffScreen = false;
			// When the map spans the whole world horizontally every area with a polygon is drawn
			// without a rectangle test.
			if (map.isCoverWorldHorizontally() && !allOnScreen) {
				allOnScreen = true;
				allOffScreen = false;
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "drawWatchWarningBoxes: covering all map");
				}
			}
			if (!allOnScreen) {
				// Both corners must be non-null here, unlike in drawItems.
				screenBounds.set(pTopLeft.getLongitudeE6(),
						pTopLeft.getLatitudeE6(), pBottomRight.getLongitudeE6(),
						pBottomRight.getLatitudeE6());
				// One test against the aggregate bounds can reject the whole set before testing
				// each area.
				allOffScreen = !screenBounds.intersects(actualBoundingBox);
			}
			// additional test - do we have boxes out/in of bounds
			if (!allOffScreen) {
				for (WatchWarningArea overlayItem : overlayItems) {
					WatchWarningBox wwBox = overlayItem.getGeoObject();

					GeoPolygonArea wwArea = wwBox.getPolygon();
					// Areas without a polygon are neither drawn, counted nor tappable.
					if (wwArea != null) {
						MapRect wwAreaBounds = wwArea.getBounds();
						if (allOnScreen
								|| screenBounds.intersects(wwAreaBounds)) {
							// Each area is drawn at 0,0 because its draw places the polygon itself
							// from geo coordinates.
							onScreenItems.add(overlayItem);
							overlayItem.draw(canvas, mapView.getZoomLevel(), 0,
									0);
							if (ConfigInfo.DEBUG_WW) {
								debugDrawBoundingBox(canvas, wwAreaBounds,
										overlayItem.getStyle().outlineColor);
							}
							count++;
						}
					}
				}
				if (ConfigInfo.DEBUG_WW) {
					debugDrawBoundingBox(canvas, actualBoundingBox, Color.WHITE);
				}
				if (ConfigInfo.DEBUG_WW && lastTouchRegion != null) { // debug
																		// draw
																		// touch
																		// region
					debugDrawBoundingBox(canvas, lastTouchRegion, Color.RED);
				}

			} else if (ConfigInfo.DEBUG) {
				Log.d(TAG, "drawWatchWarningBoxes :: all boxes are offscreen");
			}
		}

		return count;
	}

	private void debugDrawBoundingBox(Canvas canvas, MapRect actualBoundingBox,
			int color) {
		// top left
		GeoPoint topLeft = new GeoPoint(actualBoundingBox.top,
				actualBoundingBox.left);

		// bottom right
		GeoPoint bottomRight = new GeoPoint(actualBoundingBox.bottom,
				actualBoundingBox.right);

		drawBoundingBox(canvas, topLeft, bottomRight, color);
	}

	private void drawBoundingBox(Canvas canvas, GeoPoint topLeft,
			GeoPoint bottomRight, int color) {
		// cornerPixel is reused for both corners, so its x and y are copied before the second
		// projection overwrites them.
		Projection proj = map.getProjection();
		proj.toPixels(topLeft, cornerPixel);
		float x1 = cornerPixel.x;
		float y1 = cornerPixel.y;

		proj.toPixels(bottomRight, cornerPixel);
		float x2 = cornerPixel.x;
		float y2 = cornerPixel.y;

		wwBoundingPaint.setColor(color);

		canvas.drawRect(x1, y1, x2, y2, wwBoundingPaint);
	}

	/**
	 * function which takes v-coordinates of GEO Object and compare it with
	 * parameters of visible screen and returns true if v-coordinate located
	 * inside visible screen and false otherwise
	 * 
	 * @param firstPoint
	 *            - left-top point of visible screen
	 * @param secondPoint
	 *            - right-bottom point of visible screen
	 * @param itemPoint
	 *            - v-coordinates of GEO Object
	 * @return true if v-coordinate located inside visible screen and false
	 *         otherwise
	 */
	private boolean isOnScreen(GeoPoint firstPoint, GeoPoint secondPoint,
			GeoPoint itemPoint) {
		// Inclusive test that assumes the first point is the north-west corner, so its latitude is
		// the larger one.
		boolean latitudeInside = (itemPoint.getLatitudeE6() <= firstPoint
				.getLatitudeE6() && itemPoint.getLatitudeE6() >= secondPoint
				.getLatitudeE6());
		// When the map covers the world horizontally, any latitude match counts as on screen
		// without a longitude test.
		boolean longitudeInside = (latitudeInside && map.isCoverWorldHorizontally())
				|| isInsideLongitudeRange(firstPoint.getLongitudeE6(),
						secondPoint.getLongitudeE6(), itemPoint
								.getLongitudeE6());
		return latitudeInside && longitudeInside;
	}

	/**
	 * Works in E6 degrees; for a view crossing the antimeridian with left 170E6 and right -170E6,
	 * right becomes 190E6, and an item at -175E6 fails first but passes after being shifted to
	 * 185E6.
	 */
	private boolean isInsideLongitudeRange(int left, int right,
			int itemLongitude) {
		boolean isOnScreen = false;
		// Unwraps the window so right is never left of left.
		while (right < left) {
			right += 360E6;
		}
		// Shifts the window by whole turns so both ends stay inside -180E6 to 540E6.
		while (left > 540E6 || right > 540E6) {
			left -= 360E6;
			right -= 360E6;
		}
		while (left < -180E6 || right < -180E6) {
			left += 360E6;
			right += 360E6;
		}
		// Brings the item up to at least -180E6, so one extra turn covers a window that extends
		// past 180E6.
		while (itemLongitude < -180E6) {
			itemLongitude += 360E6;
		}
		// The item is tried as given, then one turn to the east.
		isOnScreen = (left <= itemLongitude && itemLongitude <= right);
		if (!isOnScreen) {
			itemLongitude += 360E6;
			isOnScreen = (left <= itemLongitude && itemLongitude <= right);
		}
		return isOnScreen;
	}

	@Override
	public void onSizeChanged() {
		// DEBUG
		updateWWboundingPaint(map.getZoomLevel());
	}

	private float getLineStrockWidth(int zoomLevel) {
		// For example zoom 4 gives 3.0, zoom 10 gives 7.5 which is capped to 5, and zoom 1 gives
		// 0.75 which is raised to 2.
		return Math.max(Math.min(BB_STROKE_LINE_FACTOR * zoomLevel,
				BB_STROKE_LINE_MAX_THICK), BB_STROKE_LINE_MIN_THICK);
	}

	private float getDashInterval(int zoomLevel, float dashCoef) {
		// (dashA * x ^ 2 + dashB * x) * coef
		return (BB_DASH_LINE_FACTOR_A * zoomLevel + BB_DASH_LINE_FACTOR_B)
				* zoomLevel * dashCoef;
	}

	@Override
	public void onGeoDataUpdateFailed(GeoDataType geoDataType) {
		// A failed update is handled like disabling the type, so its data is cleared.
		onGeoDataTypeDisabled(geoDataType);
	}

	@Override
	public void onGeoDataTypeDisabled(GeoDataType dataTypeDisabled) {
		// A null holder removes the type's items and redraws if old items were present.
		onGeoDataUpdated(dataTypeDisabled, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the navigator and settings once the overlay is destroyed.
		navigator = null;
		uiSettings = null;
	}

	@Override
	public void onMapScale() {
	}
}
