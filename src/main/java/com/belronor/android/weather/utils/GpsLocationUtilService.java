/*
 * Runs one-shot location fixes through alarms and location-update PendingIntents that all point
 * back at this service, so each step arrives as a new intent in onHandleIntent. An activation
 * intent schedules an immediate determination alarm. That alarm registers for updates on the best
 * enabled provider and sets a two-minute timeout alarm. The first plain location update
 * unregisters, cancels the timeout and hands the fix to MobileLocationUpdateHelper; a timeout or a
 * missing provider hands it null instead. Provider on/off notices re-run registration, and
 * deactivation cancels both alarms and the updates.
 */
package com.belronor.android.weather.utils;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.controller.helpers.MobileLocationUpdateHelper;
import com.belronor.android.weather.ui.WeatherApp;

/**
 * onHandleIntent runs for one queued intent at a time on the IntentService worker thread, so two
 * handlers never touch the fields below at the same time.
 */
public class GpsLocationUtilService extends IntentService {
    public static final String TAG = GpsLocationUtilService.class.getSimpleName();

    /**
     * Action strings for the intents this service sends to itself;
     * createGpsLocationUtilServiceIntent stamps one onto each PendingIntent, and onHandleIntent
     * dispatches on them.
     */
    private static final String GPS_FEATURE_ACTIVATED = "com.knbc.android.weather.GPS_FEATURE_ACTIVATED";
    private static final String GPS_FEATURE_DEACTIVATED = "com.knbc.android.weather.GPS_FEATURE_DEACTIVATED";
    private static final String LOCATION_DETERMINATION = "com.knbc.android.weather.LOCATION_DETERMINATION";
    private static final String LOCATION_DETERMINATION_TIMEOUT = "com.knbc.android.weather.LOCATION_DETERMINATION_TIMEOUT";

    private static final String GPS_UPDATED = "com.knbc.android.weather.GPS_UPDATED";

    /**
     * 2 * 60 * 1000 = 120000 ms, counted on the elapsed-realtime clock from the moment a best
     * provider is registered.
     */
    private static final long GPS_LOCATION_DETERMINATION_TIMEOUT = (long) 2 * 60 * 1000; // 2 mins

    private LocationManager androidLocManager;
    /**
     * The three PendingIntents share request code 0 but carry different actions, so the platform
     * treats them as distinct. Building the same one again in a later instance yields a matching
     * PendingIntent, which lets removeUpdates and cancel reach registrations made earlier.
     */
    private PendingIntent gpsLocationUpdatedIntent;
    private PendingIntent locationDeterminationTimeoutIntent;
    private PendingIntent locationDeterminationIntent;
    private AlarmManager alarmManager;

    private WeatherApp weatherApp;
    private WxAppDataLayerAccessor accessor;

    private Criteria locProviderCriteria;
    private MobileLocationUpdateHelper helper;

    /**
     * Set when registration found no enabled provider and fell back to listening on all providers;
     * it stops a repeated provider-disabled notice from registering again. As an instance field it
     * starts false in each new service instance.
     */
    private boolean waitingForLocationProvider;

    public GpsLocationUtilService(String name) {
        super(name);
    }

