/*
 * Fetches watch/warning (weather alert) data through a bound helper service rather than through
 * the inherited parser path. The constructor starts the binding, and the connection callback
 * stores the service interface and wakes any thread waiting on this object. retrieveGeoData
 * captures the feature id and runs RetrieveWatchWarningDataAction through an action executor. That
 * action calls retrieveOnWorkerProcess, which returns the collection as marshalled parcel bytes,
 * and the service is unbound once the retrieval ends. processCollection then stores the result,
 * notifies listeners and schedules polling.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.DataRequestException;
import com.belronor.android.framework.wxdata.exceptions.IPCException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.helpers.IWatchWarningBoxUtilService;
import com.belronor.android.framework.wxdata.geodata.helpers.RemoteDownloadingResult;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.WatchWarningDataParser;
import com.belronor.android.framework.wxdata.utils.ExecuteActionUtils;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.weather.ui.MapApplication;
import com.belronor.android.weather.utils.WatchWarningBoxUtilService;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.io.FileNotFoundException;
import java.io.IOException;

public class WatchWarningDataRequestProcessor extends GeoDataRequestProcessor {
    private static final String TAG = WatchWarningDataRequestProcessor.class
            .getSimpleName();

    /**
     * This is null until onServiceConnected runs and becomes null again after a disconnect;
     * retrieveOnWorkerProcess waits on this object's monitor while it is null.
     */
    private IWatchWarningBoxUtilService wwUtilService;
    private ExecuteActionUtils.IActionExecutor actionExecutor = ExecuteActionUtils
            .createActionExecutor();
    /**
     * There is one action instance per processor, so its last result and its reload counter carry
     * across retrievals until getRetrivedData resets the counter.
     */
    private RetrieveWatchWarningDataAction retriveDataAction = new RetrieveWatchWarningDataAction();
    private String featureId;
    /**
     * Set to null once retrieveGeoData unbinds, so later retrievals neither unbind again nor bind
     * anew.
     */
    private MapApplication mapApp;

    public WatchWarningDataRequestProcessor(GeoDataType geoDataType,
            OverlayDataHolder overlayDataHolder) {
        super(geoDataType, overlayDataHolder);
        // Throws ClassCastException if the holder's context is not a MapApplication.
        mapApp = (MapApplication) overlayDataHolder.getAppContext();
        final Intent intent = new Intent(mapApp,
                WatchWarningBoxUtilService.class);
        intent.setAction(WxAppUtilStatics.GET_WATCH_WARNING_DATA_ACTION);
        // Binding is asynchronous, so the service may not be connected yet when the constructor
        // returns; this is why retrieveOnWorkerProcess waits.
        mapApp.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    private class RetrieveWatchWarningDataAction implements ExecuteActionUtils.IAction {

        /**
         * Caps how many times an expired feature list triggers a forced reload before
         * getRetrivedData resets the count.
         */
        private final static int MAX_GEODATA_RELOADS = 8;

        private GeoDataCollection<? extends GeoObject> retrivedData;
        private int geoDataReloadedCount;

        public GeoDataCollection<? extends GeoObject> getRetrivedData() {
            // Reading the result resets the reload budget, so each successful retrieval allows up
            // to eight more feature list reloads.
            geoDataReloadedCount = 0;
            return retrivedData;
        }

        @Override
        public void perform() throws Throwable {
            final String requestUrl = getGeoDataRequestUrl();
            if (ConfigInfo.DEBUG) {
                Log.i(TAG, "Requesting watch/warning data update using URL ["
                        + requestUrl + "].");
            }
            try {
                // The first attempt does not set force.
                retrivedData = retrieveOnWorkerProcess(requestUrl, false);
            } catch (BadParcelableException bpe) {
                Log.e(TAG,
                        "An error occurred while unmarshalling parcelable", bpe);
                // A parcel that fails to unmarshal is requested once more with force set to true;
                // a second BadParcelableException leaves perform.
                retrivedData = retrieveOnWorkerProcess(requestUrl, true);
            }
        }

        @Override
        public void onFailedToPerformAction(Throwable cause) throws Throwable {
            // For an IPCException, only an expired cause within the budget forces a feature list
            // refresh. Any other IPCException, or one past the budget, returns without throwing.
            if (cause instanceof IPCException) {
                final Throwable causeEx = cause.getCause();
                if (isGeoDataExpired(causeEx)
                        && geoDataReloadedCount < MAX_GEODATA_RELOADS) {
                    if (ConfigInfo.DEBUG) {
                        Log.d(TAG, "The geo features list seems to be expired.");
                    }
                    overlayDataHolder.updateGeoFeaturesFromServer(); // this
                                                                     // method
                                                                     // forces
                                                                     // retrieving
                                                                     // of the
                                                                     // features
                                                                     // list
                    ++geoDataReloadedCount;
                }
            } else {
                // Other failures are rethrown, and an IOException cause is wrapped as a
                // DataRequestException.
                if (cause.getCause() instanceof IOException) {
                    throw new DataRequestException(
                            "io error on w/w util service.", cause.getCause());
                }
                throw cause;
            }
        }

        @Override
        public String getActionDescription() {
            return new StringBuilder("get geo data for type '")
                    .append(geoDataType).append("'").toString();
        }

        private boolean isGeoDataExpired(Throwable thr) {
            // Expiry means a WrongResourceTypeException, or a ConnectionException caused by
            // FileNotFoundException; a null cause yields false.
            return thr instanceof WrongResourceTypeException
                    || (thr instanceof ConnectionException && thr.getCause() instanceof FileNotFoundException);
        }
    }

    protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
        return new WatchWarningDataParser();
    }

    @Override
    public GeoDataType getGeoDataType() {
        return GeoDataType.WEATHER_ALERT;
    }

    @Override
    protected void processCollection(
            GeoDataCollection<? extends GeoObject> collection) {
        // Throws ClassCastException for any collection other than a WatchWarningBoxCollection.
        final WatchWarningBoxCollection wwc = (WatchWarningBoxCollection) collection;
        wwc.setCategoryFeatureId(getCategoryFeatureId());
        if (overlayDataHolder != null) {
            getGeoDataCollectionHolder().putGeoDataCollection(geoDataType, wwc);

            // Check if the status of a geo data type was not changed during
            // loading of this data
            if (isGeoOverlayEnabled(geoDataType)) {
                // Listeners are told only if the request was not canceled, but polling is
                // scheduled whenever the overlay is still enabled; a disabled overlay only stops
                // the activity indication.
                if (!isCanceled()) {
                    notifyOnGeoDataUpdated(geoDataType, collection);
                }
                scheduleGeoDataPollingUpdates(geoDataType);
            } else {
                stopServerActivityIndicationForGeoDataType(geoDataType);
            }
        }
    }

    @Override
    public void run() {
        final long startTime = ServiceUtils.getCurrentTimeMs();
        super.run();
        // Integer division truncates the duration, so a 2,500 ms run logs as 2 sec.
        Log.i(TAG, "Finished getting the Watch/Warning data. The process took "
                + (ServiceUtils.getCurrentTimeMs() - startTime) / 1000
                + " sec.");
    }

    @Override
    protected GeoDataCollection<? extends GeoObject> retrieveGeoData()
            throws ConnectionException, XmlParseException, NullPointerException,
            WrongResourceTypeException, DataRequestException {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "starting downloading of the "
                    + GeoDataType.WEATHER_ALERT.name()
                    + " on separate process");
        }
        // Captured before the request so that the remote call and getCategoryFeatureId use the
        // same id.
        featureId = overlayDataHolder
            .getGeoOverlayCategoryFeatureId(geoDataType);
        try {
            actionExecutor.executeAction(retriveDataAction, 10, 0);
            // Reached only when executeAction returns normally; a failure that the action swallows
            // can still leave an older or null result here.
            return retriveDataAction.getRetrivedData();
        } catch (Throwable thr) {
            // Only a RemoteException is logged and swallowed, which leads to the null return
            // below; every other throwable leaves as an exception.
            processThrowable(thr,
                    "Unable to get the geo data from the remote service.",
                    "Unable to get the parcel bytes from the storage.",
                    "Unable to get the parcel bytes from the storage.");
        } finally {
            // Unbinds whatever the outcome, also when the service has not connected yet, and drops
            // the application reference with it.
            if (mapApp != null) {
                mapApp.unbindService(connection);
                mapApp = null;
            }
        }

        return null;
    }

    private void processThrowable(Throwable thr, String remoteExMsg,
            String fileNotFoundExMsg, String ioExMsg)
            throws DataRequestException {
        if (thr instanceof RemoteException) {
            Log.e(TAG, remoteExMsg, thr);
        } else if (thr instanceof FileNotFoundException) {
            throw new DataRequestException(fileNotFoundExMsg, thr);
        } else if (thr instanceof IOException) {
            throw new DataRequestException(ioExMsg, thr);
        } else if (thr instanceof IPCException) {
            throw (IPCException) thr;
        } else {
            throw new DataRequestException("Failed to obtain '"
                    + GeoDataType.WEATHER_ALERT.name()
                    + "' due to unknown error", thr);
        }
    }

    private WatchWarningBoxCollection retrieveOnWorkerProcess(String requestUrl,
            boolean force) throws RemoteException, IOException,
            FileNotFoundException, IPCException {
        // This is the same monitor that onServiceConnected uses for notifyAll.
        synchronized (this) {
            // Loops to tolerate spurious wakeups. An interrupt ends the wait and yields null
            // instead of data, with the thread's interrupt status kept.
            while (wwUtilService == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        // The overlay's polling period is passed on to the service along with the URL, type id,
        // feature id and force flag.
        long pollingInterval = getGeoOverlayPollingPeriod(geoDataType);

        final RemoteDownloadingResult result = wwUtilService
                .getWatchWarningBoxCollection(requestUrl, geoDataType.getId(),
                        featureId, pollingInterval, force);

        // Any result other than RESULT_OK becomes an IPCException carrying the service's error,
        // which onFailedToPerformAction then examines.
        if (result.getResultId() != RemoteDownloadingResult.RESULT_OK) {
            throw new IPCException(result.getError());
        }

        final byte[] parcelBytes = ServiceUtils.readBytes(result
                .getaAdditionalData());
        final Parcel parcel = Parcel.obtain();
        parcel.unmarshall(parcelBytes, 0, parcelBytes.length);
        // Unmarshalling leaves the read position at the end of the data, so the position is
        // rewound before reading.
        parcel.setDataPosition(0);

        WatchWarningBoxCollection collection;
        try {
            // Passing the collection class's loader lets readParcelable resolve the
            // WatchWarningBoxCollection class.
            collection = parcel
                    .readParcelable(WatchWarningBoxCollection.class
                            .getClassLoader());
        } finally {
            // Also on a bad parcel, which the caller retries.
            GeoPolygonArea.freePool();
            parcel.recycle();
        }
        return collection;
    }

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "onServiceDisconnected");
            }
            // Clearing the reference makes the next retrieval wait until the service connects
            // again.
            wwUtilService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "onServiceConnected");
            }
            wwUtilService = IWatchWarningBoxUtilService.Stub
                    .asInterface(service);
            // The monitor must be held to call notifyAll; the field is set before waiters are
            // woken, so their loop condition sees it.
            synchronized (WatchWarningDataRequestProcessor.this) {
                WatchWarningDataRequestProcessor.this.notifyAll();
            }
        }
    };

    @Override
    public String getCategoryFeatureId() {
        // Returns null until retrieveGeoData has run once.
        return featureId;
    }
}
