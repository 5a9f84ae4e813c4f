/*
 * Gives the warning overlay both the WatchWarningArea items it draws and one MapRect around all of
 * them, extending the generic holder of WatchWarningBox items.
 */
package com.belronor.android.framework.ui.overlay.item.warning;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;

import java.util.List;

/**
 * Holds the watch and warning areas to draw and the box around all of them.
 */
public interface IWatchWarningAreasHolder extends IGeoOverlayItemsHolder<WatchWarningBox> {

    /**
     * @return the box around every area's polygon, or null when there is none
     */
    MapRect getActualBoundingBox();

    List<WatchWarningArea> getWarchWarningAreas();
}
