/*
 * Collects the cached file names of one tile's per-layer images and turns them into a drawable.
 * Names keep insertion order without duplicates, so the first added file is drawn at the bottom.
 * getDrawable decodes each file, while isDrawableCorrupted only checks each file's raw bytes.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class TileImageDrawable {

	private Set<String> subImagesFiles = new LinkedHashSet<String>();

	private Context appContext;

	TileImageDrawable(Context context) {
		this.appContext = context;
	}

	void addSubImageFile(String imageFileName) {
		subImagesFiles.add(imageFileName);
	}

	Set<String> getSubImageFiles() {

		return subImagesFiles;
	}

	public Drawable getDrawable() {
		Drawable tileDrawable = null;

		String[] subImagesFilesArr = subImagesFiles.toArray(new String[0]);

		// Several files give a LayerDrawable with one layer per file in insertion order, one file
		// gives a plain BitmapDrawable, and no files leave the result null.
		if (1 < subImagesFilesArr.length) {

			BitmapDrawable[] imageLayers = new BitmapDrawable[subImagesFilesArr.length];
			for (int i = 0; i < imageLayers.length; i++) {
				Bitmap subBitmap = ServiceUtils.getBitmapFromFileErrorFree(
						appContext, subImagesFilesArr[i]);
				if (subBitmap == null) {
					// One unreadable file discards the whole tile, so bitmaps already loaded for
					// earlier layers are recycled first.
					recycleBitmaps(imageLayers);
					return null;
				} else {
					imageLayers[i] = new BitmapDrawable(subBitmap);
				}

			}
			
			tileDrawable = new LayerDrawable(imageLayers);

		} else if (1 == subImagesFilesArr.length) {
			Bitmap subBitmap = ServiceUtils.getBitmapFromFileErrorFree(
					appContext, subImagesFilesArr[0]);
			if (subBitmap != null) {
				tileDrawable = new BitmapDrawable(appContext.getResources(),
						subBitmap);
			}
		}

		return tileDrawable;
	}

	public boolean isDrawableCorrupted() {
		boolean result = false;

		for (String subImageFile : subImagesFiles) {
			byte[] imageBites = ServiceUtils.readBytesErrorFree(appContext,
					subImageFile);
			// Stops at the first missing or invalid file; an empty set counts as not corrupted.
			if (imageBites == null || !ServiceUtils.checkBitmap(imageBites)) {
				result = true;
				break;
			}

		}

		return result;
	}

	private void recycleBitmaps(BitmapDrawable[] bitmapDrawables) {
		for (BitmapDrawable bitmapDrawable : bitmapDrawables) {
			if (bitmapDrawable != null) {
				bitmapDrawable.getBitmap().recycle();
			}
		}
	}

}
