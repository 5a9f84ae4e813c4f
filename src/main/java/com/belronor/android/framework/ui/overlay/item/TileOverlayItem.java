package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.Pair;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.ui.overlay.BitmapRecycler;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.framework.wxdata.tiles.TileImageDrawable;
import com.belronor.android.weather.utils.Destroyable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A tile overlay item. Is instantiated for a tile descriptor, on which it is
 * displayed. Has the imagery set as overlay item, but can set imagery for
 * animation frames and display the imagery on demand.
 * 
 */
public class TileOverlayItem extends WSIOverlayItem implements Destroyable {

    public static String TAG = TileOverlayItem.class.getSimpleName();

    public static final int DEFAULT_EDGE_SIZE = 256;
    private Drawable prepared;
    private TileDescriptor tileDescriptor;

    private List<Pair<Long, TileImageDrawable>> tileImageDrawables;

    private long tileTime;
    private boolean cleanedForRemoval;
    private Set<String> activeLayerIDsInDrawingSequence;

    private LayerTransparency transparency;

    /**
     * Bounds start empty until setBounds is called. The reflected point field is looked up once
     * here so setGeoPoint can move the item later.
     */
    public TileOverlayItem(GeoPoint gp, TileDescriptor desc, LayerTransparency transparency) {
        super(gp);
        tileTime = 0;
        bounds = new Rect();
        tileDescriptor = desc;
        this.transparency = transparency;
        setupGeoField();
    }
    
    /**
     * Gives the drawable a square at the origin, e.g. edgeSize 256 gives bounds (0, 0, 256, 256).
     * A null drawable is returned unchanged.
     */
    public static Drawable tileBound(Drawable d, int edgeSize) {
        if (d != null) {
            d.setBounds(0, 0, edgeSize, edgeSize);
        }
        return d;
    }
    
    public TileDescriptor getTileDescriptor() {
        return tileDescriptor;
    }

    private Rect bounds;
    
    /**
     * Transparency uses the layer IDs stored last, so callers store the IDs before calling this.
     * Copying the shared bounds keeps the marker in line with setBounds. A null marker just clears
     * it.
     */
    @Override
    public void setMarker(Drawable marker) {
        if (marker != null) {
            marker = transparency.applyToDrawable(marker, activeLayerIDsInDrawingSequence);
            marker.setBounds(bounds);
        }
        mMarker = marker;
    }
    
    @Override
    public String toString() {
        return "Tile [desc=" + tileDescriptor + ", geo=(" + mPoint + "), marker="
                + mMarker + "]";
    }

    public long getTileTime() {
        return tileTime;
    }

    /**
     * Sets imagery to be shown when no animation is running. Stores the time of
     * the imagery.
     * 
     * @param imageryDraw
     *            imagery for static mode
     * @param time
     */
    public synchronized void setStaticDrawable(Drawable imageryDraw, long time, Set<String> activeLayerIDsInDrawingSequence) {
        // Once the item is cleared for removal, incoming imagery goes straight to the recycler
        // instead of being kept.
        if (cleanedForRemoval) {
            recycleDrawable(imageryDraw);
        } else {
            // The old marker is read first and recycled only after the new one is set, so the item
            // never shows a bitmap queued for recycling.
            Drawable cached = getMarker(0);
            this.activeLayerIDsInDrawingSequence = activeLayerIDsInDrawingSequence;
            setMarker(imageryDraw);
            tileTime = time;
            recycleDrawable(cached);
        }
    }

    /**
     * An index equal to the size appends, and a lower index inserts and shifts later frames up. A
     * higher index pads with null slots: with size 2 and index 5, nulls go in at 2, 3 and 4, then
     * the frame at 5.
     */
    public synchronized void setLoopingFrameDrawable(int index,
            TileImageDrawable imageryDraw, long time, Set<String> activeLayerIDsInDrawingSequence) {
        if (!cleanedForRemoval) {
            this.activeLayerIDsInDrawingSequence = activeLayerIDsInDrawingSequence;
            if (tileImageDrawables == null) {
                tileImageDrawables = new ArrayList<Pair<Long, TileImageDrawable>>();
            }
            Pair<Long, TileImageDrawable> pair = new Pair<Long, TileImageDrawable>(
                    time, imageryDraw);
            if (index == tileImageDrawables.size()) {
                tileImageDrawables.add(pair);
            } else if (index < tileImageDrawables.size()) {
                tileImageDrawables.add(index, pair);
            } else {
                // fill the gaps with nulls
                for (int i = tileImageDrawables.size(); i < index; ++i) {
                    tileImageDrawables.add(i, null);
                }
                tileImageDrawables.add(index, pair);
            }
        }
    }

    /**
     * Prepares the drawable of the frame for the specified index.
     * 
     * @param c
     *            the application context
     * @param index
     *            the index of the frame to prepare
     */
    public synchronized void prepareForBinding(Context c, int index) {
        // If the slot is null or its drawable is missing, prepared becomes null, and
        // bindFrameDrawable then shows no marker. An index out of range or a cleared item leaves
        // prepared as it was.
        if (tileImageDrawables != null
                && index < tileImageDrawables.size() && !cleanedForRemoval) {
            Pair<Long, TileImageDrawable> pair = tileImageDrawables
                    .get(index);
            if (pair != null) {
                Drawable d = pair.second.getDrawable();
                if (d != null) {
                    prepared = d;
                    return;
                }
                Log.e(TAG, "Cannot get the tile bitmap from the internal storage file '"
                                        + pair.second + "'.");
            } else {
                Log.e(TAG, "Failed to prepare a tile for binding: the file for index "
                                + index + " is null.");
            }
            prepared = null;
        }
    }

