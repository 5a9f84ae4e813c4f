package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.utils.ExecuteActionUtils;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Downloads one tile for every active layer and stores each layer image in the cache under one
 * shared tile time. It then hands the result to the subclass for binding. Subclasses supply the
 * URL, the time and the binding.
 */
abstract class TileDownloadTask implements Runnable {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Actions executor
	 */
	private ExecuteActionUtils.IActionExecutor actionExecutor = ExecuteActionUtils
			.createActionExecutor();

	/**
	 * Tile object for downloading
	 */
	private final TileOverlayItem tileObject;
	/**
	 * Tiles downloading requests processor
	 */
	private final TileUpdatingRequestProcessor requestProcessor;
	/**
	 * Downloading finished state
	 */
	private boolean isFinished;
	/**
	 * Canceled task state
	 */
	volatile boolean isCanceled;

	private Set<String> activeLayerIDsInDrawingSequence;

	/**
	 * Downloading tile action descriptor
	 */
	private ExecuteActionUtils.IAction tileDownloadAction;

	/**
	 * 
	 * @param tileObject
	 *            - tile object for downloading
	 * @param requestProcessor
	 *            - listener for notifications on downloading progress
	 * 
	 */
	public TileDownloadTask(TileOverlayItem tileObject,
			TileUpdatingRequestProcessor requestProcessor,
			Set<String> activeLayerIDsInDrawingSequence) {

		this.tileObject = tileObject;
		this.requestProcessor = requestProcessor;
		this.activeLayerIDsInDrawingSequence = activeLayerIDsInDrawingSequence;

		tileDownloadAction = new ExecuteActionUtils.IAction() {

			private TileDescriptor descriptor = tileObject.getTileDescriptor();
			private OverlayDataHolder overlayDataHolder = TileDownloadTask.this.requestProcessor
					.getTileBindingService().getOverlayDataHolder();
			private TileCachingManager cacheManager = TileDownloadTask.this.requestProcessor
					.getTileBindingService().getCacheManager();
			//a special counter for detecting whether we should try to update
			//layers from server. We allow maximum 8 tries
			private int tileMapsUpdatesCount = 0;

			@Override
			public void perform() throws Throwable {

				// download and put at the cache if it's possible
				if (!isCanceled()) {

					Map<String, String> urlsForLayers = getDownloadURLs(
							descriptor, overlayDataHolder,
							activeLayerIDsInDrawingSequence);

					// A null map means some layer had no URL; the task ends as unsuccessful, which
					// also marks it canceled.
					if (urlsForLayers == null) {
						Log.d(TAG,
								"Could not get the tile download URL. The task was canceled.");
						notifyTaskFinished(false);
					} else {
							// Read once so all layers of this tile are stored under the same time.
							// The per-time lookups in TileCachingManager need this to find a
							// complete tile.
							long tileTime = getTileTime(overlayDataHolder);

						TileImageDrawable newTileImage = new TileImageDrawable(
								overlayDataHolder.getAppContext());
						for (Map.Entry<String, String> layerEntry : urlsForLayers
								.entrySet()) {

							if (!isCanceled()) {
								byte[] imgData = WSIServerConnector
										.getConnector().loadBytes(
												layerEntry.getValue());
								// Never false: a bad image throws BitmapCorruptedException, which
								// ends this perform before later layers are loaded.
								if (checkBitmapBytes(imgData)) {
									newTileImage
											.addSubImageFile(cacheManager
													.putTileImageToCache(
															layerEntry.getKey(),
															descriptor,
															imgData, tileTime));
								}
							}
						}

						// A task canceled during the downloads does not bind the image; files
						// already written stay in the cache.
						if (!isCanceled()) {
							checkAndBindTileImageDrawable(tileObject,
									newTileImage, tileTime, cacheManager,
									activeLayerIDsInDrawingSequence);
							notifyTaskFinished(true);
						}
						tileMapsUpdatesCount = 0;
					}

				}

			}

			@Override
			public void onFailedToPerformAction(Throwable failureReason) {

				// A missing resource behind a ConnectionException triggers a refresh of the tile
				// maps from the server, at most 8 times until the counter is reset.
				if (failureReason instanceof ConnectionException
						&& failureReason.getCause() instanceof FileNotFoundException
						//there could be some unlimited enumeration so better to limit it
						&& tileMapsUpdatesCount < 8) {
					tileMapsUpdatesCount++;
					overlayDataHolder.updateTileMapsFromServer();
				} else if (failureReason instanceof OutOfMemoryError) {
					System.gc();
				}

			}

			@Override
			public String getActionDescription() {
				return "download tile image";

			}

		};

	}

