/*
 * Bound service that downloads watch/warning box data and returns the path of a cache file instead
 * of the data. The binder's only call goes to downloadWatchWarningBoxes. That method builds a file
 * name from the data type and feature id, and reuses a file younger than pollingIntervalMs unless
 * force is set. Otherwise it downloads and parses the XML, tags the collection with the feature
 * id, marshals it into a Parcel, writes the bytes to the file and returns its path. Failures come
 * back inside the result rather than as exceptions.
 */
package com.belronor.android.weather.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.geodata.helpers.IWatchWarningBoxUtilService;
import com.belronor.android.framework.wxdata.geodata.helpers.RemoteDownloadingResult;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;
import com.belronor.android.framework.wxdata.geodata.parsers.WatchWarningDataParser;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bound service (action wsi.intent.action.weather.GET_WATCH_WARNING_DATA, its own process) that
 * downloads and parses the watch/warning boxes, so their large polygons are parsed away from the
 * app's process. It writes the marshalled WatchWarningBoxCollection to a file of the app and
 * answers with the file's path. The file is used again while it is younger than the polling
 * interval, unless the caller forces a download.
 */
public class WatchWarningBoxUtilService extends Service {

    private static final String TAG = WatchWarningBoxUtilService.class.getSimpleName();

    /**
     * Cache files are named prefix, type id, underscore, cleaned feature id, then extension.
     */
    private static final String PARCEL_FILE_PREFIX = "ww_";
    private static final String PARCEL_FILE_EXT = ".parcel";

    /**
     * Calls arrive on binder threads, which is why the method they call is synchronized: downloads
     * and file writes for the same file never overlap.
     */
    private final IWatchWarningBoxUtilService.Stub binder = new IWatchWarningBoxUtilService.Stub() {
        @Override
        public RemoteDownloadingResult getWatchWarningBoxCollection(String requestUrl, int geoDataTypeId,
                String featureId, long pollingIntervalMs, boolean force) {
            return downloadWatchWarningBoxes(requestUrl, geoDataTypeId, featureId, pollingIntervalMs, force);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized RemoteDownloadingResult downloadWatchWarningBoxes(String requestUrl, int geoDataTypeId,
            String featureId, long pollingIntervalMs, boolean force) {
        // A null featureId becomes "null", and every character outside letters, digits, '_' and
        // '-' becomes '_'; type 3 with feature "a/b c" gives ww_3_a_b_c.parcel, so no path
        // separator can enter the name.
        File parcelFile = new File(getFilesDir(), PARCEL_FILE_PREFIX + geoDataTypeId + "_"
                + String.valueOf(featureId).replaceAll("[^A-Za-z0-9_-]", "_") + PARCEL_FILE_EXT);
        // The age comes from the file's modification time; with pollingIntervalMs 0 or less, the
        // file is never reused.
        if (!force && parcelFile.exists()
                && System.currentTimeMillis() - parcelFile.lastModified() < pollingIntervalMs) {
            if (ConfigInfo.DEBUG) Log.d(TAG, "Using the stored watch/warning boxes " + parcelFile.getName());
            return new RemoteDownloadingResult(RemoteDownloadingResult.RESULT_OK, null, parcelFile.getAbsolutePath());
        }
        try {
            if (ConfigInfo.DEBUG) Log.d(TAG, "Downloading the watch/warning boxes from [" + requestUrl + "]");
            WatchWarningDataParser parser = new WatchWarningDataParser();
            WSIServerConnector.getConnector().loadAndParseXml(requestUrl, parser, false);
            // The parser's collection is cast to the watch/warning type, and the feature id is set
            // on it before marshalling so the reader gets it back.
            WatchWarningBoxCollection collection = (WatchWarningBoxCollection) parser.getGeoDataCollection();
            collection.setCategoryFeatureId(featureId);

            Parcel parcel = Parcel.obtain();
            byte[] bytes;
            try {
                // writeParcelable stores the class name with the data, so whoever unmarshals the
                // file can rebuild the collection.
                parcel.writeParcelable(collection, 0);
                bytes = parcel.marshall();
            } finally {
                // The Parcel goes back to its pool even if writing or marshalling throws.
                parcel.recycle();
            }
            // Overwriting the file also refreshes its modification time, which restarts the reuse
            // window.
            writeFile(parcelFile, bytes);
            return new RemoteDownloadingResult(RemoteDownloadingResult.RESULT_OK, null, parcelFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to get the watch/warning boxes from [" + requestUrl + "]", e);
            return new RemoteDownloadingResult(RemoteDownloadingResult.RESULT_FAILED, e, null);
        }
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            // The stream is closed even if the write fails; the IOException still reaches the
            // caller.
            out.close();
        }
    }
}