    /**
     * Sets tile's bitmap according to the specified index.
     * <p>
     * A {@link TileOverlayItem} expects {@link #prepareForBinding(Context, int)}
     * to be called before this method.
     * 
     * @param index
     *            the index of the frame to display - must correspond to the
     *            value passed into {@link #prepareForBinding(Context, int)}
     *            before.
     */
    public synchronized void bindFrameDrawable(int index) {
        if (tileImageDrawables != null
                && index < tileImageDrawables.size() && !cleanedForRemoval) {
            Pair<Long, TileImageDrawable> pair = tileImageDrawables
                    .get(index);
            if (pair != null) {
                // The prepared drawable becomes the marker and takes the frame's time. Prepared is
                // reset so that recyclePrepared cannot recycle the bitmap now on screen.
                Drawable cached = getMarker(0);
                setMarker(prepared);
                tileTime = tileImageDrawables.get(index).first;
                prepared = null;
                recycleDrawable(cached);
            } else {
                // release prepared bitmap
                recyclePrepared();
                Log.e(TAG, "Failed to bind a tile bitmap to a frame: the file for index "
                                + index + " is null.");
            }
        }
    }

    /**
     * Removes all imagery information from the tile.
     */
    public synchronized void clearImagery(boolean forRemoval) {
        // The marker is detached before its bitmap is recycled. With forRemoval the frame list is
        // dropped and the flag blocks new imagery. Clearing with false lifts the flag again.
        Drawable cachedDrw = getMarker(0);
        setMarker(null);
        recycleDrawable(cachedDrw);
        if (tileImageDrawables != null) {
            if (forRemoval) {
                tileImageDrawables = null;
            } else if (!tileImageDrawables.isEmpty()) {
                tileImageDrawables.clear();
            }
            recyclePrepared();
        }
        cleanedForRemoval = forRemoval;
    }

    
    public LayerTransparency getTransparency() {
        return transparency;
    }

    public void setTransparency(LayerTransparency transparency) {
        this.transparency = transparency;
    }

    /**
     * Returns frame's time by frame's index.
     * 
     * @param index
     *            the index of the frame interested in
     * @return the frame's time, or {@code 0} if the index is above the last one
     *         or the frame time is not set.
     */
    public synchronized long getFrameTime(int index) {
        if (tileImageDrawables != null
                && index < tileImageDrawables.size()) {
            Pair<Long, TileImageDrawable> pair = tileImageDrawables.get(index);
            // Null slots left by gap filling report 0.
            return pair != null && pair.first != null ? pair.first : 0;
        }
        return 0;
    }

    /**
     * Deletes all frames with index greater the specified one from the memory.
     * 
     * @param index
     *            the index of the last frame which be kept in the memory
     */
    public synchronized void removeFramesAfter(int index) {
        if (tileImageDrawables != null && !tileImageDrawables.isEmpty()) {
            // Walks down from the end so each removal leaves the indices still to visit unchanged.
            // An index of -1 empties the list.
            for (int i = tileImageDrawables.size() - 1; i > index; --i) {
                tileImageDrawables.remove(i);
            }
        }
    }

    /**
     * Checks if the static bitmap is set to the tile.
     * 
     * @return {@code true} if drawable is set, {@code false} otherwise
     */
    public boolean isDrawableSet() {
        return getMarker(0) != null;
    }

    private Field geoField;

    /**
     * Writes the position through the reflected field. An equal point is skipped, and a null point
     * is written as given.
     */
    public void setGeoPoint(GeoPoint point) {
        if (point != null) {
            if (point.equals(mPoint)) {
                return;
            }
        }
        try {
            geoField.set(this, point);
        } catch (IllegalArgumentException e) {
            Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
        } catch (IllegalAccessException e) {
            Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
        }
    }

    /**
     * @see android.graphics.drawable.Drawable#setBounds(int, int, int, int)
     */
    public void setBounds(int left, int top, int right, int bottom) {
        // The bounds are kept so that markers set later get them in setMarker.
        bounds.set(left, top, right, bottom);
        if (mMarker != null) {
            mMarker.setBounds(bounds);
        }
    }
    
    private void setupGeoField() {
        try {
            geoField = OverlayItem.class.getDeclaredField("mPoint");
            geoField.setAccessible(true);
        } catch (SecurityException e) {
            Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
        } catch (NoSuchFieldException e) {
            Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
        }
    }
 
    /**
     * Recycles the bitmap from the drawable in the BitmapRecycler.
     */
    private static void recycleDrawable(Drawable cachedDrw) {
    	// Only bitmap drawables and layer drawables are recycled, and every layer must be a
    	// BitmapDrawable or the cast throws. Other types are left alone.
    	if (cachedDrw != null) {
    		if (cachedDrw instanceof BitmapDrawable) {
    			BitmapRecycler.getRecycler()
    			.scheduleRecycling(((BitmapDrawable)cachedDrw).getBitmap());
    		} else if (cachedDrw instanceof LayerDrawable) {
    			LayerDrawable combined = (LayerDrawable)cachedDrw;
    			for (int i = 0; i < combined.getNumberOfLayers(); ++i) {
    				 BitmapDrawable src = (BitmapDrawable)combined.getDrawable(i);
    				 BitmapRecycler.getRecycler()
    				 	.scheduleRecycling(src.getBitmap());
    			}
    		}
        }
    }

    private void recyclePrepared() {
        if (prepared != null) {
            recycleDrawable(prepared);
            prepared = null;
        }
    }

    @Override
    public void onDestroy() {
        // Clears for removal, so later imagery calls recycle or ignore their input.
        clearImagery(true);
        tileDescriptor = null;
    }
}
