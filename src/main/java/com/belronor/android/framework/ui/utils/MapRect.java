/*
 * Stores a geographic box in four public ints and answers overlap, containment and center
 * questions about it, treating longitude as circular. Every longitude test first unrolls the east
 * edge with eastEdge so that it lies at or east of the west edge. It then compares against the
 * other value shifted by minus one, zero and plus one full turn. Latitude is never wrapped. The
 * box also passes between components as a Parcelable, writing and reading its four edges in one
 * fixed order.
 */
package com.belronor.android.framework.ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

/**
 * A geographic box in microdegrees (E6): left and right are longitudes (west and east edge), top and
 * bottom are latitudes with top the northern edge, so top >= bottom, unlike android.graphics.Rect.
 * A box whose right edge is west of its left edge crosses the 180th meridian.
 */
public class MapRect implements Parcelable {
    /**
     * One full circle of longitude in microdegrees, kept as long so the shifted sums are computed
     * in long arithmetic.
     */
    private static final long FULL_TURN_E6 = 360000000L;

    public int left;
    public int top;
    public int right;
    public int bottom;

    public MapRect() {
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * True when both boxes share a point; edges touching count.
     */
    public boolean intersects(MapRect other) {
        if (other == null) {
            return false;
        }
        // Latitude is tested first: the boxes miss when one lies wholly north of the other.
        if (top < other.bottom || other.top < bottom) {
            return false;
        }
        long otherRight = eastEdge(other.left, other.right);
        long thisRight = eastEdge(left, right);
        // The other box is tried one turn west, in place and one turn east, so boxes on either side of
        // the 180th meridian are found.
        for (long shift = -FULL_TURN_E6; shift <= FULL_TURN_E6; shift += FULL_TURN_E6) {
            // Worked example: this box 170E6..-170E6 unrolls to 170E6..190E6, and the other box
            // -175E6..-172E6 shifted east by 360E6 becomes 185E6..188E6. Both tests hold, so the
            // result is true.
            if (left <= otherRight + shift && other.left + shift <= thisRight) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the point lies inside the box or on its edge.
     */
    public boolean contains(GeoPoint point) {
        if (point == null) {
            return false;
        }
        int latitude = point.getLatitudeE6();
        if (latitude > top || latitude < bottom) {
            return false;
        }
        long thisRight = eastEdge(left, right);
        long longitude = point.getLongitudeE6();
        for (long shift = -FULL_TURN_E6; shift <= FULL_TURN_E6; shift += FULL_TURN_E6) {
            // A point at -175E6 in the box 170E6..-170E6 matches on the +360E6 shift, because
            // 185E6 lies within 170E6..190E6.
            if (left <= longitude + shift && longitude + shift <= thisRight) {
                return true;
            }
        }
        return false;
    }

    public int getLatitudeSpan() {
        return top - bottom;
    }

    public GeoPoint getCenter() {
        // left is an int and eastEdge returns a long, so the sum is long. The midpoint can land
        // past 180E6: 175E6..-165E6 unrolls to 175E6..195E6 with midpoint 185E6, which the next
        // step folds back to -175E6.
        long center = (left + eastEdge(left, right)) / 2;
        if (center > FULL_TURN_E6 / 2) {
            center -= FULL_TURN_E6;
        }
        return new GeoPoint((top + bottom) / 2, (int) center);
    }

    /**
     * The east edge unrolled past the west one, e.g. left 170E6, right -170E6 gives 190E6.
     */
    private static long eastEdge(int left, int right) {
        return right < left ? right + FULL_TURN_E6 : right;
    }

    @Override
    public String toString() {
        return "MapRect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(right);
        out.writeInt(bottom);
    }

    public static final Parcelable.Creator<MapRect> CREATOR = new Parcelable.Creator<MapRect>() {
        @Override
        public MapRect createFromParcel(Parcel in) {
            MapRect rect = new MapRect();
            // Java evaluates arguments left to right, so the four reads yield left, top, right and
            // bottom in the same order writeToParcel wrote them.
            rect.set(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            return rect;
        }

        @Override
        public MapRect[] newArray(int size) {
            return new MapRect[size];
        }
    };
}
