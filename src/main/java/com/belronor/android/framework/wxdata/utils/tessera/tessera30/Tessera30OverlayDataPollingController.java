/*
 * Restarts tile-map polling when the layer changes. If the current polling thread is alive and not
 * interrupted, it is unpaused and rescheduled. Otherwise a new TileMapsPollingThread is created
 * with 60000L and this controller, then started.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataPollingController;

public class Tessera30OverlayDataPollingController extends OverlayDataPollingController {

	public Tessera30OverlayDataPollingController(MapDataSettings settings, Tessera30OverlayDataHolder overlayDataHolder){
		super(settings, overlayDataHolder);
	}

	@Override
	public boolean updateTileMapsPolling(Layer newLayer) {
		// An interrupted or dead thread cannot be resumed, so either condition falls through to
		// creating a replacement.
		if(tileMapsPollingTask != null && tileMapsPollingTask.isAlive() && !tileMapsPollingTask.isInterrupted()){
			tileMapsPollingTask.setPaused(false);
			tileMapsPollingTask.reschedule();
		} else {
			// tileMapsPollingTask is not running, need to start polling task
			tileMapsPollingTask = new TileMapsPollingThread(60000L, this);
			tileMapsPollingTask.start();
		}
		return true;
	}

}