    /**
     * Constructor the system uses to start the service; TAG becomes the worker thread's name.
     */
    public GpsLocationUtilService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init must run before any intent is handled, because every handler dereferences the
        // manager, alarm and PendingIntent fields it fills.
        init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "onHandleIntent :: start action = " + intent.getAction());
        }
        if (GPS_FEATURE_ACTIVATED.equals(intent.getAction())) {
            scheduleLocationDetermination();
        } else if (GPS_FEATURE_DEACTIVATED.equals(intent.getAction())) {
            cancelLocationDetermination();
        } else if (LOCATION_DETERMINATION.equals(intent.getAction())) {
            // minTime and minDistance are 0, so at most one gps location update is processed per
            // location determination, since gpsLocationUpdatedIntent will be unregistered upon
            // the first update in processGpsUpdate
            registerForGpsUpdates(gpsLocationUpdatedIntent, 0, 0);
        } else if (GPS_UPDATED.equals(intent.getAction())) {
            processGpsUpdate(intent);
        }
        if (LOCATION_DETERMINATION_TIMEOUT.equals(intent.getAction())) {
            locationUpdateTimedout();
        }
    }

    private void locationUpdateTimedout() {
        if (ConfigInfo.DEBUG) {
            Log.e(TAG, "onHandleIntent: location update timeout");
        }
        // Removing the request first means a late fix can no longer arrive as GPS_UPDATED after
        // the helper has been given null.
        androidLocManager.removeUpdates(gpsLocationUpdatedIntent);
        helper.processGeoLocationUpdate(null);
    }

    private void scheduleLocationDetermination() {
        // The trigger time is the current elapsed time, so the alarm is due at once and
        // LOCATION_DETERMINATION comes back through the alarm; as an ELAPSED_REALTIME alarm it
        // does not wake a sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), locationDeterminationIntent);
    }

    private void cancelLocationDetermination() {
        // Both alarms are cancelled as well as the updates, so neither a pending determination nor
        // a pending timeout can restart work after deactivation.
        alarmManager.cancel(locationDeterminationIntent);
        alarmManager.cancel(locationDeterminationTimeoutIntent);
        unregisterForGpsUpdates();
    }

    private void processGpsUpdate(Intent intent) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "processGpsUpdate :: start ");
        }
        // if the gps update indicates that gps provider has been disabled
        if (! intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
            // and we are not already waiting for a provider we need register back for updates
            if (! waitingForLocationProvider) {
                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "processGpsUpdate :: provider disabled; reregistering...");
                }
                // reregister - this will put us in "waiting for gps provider" state until
                // gps provider is reenabled
                registerForGpsUpdates(gpsLocationUpdatedIntent, 0, 0);
            }
        } else if (intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false)) {
            // Reached only when the extra is present and true (the default here is false), so a
            // location update without the extra still falls to the last branch.
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "processGpsUpdate :: provider enabled; reregistering...");
            }
            // a provider has been enabled, so we stop waiting and register back for updates
            waitingForLocationProvider = false;
            // The flag is cleared before registering, so if no provider qualifies yet,
            // registerForGpsUpdates sets it back to true.
            registerForGpsUpdates(gpsLocationUpdatedIntent, 0, 0);
        } else {
            // it is a location update (no provider state change)
            // we must unregister for gps updates as receiving a valid update indicates that location
            // determination has been completed and we no longer need gps updates
            unregisterForGpsUpdates();
            // we clear the location determination timeout alarm just in case it has been registered
            alarmManager.cancel(locationDeterminationTimeoutIntent);
            // finally we pass on gps update to the mobile location update helper
            Location loc = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            // When the intent has no location extra, getParcelableExtra returns null and the
            // helper receives that null.
            helper.processGeoLocationUpdate(loc);
        }
    }

    private void init() {

        // Each client is fetched only while its field is null, so repeated init calls keep
        // existing instances; the helper and the PendingIntents below are rebuilt on every call.
        if (androidLocManager == null) {
            androidLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        if (weatherApp == null) {
            weatherApp = (WeatherApp) getApplication();
            accessor = weatherApp.getDataLayerAccessor();
        }

        if (locProviderCriteria == null) {
            locProviderCriteria = new Criteria();
            // getBestProvider matches against these settings; no altitude, bearing or speed is
            // demanded, so providers without them remain eligible.
            locProviderCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locProviderCriteria.setAltitudeRequired(false);
            locProviderCriteria.setBearingRequired(false);
            locProviderCriteria.setCostAllowed(false);
            locProviderCriteria.setPowerRequirement(Criteria.POWER_LOW);
            locProviderCriteria.setSpeedRequired(false);
        }

        // Needs weatherApp and accessor, so it must stay after the block that fills them.
        helper = new MobileLocationUpdateHelper(
                getApplicationContext(),
                weatherApp.getSettingsAccessor(),
                accessor.getLocationManager());

        gpsLocationUpdatedIntent = PendingIntent
                .getService(this, 0, createGpsLocationUtilServiceIntent(GPS_UPDATED), 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        locationDeterminationIntent = PendingIntent
                .getService(this, 0, createGpsLocationUtilServiceIntent(LOCATION_DETERMINATION), 0);
        locationDeterminationTimeoutIntent = PendingIntent.getService(
                this, 0, createGpsLocationUtilServiceIntent(LOCATION_DETERMINATION_TIMEOUT), 0);
    }

    private Intent createGpsLocationUtilServiceIntent(String action) {
        Intent intent = new Intent(this, GpsLocationUtilService.class);
        intent.setAction(action);
        return intent;
    }

    private void registerForGpsUpdates(PendingIntent updateIntent, long updateInterval,
                                       float updateDistance) {

        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "registerForGpsUpdates :: start");
        }
        // Passing true limits the choice to enabled providers, so null means no enabled provider
        // qualified.
        String bestProvider = androidLocManager.getBestProvider(locProviderCriteria, true);
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "registerForGpsUpdates :: best provider = " + bestProvider);
        }
        if (bestProvider == null) {
            // From here the service waits for a provider to be switched on. Listening on every
            // provider, including the disabled ones returned by getProviders(false), lets the
            // enable notice arrive as a GPS_UPDATED intent carrying KEY_PROVIDER_ENABLED.
            waitingForLocationProvider = true;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "registerForGpsUpdates :: no location provider available");
            }
            // The helper learns at once that no location is available, without waiting for a
            // provider to return.
            helper.processGeoLocationUpdate(null);
            for (String provider : androidLocManager.getProviders(false)) {
                androidLocManager.requestLocationUpdates(
                        provider, updateInterval, updateDistance, updateIntent);
            }
        } else {
            androidLocManager.requestLocationUpdates(
                    bestProvider, updateInterval, updateDistance, updateIntent);
            // No timeout is set in the waiting branch, so only a registration on an actual
            // provider can time out after two minutes; setting the alarm again replaces any
            // earlier one for the same PendingIntent.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + GPS_LOCATION_DETERMINATION_TIMEOUT,
                    locationDeterminationTimeoutIntent);
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "registerForGpsUpdates :: intent = " + updateIntent);
            }
        }
    }

    private void unregisterForGpsUpdates() {
        // Removes by gpsLocationUpdatedIntent, which matches every registration made here, since
        // all three callers pass that same PendingIntent.
        androidLocManager.removeUpdates(gpsLocationUpdatedIntent);
    }
}
