/*
 * Checks that the map screen's tile overlay places every tile item at the north-west pixel corner
 * of its tile. The test starts the activity and draws the map once onto an off-screen bitmap. It
 * then reads the overlay's item list by reflection. Each item's projected pixel is compared
 * against a grid that steps 256 px from the top-left tile. The test also checks that every tile
 * uses the map's zoom level and that the tiles reach the right and bottom edges of the view.
 */
package com.belronor.android.framework.ui.overlay.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MapAuxiliaryFragment;
import com.belronor.android.weather.ui.MasterActivity;
import com.google.android.maps.Overlay;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tiles of the map screen: one item per visible tile, each at the north-west corner of its tile,
 * so that its 256 pixel square fills the tile.
 */
@RunWith(RobolectricTestRunner.class)
public class TileOverlayItemTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @SuppressWarnings("unchecked")
    @Test
    public void eachTileItemSitsAtItsTileCorner() throws Exception {
        MasterActivity activity = Master.start();
        WSIMapView map = Master.find(activity.getWindow().getDecorView(), WSIMapView.class);
        // The whole map is drawn into a bitmap the size of the view, so the overlays run a draw
        // pass before their items are read.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

        // This stays null when no overlay is declared inside MapAuxiliaryFragment; the isEmpty
        // call below then throws and fails the test.
        List<TileOverlayItem> items = null;
        for (Overlay overlay : map.getOverlays()) {
            // The tile overlay is recognised by its enclosing class, not by its type; if several
            // overlays match, the last one wins.
            if (overlay.getClass().getEnclosingClass() == MapAuxiliaryFragment.class) {
                // The map screen's tile overlay keeps its items to itself.
                Field drawOrder = overlay.getClass().getDeclaredField("drawOrder");
                drawOrder.setAccessible(true);
                items = (List<TileOverlayItem>) drawOrder.get(overlay);
            }
        }
        assertFalse(items.isEmpty());

        // The top-left tile is the one with the smallest x + y. For example, tiles (10,20),
        // (11,20) and (10,21) give sums 30, 31 and 31, so (10,20) is chosen; a tie keeps the
        // earlier item.
        TileOverlayItem first = items.get(0);
        for (TileOverlayItem item : items) {
            TileDescriptor d = item.getTileDescriptor();
            if (d.getX() + d.getY() < first.getTileDescriptor().getX() + first.getTileDescriptor().getY()) {
                first = item;
            }
        }
        Point origin = map.getProjection().toPixels(first.getPoint(), null);
        // The top left tile holds the top left corner of the map.
        assertTrue(origin.toString(), origin.x <= 0 && origin.x > -256 && origin.y <= 0 && origin.y > -256);
        // Both start at MIN_VALUE so that the first max takes the first tile's far edge.
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (TileOverlayItem item : items) {
            TileDescriptor d = item.getTileDescriptor();
            assertEquals(map.getZoomLevel(), d.getZoomLevel());
            Point p = map.getProjection().toPixels(item.getPoint(), null);
            // The expected pixel is the origin plus 256 per tile step. With origin (-40,-100), a
            // tile one column right and two rows down must sit at (216,412), within 1 px for
            // rounding.
            assertEquals(origin.x + 256 * (d.getX() - first.getTileDescriptor().getX()), p.x, 1);
            assertEquals(origin.y + 256 * (d.getY() - first.getTileDescriptor().getY()), p.y, 1);
            // These are the right and bottom edges of this tile's 256 px square.
            right = Math.max(right, p.x + 256);
            bottom = Math.max(bottom, p.y + 256);
        }
        // Together the tiles cover the map.
        assertTrue(right >= map.getWidth() && bottom >= map.getHeight());
    }
}
