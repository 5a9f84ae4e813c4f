/*
 * Holds the immutable grid position of one tile and gives it value equality, so it can serve as a
 * key in hash maps and sets.
 */
package com.belronor.android.framework.wxdata.tiles;

/**
 * The position of one map tile: x and y in the tile grid of its zoom level.
 */
public class TileDescriptor {
    private final int x;
    private final int y;
    private final int zoomLevel;

    public TileDescriptor(int x, int y, int zoomLevel) {
        this.x = x;
        this.y = y;
        this.zoomLevel = zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public int hashCode() {
        // For x=1, y=2, zoom 3: 31+1=32, then 32*31+2=994, then 994*31+3=30817.
        int result = 31 + x;
        result = 31 * result + y;
        return 31 * result + zoomLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileDescriptor)) {
            return false;
        }
        TileDescriptor other = (TileDescriptor) obj;
        return x == other.x && y == other.y && zoomLevel == other.zoomLevel;
    }

    @Override
    public String toString() {
        return "TileDescriptor [x=" + x + ", y=" + y + ", z=" + zoomLevel + "]";
    }
}
