package com.belronor.android.framework.wxdata.tiles;

import android.content.Context;
import android.util.Log;

import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This component manages caching tiles images to flash, loading tiles images
 * from flash and deleting old tiles images from flash.
 */
public class TileCachingManager {
	/**
	 * Cached images names in flash start from: _t_ specific file
	 * extension: .png
	 */
	private static final String IMG_FILE_EXT = ".png";

	/**
	 * Only an initial capacity for each generations list; lists grow past it as needed.
	 */
	private static final int LOOPING_MODE_APPROX_TILES = 12;

	/**
	 * Index of what is on flash: layer ID to tile descriptor to the tile times (generations)
	 * written for that tile. Each entry matches a file named by getFileName, so changes here must
	 * delete or rename files in step.
	 */
	private final Map<String, Map<TileDescriptor, List<Long>>> cache = new HashMap<String, Map<TileDescriptor, List<Long>>>();;

	private final Context appContext;

	public TileCachingManager(Context context) {
		this.appContext = context;
	}

	// Public methods
	// --------------------------------------------------------------------------------------------------------
	/**
	 * Check if the specified tile is in flash cache for all the given layers
	 * 
	 * @param activeLayerList
	 *            layer IDs to check
	 * @param tileDescriptor
	 *            tile object descriptor
	 * @return <code>boolean</code> true if cached for every layer, false -
	 *         otherwise
	 */
	public synchronized boolean isInCache(final Set<String> activeLayerList,
			final TileDescriptor tileDescriptor) {

		// An empty layer set leaves this true, so a tile counts as cached when no layers are
		// given.
		boolean result = true;
		for (String layerID : activeLayerList) {
			final Map<TileDescriptor, List<Long>> cacheMap = cache.get(layerID);

			if (cacheMap != null && cacheMap.containsKey(tileDescriptor)) {
				continue;
			} else {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Checks if a tile image frame is available in cache storage
	 * 
	 * @param layerName
	 *            layer name
	 * @param tileDescriptor
	 *            tile object descriptor
	 * @param tileTime
	 * 
	 * @return <code>String</code> file url for found tile image or null
	 */
	synchronized String getTileImageFile(final String layerName,
			final TileDescriptor tileDescriptor, final long tileTime) {

		String result = null;

		if (tileDescriptor != null) {

			final Map<TileDescriptor, List<Long>> cacheMap = cache
					.get(layerName);
			final List<Long> generations = cacheMap != null ? cacheMap
					.get(tileDescriptor) : null;
			// we could not find it in case of: * absent layers at the beginning
			// * when you switch between static layers * for videos tiles there
			// could be generations, that they didn't use yet:
			// times.contains(tileTime)
			if (generations != null && generations.contains(tileTime)) {
				// Only times recorded in the index are returned; the file itself is not checked
				// here. containsCachedData does that.
				result = getFileName(layerName, tileDescriptor, tileTime);
			}

		}

		return result;
	}

	TileImageDrawable getTileImageDrawable(final Set<String> layersNames,
			final TileDescriptor tileDescriptor, final long tileTime) {

		TileImageDrawable result = null;
		if (layersNames != null && layersNames.size() > 0) {
			// Sub-images are added in the iteration order of layersNames, which later sets the
			// stacking order. Returns null when the set is null or empty, or when any single layer
			// lacks this generation, so callers never get a partial tile.
			result = new TileImageDrawable(appContext);

			for (String layerId : layersNames) {

				String tileFileName = getTileImageFile(layerId, tileDescriptor,
						tileTime);
				if (null == tileFileName) {
					// data for the specified layerId is corrupted or not found
					result = null;
					break;
				}

				result.addSubImageFile(tileFileName);

			}

		}

		return result;

	}

	byte[] getTileImageBytes(final String layerName,
			final TileDescriptor tileDescriptor, final long tileTime) {

		return ServiceUtils.readBytesErrorFree(appContext,
				getTileImageFile(layerName, tileDescriptor, tileTime));
	}

	boolean containsCachedData(final TileImageDrawable tileImageDrawable) {

		// True only when every sub-image file can be read back; a drawable with no sub-images
		// counts as cached.
		boolean result = false;

		if (tileImageDrawable != null) {

			result = true;
			for (String subImageFile : tileImageDrawable.getSubImageFiles()) {

				if (ServiceUtils
						.readBytesErrorFree(appContext, subImageFile) == null) {
					result = false;
					break;
				}

			}
		}

		return result;
	}

	/**
	 * Put tile image data to cache storage
	 * 
	 * @param layerName
	 *            layer name
	 * @param tileDescriptor
	 *            tile object descriptor
	 * @param tileTime
	 * @param imgData
	 *            tile image data to save
	 * @return <code>String</code> file url for saved tile image or null
	 */
	public synchronized String putTileImageToCache(final String layerName,
			final TileDescriptor tileDescriptor, final byte[] imgData,
			final long tileTime) {

		String result = null;

		if (layerName != null && tileDescriptor != null && imgData != null) {

			try {
				// The file is written before its time is recorded, so a failed write leaves the
				// index unchanged and the method returns null.
				String fileName = getFileName(layerName, tileDescriptor,
						tileTime);
				ServiceUtils.writeBytes(appContext, imgData, fileName);
				addTileTimeToTileCacheGenerations(layerName, tileDescriptor,
						tileTime);
				result = fileName;
			} catch (Throwable e) {
				Log.e(TileCachingManager.class.getSimpleName(),
						"Failed to write a new image file: " + e);
			}

		}

		return result;
	}

	// Private methods
	// --------------------------------------------------------------------------------------------------------
	/**
	 * Adds tile image file into list of generations
	 * 
	 * @param layerName
	 *            layer Name
	 * @param tileDescriptor
	 *            tile object descriptor
	 * @param tileTime
	 *            tile image time
	 */
	private void addTileTimeToTileCacheGenerations(final String layerName,
			final TileDescriptor tileDescriptor, final long tileTime) {

		Map<TileDescriptor, List<Long>> cacheMap = cache.get(layerName);
		if (cacheMap == null) {
			cacheMap = new HashMap<TileDescriptor, List<Long>>();
			final List<Long> generations = new ArrayList<Long>(
					LOOPING_MODE_APPROX_TILES);
			generations.add(tileTime);
			cacheMap.put(tileDescriptor, generations);
			cache.put(layerName, cacheMap);
		} else {
			final List<Long> generations = cacheMap.get(tileDescriptor);
			if (generations == null) {
				final List<Long> times = new ArrayList<Long>(
						LOOPING_MODE_APPROX_TILES);
				times.add(tileTime);
				cacheMap.put(tileDescriptor, times);
			} else if (!generations.contains(tileTime)) {
				generations.add(tileTime);
			}
		}
	}

	/**
	 * Generate a tile image file name for the cache storage
	 * 
	 * @param layerName
	 *            layer name
	 * @param tileDescriptor
	 *            tile object descriptor
	 * @param tileTime
	 *            tile image time
	 * @return tile image file name
	 */
	private String getFileName(final String layerName,
			final TileDescriptor tileDescriptor, final long tileTime) {
		// The "_t_" prefix is what cleanAll and the storage threshold check match on. Example:
		// layer "radar", x 3, y 5, zoom 7, time 1000 gives "_t_radar_3_5_7_1000.png".
		return "_t_" + layerName + "_" + tileDescriptor.getX() + "_"
				+ tileDescriptor.getY() + "_" + tileDescriptor.getZoomLevel()
				+ "_" + tileTime + IMG_FILE_EXT;
	}

	/**
	 * Remove tile object image generations from flash
	 * 
	 * @param layerName
	 *            layer name
	 * @param tileDescriptor
	 *            tile object descriptor
	 */
	private void removeTileCache(final String layerName,
			final TileDescriptor tileDescriptor) {
		Map<TileDescriptor, List<Long>> cacheMap = cache.get(layerName);
		List<Long> times = cacheMap.get(tileDescriptor);
		if (times != null) {
			for (Long timeItem : times) {
				ServiceUtils.deleteFile(appContext,
						getFileName(layerName, tileDescriptor, timeItem));
			}
			// Deletes every generation file of the tile and drops the tile from its layer map; the
			// layer entry itself stays, possibly empty.
			times.clear();
			cacheMap.remove(tileDescriptor);
		}
	}

	// Public API for cleaning of the cache
	// --------------------------------------------------------------------------------------------------------
	/**
	 * Remove all tile object images before specified timeStamp
	 * 
	 * @param timeStamp
	 *            nothing is removed if value equals 0
	 */
	synchronized void dropOldTiles(final long timeStamp) {
		if (timeStamp == 0) {
			return;
		} else {
			// Drop old tile generations or do nothing if there are no old ones.
			for (String layerID : cache.keySet()) {
				Map<TileDescriptor, List<Long>> layerCache = cache.get(layerID);
				// Removals are collected and applied after each loop so the maps and lists are not
				// changed while they are being iterated.
				List<TileDescriptor> layerCacheEntriesToRemove = new ArrayList<TileDescriptor>();
				List<Long> generationsToRemove = new ArrayList<Long>();
				for (TileDescriptor tileDescriptor : layerCache.keySet()) {

					List<Long> generations = layerCache.get(tileDescriptor);
					if (generations != null) {
						for (Long timeItem : generations) {
							// Only strictly older times are dropped; a generation equal to
							// timeStamp is kept. A tile left with no generations is removed from
							// its layer map.
							if (timeItem < timeStamp) {
								generationsToRemove.add(timeItem);
								ServiceUtils
										.deleteFile(
												appContext,
												getFileName(layerID,
														tileDescriptor,
														timeItem));
							}
						}
						// if the generations list changed, drop the tile entry
						// once it has no generations left
						if (!generationsToRemove.isEmpty()) {
							for (Long element : generationsToRemove) {
								generations.remove(element);
							}
							if (generations.isEmpty()) {
								layerCacheEntriesToRemove.add(tileDescriptor);
							}
							generationsToRemove.clear();
						}
					}
				}
				for (TileDescriptor tileDescriptor : layerCacheEntriesToRemove) {
					layerCache.remove(tileDescriptor);
				}
			}
		}
	}

	/**
	 * Remove tiles that are not placed in the specified 'activeStaticTiles'
	 * list
	 * 
	 * @param activeStaticTiles
	 *            static items to keep cache for
	 */
	public synchronized void removeCachedTiles(
			final List<TileOverlayItem> activeStaticTiles) {

		if (!cache.isEmpty()) {
			if (activeStaticTiles == null || activeStaticTiles.isEmpty()) {
				// delete all tiles
				cleanAll();
			} else {

				List<TileDescriptor> activeTileDescriptors = new ArrayList<TileDescriptor>(
						activeStaticTiles.size());
				for (TileOverlayItem tileObject : activeStaticTiles) {
					activeTileDescriptors.add(tileObject.getTileDescriptor());
				}

				for (String layerId : cache.keySet()) {
					Map<TileDescriptor, List<Long>> layerCache = cache
							.get(layerId);

					// Iterates over a copy of the keys because removeTileCache removes entries
					// from layerCache.
					List<TileDescriptor> tiledescriptors = new ArrayList<TileDescriptor>(
							layerCache.keySet());
					for (TileDescriptor tileDescriptor : tiledescriptors) {
						// remove all the tiles that are not active
						if (!activeTileDescriptors.contains(tileDescriptor)) {
							removeTileCache(layerId, tileDescriptor);
						}
					}
				}
			}
		}
	}

	/**
	 * Remove all tile objects stored in cache
	 */
	public synchronized void cleanAll() {
		cache.clear();
		// Clears the index first, then deletes every app file with the "_t_" prefix, including
		// files the index does not list.
		for (String fileName : appContext.fileList()) {
			if (fileName.startsWith("_t_")) {
				ServiceUtils.deleteFile(appContext, fileName);
			}
		}
	}

	/**
	 * Checks whether the cache storage threshold has been exceeded
	 * 
	 * @return <code>boolean</code> true if exceeded, false - otherwise
	 */
	public boolean isCacheStorageThresholdExceeded() {

		// The threshold is 20 * 1024 * 1024 = 20,971,520 bytes, as reported by getUsedSize for the
		// "_t_" prefix.
		return ServiceUtils.getUsedSize(appContext, "_t_") > 20 * 1024 * 1024;

	}

}