	/**
	 * Get tile object for downloading
	 * 
	 * @return overlay item
	 */
	public TileOverlayItem getTileItem() {
		return tileObject;
	}

	/**
	 * Checks whether the task is finished
	 * 
	 * @return <code>boolean</code> true if finished, false - otherwise
	 */
	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * Checks whether the task is canceled
	 * 
	 * @return <code>boolean</code> true if canceled, false - otherwise
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Stop downloading tile
	 */
	public void setCanceled() {
		isCanceled = true;
	}

	/**
	 * Notify download controller that task is finished
	 * 
	 * @param wasSuccessful
	 *            - true if finished successfully, false - otherwise
	 */
	private void notifyTaskFinished(boolean wasSuccessful) {
		isFinished = true;
		if (!wasSuccessful) {
			// An unsuccessful finish is also reported as canceled, so callers checking isCanceled
			// see failed tasks too.
			isCanceled = true;
		}
		getRequestProcessor().taskFinished(this);
	}

	// Public methods
	// --------------------------------------------------------------------------------------------------------
	@Override
	public void run() {
		try {

			actionExecutor.executeAction(tileDownloadAction, 10, 0);

		} catch (final Throwable thr) {
			final String thrMsg = thr.getMessage();

			// Anything escaping the executor is logged by type and the task is finished as
			// unsuccessful, so the request processor is still notified.
			processThrowabel(thr, "The downloaded tile image is corrupted",
					thrMsg, "Memory limit has reached: " + thrMsg);

			notifyTaskFinished(false);
		}
	}

	/**
	 * Check if the downloaded bitmap is valid
	 * 
	 * @param bytes
	 *            - bytes array of downloaded bitmap
	 * @return <code>boolean</code> true if the bitmap is valid, false -
	 *         otherwise
	 * @throws BitmapCorruptedException
	 *             thrown if the bitmap is corrupted
	 */
	private boolean checkBitmapBytes(final byte[] bytes)
			throws BitmapCorruptedException {
		if (!ServiceUtils.checkBitmap(bytes)) {
			throw new BitmapCorruptedException();
		}
		return true;
	}

	private Map<String, String> getDownloadURLs(final TileDescriptor descriptor,
			OverlayDataHolder mapHolder, Set<String> layerList) {

		// LinkedHashMap keeps the layer set's order, so sub-images are added in drawing sequence.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String layerName : layerList) {

			String layerTileMapDownloadURL = getDownloadUrl(descriptor,
					mapHolder, layerName);
			if (layerTileMapDownloadURL == null) {
				result = null;
				break;
			}

			result.put(layerName, layerTileMapDownloadURL);
		}

		return result;
	}

	private void processThrowabel(Throwable thr,
			String birmapCorruptedErrMsg, String connectionErrMsg,
			String outOfMemErrMsg) {
		if (thr instanceof BitmapCorruptedException) {
			Log.e(TAG, "Tile downloading was canceled due to the error:"
					+ birmapCorruptedErrMsg, thr);
		} else if (thr instanceof ConnectionException) {
			Log.e(TAG, "Tile downloading was canceled due to the error:"
					+ connectionErrMsg, thr);
		} else if (thr instanceof OutOfMemoryError) {
			Log.e(TAG, "Tile downloading was canceled due to the error:"
					+ outOfMemErrMsg, thr);
		} else {
			Log.e(TAG, "Tile downloading was canceled due to the unknown error",
					thr);
		}

	}

	public TileUpdatingRequestProcessor getRequestProcessor() {
		return requestProcessor;
	}

	abstract protected void checkAndBindTileImageDrawable(
			TileOverlayItem tileObject, TileImageDrawable newTileImage,
			long tileTime, TileCachingManager cacheManager,
			Set<String> layerIDsInDrawingSequence)
			throws BitmapCorruptedException;

	abstract protected String getDownloadUrl(final TileDescriptor descriptor,
			OverlayDataHolder mapHolder, String layerId);

	abstract protected long getTileTime(OverlayDataHolder overlayDataHolder);

}
