/*
 * Serves a sponsor bitmap from a single-file disk cache and refreshes it from the server in the
 * background. requestSponsorImage reads the first cached file, whose name is its expiry time in
 * milliseconds, and reports the bitmap or its absence. If nothing was read or the file has
 * expired, it then starts an update. The update downloads from the configured URL with retries,
 * and saveSponsorImage replaces the cache with a file named now plus the polling interval. A
 * downloaded image is not delivered to the callback; it appears on the next request.
 */
package com.belronor.android.framework.wxdata.controller;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.utils.IOUtils;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.framework.wxdata.utils.WxAppServiceUtils;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SponsorImageController
{
	public static interface SponsorImageCallback
	{
		void onSponsorImageReady(Bitmap sponsorImage);
		void onSponsorImageNotAvailable();
	}
	
	protected static final String TAG = SponsorImageController.class.getSimpleName();
	private static final String SPONSOR_IMAGE_CACHE_DIR = "sponsor_image";
	/**
	 * Returned when a file name is not a number. Since -1 is always in the past, such a file
	 * counts as expired.
	 */
	private static final int INVALID_TIME = -1;
	
	private final class RequestSponsorImageAsyncTask extends AsyncTask<Void, Void, Bitmap>
	{
		
		private final SponsorImageCallback callback;
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether to refresh.
		 */
		private boolean requiresUpdate;
		
		private RequestSponsorImageAsyncTask(SponsorImageCallback callback)
		{
			super();
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			if (WxAppConfigInfo.DEBUG)
				Log.d(TAG, "looking for sponsor image on disk");
			Bitmap sponsorImage = null;
			File sponsorImageDir = getCacheDir();
			if (sponsorImageDir == null)
			{
				return null;
			}
			// File.list has no defined order, so with several files the chosen one is arbitrary.
			// saveSponsorImage clears the directory before writing to keep only one.
			String[] sponsorFiles = sponsorImageDir.list();
			if ((sponsorFiles == null) || (sponsorFiles.length <= 0))
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.d(TAG, "no sponsor images available");
				}
				return null;
			}
			if (WxAppConfigInfo.DEBUG)
			{
				if ((sponsorFiles.length > 1) && WxAppConfigInfo.DEBUG)
				{
					Log.w(TAG, "more then 1 sponsor image available");
				}
			}
			String fileName = sponsorFiles[0];
			// Example: file "5000" read at time 6000 is expired. The image is still returned, and
			// an update is scheduled after delivery.
			long validUntil = WxAppParserUtils.longValue(fileName, INVALID_TIME);
			if (validUntil <= System.currentTimeMillis())
			{
				requiresUpdate = true;
			}
			File sponsorImageFile = new File(sponsorImageDir, fileName);
			try
			{
				sponsorImage = WxAppServiceUtils
						.getBitmapFromFile(sponsorImageFile);
				// Medium density makes the bitmap scale as an mdpi asset when drawn.
				sponsorImage.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			} catch (IOException e)
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.e(TAG, "unable to retrieve sponsor image from disk",
							e);
				}
			} catch (BitmapCorruptedException e)
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.e(TAG, "unable to retrieve sponsor image", e);
				}
			}
			return sponsorImage;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (WxAppConfigInfo.DEBUG)
			{
				Log.d(TAG, "retrieved sponsor image: " + result);
			}
			if (isCancelled())
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.d(TAG, "retrieved sponsor cancelled");
				}
				return;
			}
			if (result == null)
			{
				callback.onSponsorImageNotAvailable();
			} else
			{
				callback.onSponsorImageReady(result);
			}
			// A missing or expired image triggers a download, but the result only reaches callers
			// on a later request.
			if (result == null || requiresUpdate)
				updateSponsorImage();
			// a newer request may have replaced this task; its reference stays for cancel
			if (requestSponsorImageAsyncTask == this)
				requestSponsorImageAsyncTask = null;
		}
		
	}
	
	private final class UpdateSponsorImageAsyncTask extends AsyncTask<Void, Void, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			if (WxAppConfigInfo.DEBUG)
			{
				Log.d(TAG, "updating sponsor image from server");
			}
			
			Bitmap sponsorImage = null;
			int retryCount = 0;
			// The loop ends on success, on a missing server file, or when canRetryDownloading
			// refuses. There is no delay between attempts.
			while (true)
			{
				try
				{
					sponsorImage = WSIServerConnector.getConnector()
							.loadBitmap(config.getUrl());
					break;
				} catch (BitmapCorruptedException bce)
				{
					retryCount++;
					if (!canRetryDownloading(retryCount, "The sponsor bitmap image was corrupted", bce))
					{
						break;
					}
				} catch (ConnectionException ce)
				{
					// a missing file on the server is not worth retrying
					if (ce.getCause() instanceof FileNotFoundException)
					{
						Log.d(TAG, "updateSponsorImage.doInBackground FileNotFoundException");
						// the image is gone from the server, so the cached one goes too
						IOUtils.clearFilesDirs(SPONSOR_IMAGE_CACHE_DIR);
						break;
					}
					retryCount++;
					if (!canRetryDownloading(retryCount, "Failed to connect to the server", ce))
					{
						break;
					}

				} catch (OutOfMemoryError oome)
				{
					System.gc();
					retryCount++;
					if (!canRetryDownloading(retryCount, "Memory limit has reached: " + oome.getMessage(), oome))
					{
						break;
					}
				}
			}
			// Runs even after every attempt failed. A null bitmap leaves the cache untouched.
			saveSponsorImage(sponsorImage);
			return sponsorImage;
		}
		
		private boolean canRetryDownloading(int retryCount,
				String mes, Throwable throwable)
		{
			boolean canRetry = false;
			// Counts 1 to 7 allow a retry, so at most 8 attempts are made. The final failure is
			// logged even without DEBUG.
			if (retryCount <= 7)
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.d(TAG, mes + ". Retrying...", throwable);
				}
				canRetry = true;
			} else
			{
				Log.e(TAG, "An error occurred while getting the sponsor image: " + mes, throwable);
			}
			return canRetry;
		}
		
	}

	protected SponsorImageConfig config;
	private RequestSponsorImageAsyncTask requestSponsorImageAsyncTask;
	private File sponsorImageFilesDir;

	public SponsorImageController(SponsorImageConfig config)
	{
		this.config = config;
	}

	public void requestSponsorImage(SponsorImageCallback callback)
	{
		// Replaces the field without cancelling an earlier task, so only the newest read task can
		// be cancelled.
		requestSponsorImageAsyncTask = new RequestSponsorImageAsyncTask(callback);
		requestSponsorImageAsyncTask.execute();
	}
	
	public void cancel()
	{
		// Only the read task is cancelled; a running update keeps going and still writes to disk.
		if (requestSponsorImageAsyncTask != null)
			requestSponsorImageAsyncTask.cancel(true);
		
	}
	
	protected void updateSponsorImage()
	{
		// Without a config there is no URL or polling interval, so no update starts.
		if (config != null)
		{
			new UpdateSponsorImageAsyncTask().execute();
		}
	}
	
	protected void saveSponsorImage(Bitmap sponsorImage)
	{
		if (WxAppConfigInfo.DEBUG)
			Log.d(TAG, "saving sponsor image: " + sponsorImage);
		File sponsorImageDir = getCacheDir();
		if (sponsorImageDir == null)
		{
			return;
		}
		if (sponsorImage == null)
		{
			if (WxAppConfigInfo.DEBUG)
			{
				Log.d(TAG, "saveSponsorImage: no sponsor image available for saving");
			}
			// no sense to continue - have nothing to write; the cached image stays
			return;
		}
		// delete all existing sponsor images
		IOUtils.clearFilesDirs(
				SPONSOR_IMAGE_CACHE_DIR);

		BufferedOutputStream out = null;

		try
		{
			// Example: now 1000 with a polling interval of 600000 names the file "601000", which
			// counts as valid until then.
			long validUntil = System.currentTimeMillis()
					+ config.getPollingInterval();
			File outImg = new File(sponsorImageDir, String.valueOf(validUntil));
			out = new BufferedOutputStream(new FileOutputStream(outImg));
			// PNG is lossless, so the quality value of 100 has no effect.
			boolean res = sponsorImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (!res && WxAppConfigInfo.DEBUG)
			{
				Log.e(TAG, "failed to compress sponsor image to " +
						outImg.getAbsolutePath());
			}
		} catch (FileNotFoundException e)
		{
			if (WxAppConfigInfo.DEBUG)
			{
				Log.e(TAG, "unable to save sponsor image", e);
			}
		} finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e)
				{
					// ignore
				}
			}
		}
	}
	
	private File getCacheDir()
	{
		// Cached lazily; if IOUtils.getFilesDir returns null, the lookup is retried on the next
		// call.
		if (sponsorImageFilesDir == null)
		{
			sponsorImageFilesDir = IOUtils.getFilesDir(SPONSOR_IMAGE_CACHE_DIR);
		}
		return sponsorImageFilesDir;
	}

	public SponsorImageConfig getConfig()
	{
		return config;
	}
}
