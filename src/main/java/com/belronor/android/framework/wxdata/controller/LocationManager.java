/*
 * Keeps the user's saved weather locations, the home location, the current location and a cached
 * GPS ("mobile") location, persisting them as positional JSON in SharedPreferences. The
 * constructor loads the stored data and reaches onInitialized either at once or after a background
 * search that resolves the default locations, so isInitialized and locationsHolder can be unset
 * for a while after construction. Until then, current-location requests and GPS results are
 * recorded in flags and replayed to listeners by onInitialized. Navigation methods move a
 * current-location id through the managed list, with "_" standing for the mobile location. A
 * start/stop intent to GpsLocationUtilService drives GPS searches, and results come back through
 * onMobileLocationUpdated.
 */
package com.belronor.android.framework.wxdata.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.controller.helpers.LocationChangeListener;
import com.belronor.android.framework.wxdata.controller.helpers.MobileLocationUpdateListener;
import com.belronor.android.framework.wxdata.exceptions.WxFrameworkException;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.locations.LocationsHolder;
import com.belronor.android.framework.wxdata.locations.MobileLocation;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;
import com.belronor.android.framework.wxdata.utils.WxAppDataStatics;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.GpsLocationUtilService;
import com.belronor.android.weather.utils.WxAppInitializationGuardian;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager implements MobileLocationUpdateListener {

  protected final String TAG = getClass().getSimpleName();
  
  /**
   * JSON keys inside the serialized locations object, written by serializeLocations and read by
   * loadLocationsHolder.
   */
  private static final String KEY_HOME_LOCATION = "dli";
  private static final String KEY_LOCATIONS = "la";

  /**
   * SharedPreferences keys: the saved list with its home id, the default locations grouped by
   * station, and the last mobile fix.
   */
  private static final String PREF_KEY_LOCATIONS = "locations";
  private static final String PREF_KEY_DEFAULT_LOCATIONS = "default_locations";
  private static final String PREF_KEY_MOBILE_LOCATION = "mobile_location";

  /**
   * Set whenever the stored list needs rewriting; cleared only after saveLocations commits
   * successfully.
   */
  private boolean isChanged = false;
  /**
   * Becomes true only in onInitialized, after locationsHolder has been built.
   */
  private boolean isInitialized = false;

  /**
   * Record a GPS failure or success that arrived before initialization, so onInitialized can
   * replay it once listeners can be told the selection state.
   */
  private boolean preInitMobileLocFailedObtain;
  private boolean preInitMobileLocObtained;
  /**
   * Set when getCurrentLocation is called before initialization; onInitialized then pushes the
   * current location to all registered listeners.
   */
  private boolean isUpdateRequested = false;

  private final WeatherApp weatherApp;

  private final SharedPreferences sharedPreferences;

  /**
   * Locations for which we keep a cache.
   */
  private LocationsHolder locationsHolder;

  /**
   * ID of the current location. Equals to null if the home location is current.
   */
  private String curLocationId;

  /**
   * ID of the location that was current prior to current (to which the previous
   * location set as current in case when the current mobile location was canceled.
   */
  private String prevLocationId;
  
  /**
   * Ordered set of listeners; the notify methods lock on it while iterating.
   */
  private Set<LocationChangeListener> curLocationChangeListeners;

  /**
   * Maximum age of a cached mobile fix, compared with System.currentTimeMillis() minus the fix
   * time in checkUpdateMobileLocation.
   */
  private final long timeToCacheMobileLocation;
  private final WxAppDataSettings settings;

  /**
   * Last GPS phase reported to listeners, replayed to late registrants by shareGPSLocationState.
   */
  private enum GPSLocationState {
    NONE,
    PRE_UPDATE,
    UPDATED,
    UPDATE_FAILED
  }

  private GPSLocationState gpsLocationDataState = GPSLocationState.NONE;

  /**
   * The load started here may finish on a background task, so callers must not assume the manager
   * is initialized when the constructor returns.
   */
  public LocationManager(WeatherApp applicationContext, SharedPreferences sp,
      WxAppDataSettings settings, long timeToCacheMobileLocation) {
    this.weatherApp = applicationContext;
    this.sharedPreferences = sp;
    this.timeToCacheMobileLocation = timeToCacheMobileLocation;
    this.settings = settings;
    curLocationChangeListeners = new LinkedHashSet<LocationChangeListener>();
    loadLocationsHolder();
  }
  
  /**
   * There are three outcomes: a stored list with up-to-date defaults initializes at once; a stored
   * list whose defaults are stale, or a missing or corrupt list, goes through the asynchronous
   * default search. A corrupt mobile entry is dropped without blocking the rest.
   */
  private void loadLocationsHolder() {
    String serializedLoc = sharedPreferences.getString(PREF_KEY_LOCATIONS, null);
    JSONArray serializedGpsLoc = null;
    try {
      String serGps = sharedPreferences.getString(PREF_KEY_MOBILE_LOCATION, null);
      serializedGpsLoc = serGps == null ? null : new JSONArray(serGps);
    } catch (JSONException e) {
      if (ConfigInfo.DEBUG) {
        Log.e(TAG, "Unable to retrieve serialized mobile location. Cleaning...", e);
      }
      // Only the mobile entry is removed; loading of the locations list continues with no GPS fix.
      sharedPreferences.edit().remove(PREF_KEY_MOBILE_LOCATION).commit();
    }
    if (serializedLoc != null) {
      try {
        JSONObject jo = new JSONObject(serializedLoc);
        // A stored list with an empty locations array yields null here, so processDefaultLocations
        // skips its checks and onInitialized gets no stationary locations.
        LinkedHashMap<String, Location> locs = deserializeLocations(jo);
        String homeLocation = jo.optString(KEY_HOME_LOCATION, null);
        MobileLocation gpsLocation;
        if (serializedGpsLoc != null) gpsLocation = deserializeMobileLocation(serializedGpsLoc);
        else gpsLocation = null;
        // True means no saved defaults exist for the current station, so they must be searched for
        // before initializing.
        if (processDefaultLocations(locs)) {
          resolveDefaultLocations(locs, gpsLocation, homeLocation);
          return;
        }
        onInitialized(locs, gpsLocation, homeLocation);
        return;
      } catch (JSONException je) {
        if (ConfigInfo.DEBUG) {
          Log.e(TAG, "An error occurred when processing the serialized Location object. " +
              "The object will be removed from preferences.", je);
        }
        // After the corrupt list is cleared, execution falls through to a fresh default
        // resolution, which also discards the mobile fix parsed above.
        sharedPreferences.edit().remove(PREF_KEY_LOCATIONS).commit();
      }
    }
    resolveDefaultLocations(null, null, null);
  }
  
  /**
   * Returns true only when fresh defaults must be fetched. Otherwise it either leaves the map
   * alone or swaps its leading default entries for the defaults saved for the current station and
   * flags the list as changed.
   */
  private boolean processDefaultLocations(LinkedHashMap<String, Location> locs) {
    boolean result = false;
    WxAppInitializationGuardian initGuardian = weatherApp.getInitGuardian();
    // No stored locations (all deleted) leave nothing to check.
    if (initGuardian.hasStations() && locs != null) {
      // Safe because deserializeLocations returns null rather than an empty map, so a non-null map
      // has at least one entry.
      Location firstLoc = locs.values().iterator().next();
      if (firstLoc.isDefaultLocation()) {
        String[] zipCodes = settings.getDefaultLocationsZipCodes();
        for (String zip : zipCodes) {
          // When the first stored default still has one of the configured zip codes, the defaults
          // are current and nothing changes.
          if (firstLoc.getZipCode().equals(zip)) return result;
        }
        HashMap<String, List<Location>> defLocations = deserializeDefaultLocations();
        List<Location> newDefLocs = null;
        if (defLocations != null) {
          newDefLocs = defLocations.get(weatherApp.getStationConfig().station);
        }
        // The station has no saved defaults, so the caller falls back to resolveDefaultLocations.
        if (newDefLocs == null) return true;
        List<Location> oldDefLocs = new ArrayList<Location>();
        // Old defaults are only the leading run of default-flagged entries; the first user-added
        // location ends the scan.
        for (Location l : locs.values()) {
          if (!l.isDefaultLocation()) break;
          oldDefLocs.add(l);
        }
        replaceDefaultLocations(locs, oldDefLocs, newDefLocs);
        // Marked so that onInitialized() saves the new set. A home among the old defaults is moved
        // to the first new default by LocationsHolder.
        setChanged();
      }
    }
    return result;
  }
  
  /**
   * Rebuilds the map in place so that the new defaults come first, followed by the remaining
   * entries in their old order. Example: [D1, D2, A, B] with old [D1, D2] and new [N1] becomes
   * [N1, A, B]. A remaining entry whose id matches a new default overwrites its value but keeps
   * the default's position, because LinkedHashMap.put does not reorder an existing key.
   */
  private void replaceDefaultLocations(
      LinkedHashMap<String, Location> locs, List<Location> oldDefault, List<Location> newDefault) {
    for (Location l : oldDefault) locs.remove(l.getId());
    LinkedHashMap<String, Location> clone = (LinkedHashMap<String, Location>) locs.clone();
    locs.clear();
    for (Location l : newDefault) locs.put(l.getId(), l);
    locs.putAll(clone);
  }
  
  /**
   * Returns null when nothing is stored, otherwise a map from station key to its default
   * locations. On a parse error the preference is removed, but the map built up to that point is
   * still returned.
   */
  private HashMap<String, List<Location>> deserializeDefaultLocations() {
    HashMap<String, List<Location>> defLocations = null;
    String serDefLocs = sharedPreferences.getString(PREF_KEY_DEFAULT_LOCATIONS, null);
    if (serDefLocs != null) {
      defLocations = new HashMap<String, List<Location>>();
      try {
        JSONObject jo = new JSONObject(serDefLocs);
        Iterator<?> keysIter = jo.keys();
        while (keysIter.hasNext()) {
          String key = (String) keysIter.next();
          List<Location> defLocs = new ArrayList<Location>();
          JSONArray jsonDefLocs = jo.getJSONArray(key);
          try {
            for (int i = 0; i < jsonDefLocs.length(); i++) {
              // The current format stores each station's defaults as an array of location arrays.
              Location l = deserializeLocation(jsonDefLocs.getJSONArray(i));
              defLocs.add(l);
            }
          } catch (JSONException e) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "Found old serialized default locations data, should be deserialized in old way", e);
            }
            // The older format stored a single location array per station. Reading its first
            // element as an array fails, so the whole array is parsed as one location.
            Location l = deserializeLocation(jsonDefLocs);
            defLocs.add(l);
          }
          defLocations.put(key, defLocs);
        }
      } catch (JSONException e) {
        if (ConfigInfo.DEBUG) {
          Log.w(TAG, "processDefaultLocation failed to deserialize def locations. Cleaning...");
        }
        sharedPreferences.edit().remove(PREF_KEY_DEFAULT_LOCATIONS).commit();
      }
    }
    return defLocations;
  }

  /**
   * Writes every managed location in list order plus the home id; the list order is what
   * loadLocationsHolder restores.
   */
  public synchronized JSONObject serializeLocations() throws JSONException {
    JSONArray jaLocations = new JSONArray();
    List<Location> locations = locationsHolder.getLocationsForManagement(false);
    for (Location l : locations) {
      JSONArray ja = serializeLocation(l);
      jaLocations.put(ja);
    }
    JSONObject locs = new JSONObject();
    locs.put(KEY_LOCATIONS, jaLocations);
    locs.put(KEY_HOME_LOCATION, locationsHolder.getHomeLocationId());
    return locs;
  }
  
  /**
   * Positional encoding: id, city, latitude, longitude, state name, state abbreviation, country,
   * zip, alias, default flag. deserializeLocation must read in the same order.
   */
  private JSONArray serializeLocation(Location l) throws JSONException {
    JSONArray ja = new JSONArray();
    ja.put(l.getId()).put(l.getCity()).put(l.getLatitude()).put(l.getLongitude())
      .put(l.getStateName()).put(l.getStateAbbreviation()).put(l.getCountryName())
      .put(l.getZipCode()).put(l.getAlias()).put(l.isDefaultLocation());
    return ja;
  }

  private static Location deserializeLocation(JSONArray ja) throws JSONException {
    int c = 0;
    String id = ja.getString(c++);
    String city = ja.getString(c++);
    double latitude = ja.getDouble(c++);
    double longitude = ja.getDouble(c++);
    String stateName = ja.getString(c++);
    String stateAbbreviation = ja.getString(c++);
    String countryName = ja.getString(c++);
    String zipCode = ja.getString(c++);
    // The alias slot may hold JSON null; c is not advanced here, so the pre-increment below reads
    // index 9, the default flag.
    String alias = ja.isNull(c) ? null : ja.optString(c, null);
    boolean defaultLocation = ja.optBoolean(++c);
    return new Location(id, city, latitude, longitude, 
        stateName, stateAbbreviation, countryName, zipCode, alias, defaultLocation);
  }
  
  /**
   * Same layout as serializeLocation, except that slot 8 holds the fix time instead of an alias,
   * so mobile aliases are not persisted.
   */
  private JSONArray serializeMobileLocation(MobileLocation ml) throws JSONException {
    JSONArray ja = new JSONArray();
    ja.put(ml.getId()).put(ml.getCity()).put(ml.getLatitude()).put(ml.getLongitude())
      .put(ml.getStateName()).put(ml.getStateAbbreviation()).put(ml.getCountryName())
      .put(ml.getZipCode()).put(ml.getFixTime()).put(ml.isDefaultLocation());
    return ja;
  }
  
  /**
   * Reads the layout written by serializeMobileLocation; the fix time restored here is what
   * checkUpdateMobileLocation ages against the cache limit.
   */
  private MobileLocation deserializeMobileLocation(JSONArray ja) throws JSONException {
    int c = 0;
    String id = ja.getString(c++);
    String city = ja.getString(c++);
    double latitude = ja.getDouble(c++);
    double longitude = ja.getDouble(c++);
    String stateName = ja.getString(c++);
    String stateAbbreviation = ja.getString(c++);
    String countryName = ja.getString(c++);
    String zipCode = ja.getString(c++);
    long fixTime = ja.getLong(c++);
    boolean defaultLocation = ja.optBoolean(c);
    return new MobileLocation(id, city, latitude, longitude, 
        stateName, stateAbbreviation, countryName, zipCode, defaultLocation, fixTime);
  }
  
  /**
   * Keys by location id, so a duplicate id keeps its first position but takes the later value.
   * Returns null, not an empty map, when the array is empty.
   */
  private LinkedHashMap<String, Location> deserializeLocations(JSONObject jo) throws JSONException {
    JSONArray jaLocations = jo.getJSONArray(KEY_LOCATIONS);
    LinkedHashMap<String, Location> locations = null;
    for (int i = 0; i < jaLocations.length(); i++) {
      JSONArray ja = jaLocations.getJSONArray(i);
      Location location = deserializeLocation(ja);
      if (locations == null) locations = new LinkedHashMap<String, Location>();
      locations.put(location.getId(), location);
    }
    return locations;
  }
  
  /**
   * Mirrors deserializeDefaultLocations' current format; returns null on failure, and the caller
   * then calls toString on that result.
   */
  private JSONObject serializeDefaultLocations(HashMap<String, List<Location>> locs) {
    JSONObject jo = null;
    try {
      jo = new JSONObject();
      for (Map.Entry<String, List<Location>> e : locs.entrySet()) {
        JSONArray ja = new JSONArray();
        for (Location l : e.getValue()) {
          ja.put(serializeLocation(l));
        }
        jo.put(e.getKey(), ja);
      }
    } catch (JSONException e) {
      Log.w(TAG, "serializeDefaultLocations: failed to serialize default locations", e);
      jo = null;
    }
    return jo;
  }
  
  /**
   * Returns null when no fix is held, which setMobileLocation treats as a signal to remove the
   * stored entry.
   */
  public JSONArray serializeMobileLocation() throws JSONException {
    MobileLocation gpsLoc = locationsHolder.getMobileLocation();
    return gpsLoc != null ? serializeMobileLocation(gpsLoc) : null;
  }

  /**
   * The order of steps matters: state and the initialized flag are set before the save and the
   * notifications, so listeners that call back into the manager see a complete holder.
   */
  private synchronized void onInitialized(LinkedHashMap<String, Location> locs, 
      MobileLocation mobileLocation, String homeLocation) {
    locationsHolder = new LocationsHolder(locs, homeLocation, mobileLocation);
    curLocationId = locationsHolder.getHomeLocationId();
    isInitialized = true;
    saveLocationsIfChanged();
    // A null id means the home is the mobile location or there is no home, so no home-change event
    // is sent.
    if (curLocationId != null) {
      notifyHomeLocationChanged();
    }
    // With the mobile location as home, an expired or missing fix starts a GPS search right away.
    if (locationsHolder.isMobileLocationHome()) {
      checkUpdateMobileLocation(false);
    }
    boolean isMobileSelected = isMobileLocationCurrent();
    // Deferred request from getCurrentLocation. A null location is still sent unless the mobile
    // location is selected, where null only means the fix is pending.
    if (isUpdateRequested && !curLocationChangeListeners.isEmpty()) {
      Location location = getCurrentLocation();
      if (location != null || !isMobileSelected) {
        notifyCurrentLocationChanged(location);
      }
    }
    // Replays GPS outcomes that arrived before initialization, now with the real selection state.
    if (preInitMobileLocFailedObtain) {
      notifyMobileLocationFailedObtain(isMobileSelected);
      preInitMobileLocFailedObtain = false;
    }
    if (preInitMobileLocObtained) {
      notifyMobileLocationObtained(isMobileSelected);
      preInitMobileLocObtained = false;
    }
  }

  public boolean isInitialized() {
    return isInitialized;
  }
  
  public synchronized void saveLocations() {
    try {
      JSONObject serializedLocations = serializeLocations();
      // Serialization could potentially fail. Make sure that we have something worth saving
      if (serializedLocations != null) {
        sharedPreferences.edit().putString(PREF_KEY_LOCATIONS, serializedLocations.
            toString()).commit();
      }
      // Cleared even if nothing was written; a JSON failure skips this and leaves the list flagged
      // for a later save.
      isChanged = false;
    } catch (JSONException je) {
      Log.e(TAG, "An error occurred when saving locations to preferences.", je);
    }
  }
  
  /**
   * Call after setChanged or setLocationAlias to persist edits; onInitialized also uses it to
   * store replaced defaults.
   */
  public void saveLocationsIfChanged() {
    if (isChanged) {
      saveLocations();
    }
  }
  
  public void setChanged() {
    isChanged = true;
  }
  
  /**
   * Runs location searches off the main thread, one per configured zip code. Each hit is flagged
   * as a default, and a built-in default is used if none is found. onPostExecute then finishes
   * initialization on the main thread.
   */
  private void resolveDefaultLocations(final LinkedHashMap<String, Location> locs, 
      final MobileLocation mobileLocation, final String homeLocationId) {
    new AsyncTask<Void, Void, List<Location>>() {
      @Override
      protected List<Location> doInBackground(Void... params) {
        List<Location> defLocations = new ArrayList<Location>();
        String[] zipCodes = settings.getDefaultLocationsZipCodes();
        if (zipCodes != null && zipCodes.length > 0) {
          for (String zipCode : zipCodes) {
            Location l = getLocation(zipCode);
            if (l != null) {
              defLocations.add(l);
            }
          }
        }
        // The list is never empty, so onDefaultLocationsResolved always has at least one default
        // to install.
        if (defLocations.isEmpty()) {
          defLocations.add(WxAppDataStatics.getDefaultLocation());
        }
        return defLocations;
      }
      
      @Override
      protected void onPostExecute(List<Location> result) {
        // A cancelled task never calls onInitialized, so the manager stays uninitialized.
        if (!isCancelled()) {
          onDefaultLocationsResolved(result, locs, mobileLocation, homeLocationId);
        }
      }
      
      // Takes the first search result as the best match; an empty query, no results or a search
      // exception gives null, and that zip code is skipped.
      private Location getLocation(String searchString) {
        if (searchString == null || "".equals(searchString)) {
          return null;
        }
        Location location = null;
        try {
          List<Location> locations = weatherApp.getLocationSearchProvider().searchLocation(
                searchString, settings);
          if ((locations != null) && !locations.isEmpty()) {
            location = locations.get(0);
            location.setDefaultLocation(true);
          }
        } catch (WxFrameworkException wfe) {
          Log.e(TAG, "Failed to get the default location for the query string: " + 
              searchString, wfe);
        }
        return location;
      }
    }.execute();
  }
  
  /**
   * Saves the resolved defaults under the current station and places them at the front of the
   * list. If the home was one of the replaced defaults, the first new default becomes home.
   * Example: home D1 in [D1, A] with new [N1, N2] gives [N1, N2, A] and home N1.
   */
  private void onDefaultLocationsResolved(List<Location> locations, LinkedHashMap<String, Location> locs, 
      MobileLocation gpsLocation, String homeLocationId) {
    if (locations != null && !locations.isEmpty()) {
      setChanged();
      // Add new default locations to the beginning of locations
      HashMap<String, List<Location>> defLocs = deserializeDefaultLocations();
      if (defLocs == null) {
        defLocs = new HashMap<String, List<Location>>(1);
      }
      // Overwrites only this station's entry, so defaults saved for other stations are kept.
      defLocs.put(getLocationsKey(), locations);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(PREF_KEY_DEFAULT_LOCATIONS, serializeDefaultLocations(defLocs).toString());
      editor.commit();
      if (locs != null) {
        Location defHomeLocation = null;
        // Get "old" default locations
        List<Location> oldDefLocs = new ArrayList<Location>();
        // As in processDefaultLocations, only the leading default run counts, and it is also
        // checked for the home id.
        for (Location l : locs.values()) {
          if (!l.isDefaultLocation()) break;
          oldDefLocs.add(l);
          if (l.getId().equals(homeLocationId)) {
            defHomeLocation = l;
          }
        }
        replaceDefaultLocations(locs, oldDefLocs, locations);
        if (defHomeLocation != null) {
          homeLocationId = locs.values().iterator().next().getId();
        }
      } else {
        // No stored list exists, so the defaults alone become the list, with no home id unless one
        // was passed in.
        locs = new LinkedHashMap<String, Location>(locations.size());
        for (Location l : locations) locs.put(l.getId(), l);
      }
    }
    onInitialized(locs, gpsLocation, homeLocationId);
  }
  
  /**
   * The station config's station value keys the saved defaults per station.
   */
  private String getLocationsKey() {
    return weatherApp.getStationConfig().station;
  }

  public LocationsHolder getLocationHolder() {
    return locationsHolder;
  }

  /**
   * Get a physical current location.
   * @return  the current location; the home location if ID is null, null if not initialized yet.
   */
  public synchronized Location getCurrentLocation() {
    // Before initialization this returns null and records the request, so that onInitialized can
    // deliver the location later.
    Location location = null;
    if (!isInitialized) {
      isUpdateRequested = true;
    } else {
      if (curLocationId == null) {
        location = locationsHolder.getHomeLocation();
      } else {
        location = isMobileLocationCurrent()
            ? locationsHolder.getMobileLocation()
            : locationsHolder.getLocation(curLocationId);
      }
    }
    return location;
  }
  
  /**
   * False before initialization, because getCurrentLocation then returns null.
   */
  public boolean isHomeLocationCurrent() {
    Location curLocation = getCurrentLocation();
    return curLocation != null ? curLocation.equals(locationsHolder.getHomeLocation()) : false;
  }

  /**
   * Set a stationary location as a current location.
   * @param location  the location to be set as a current one
   */
  public synchronized void setStationaryLocationAsCurrent(Location location) {
    // A null argument means home, shown by a null curLocationId; a change event fires only if the
    // id actually changes.
    if (location == null) {
      if (curLocationId != null) {
        curLocationId = null;
        notifyCurrentLocationChanged();
      }
    } else {
      setStationaryLocationIdAsCurrent(location.getId());
    }
    // Records the new selection as the fallback for a mobile search that fails or is cancelled.
    prevLocationId = curLocationId;
    // Leaving the mobile location stops GPS, unless the mobile location is home and must stay
    // fresh.
    if (!locationsHolder.isMobileLocationHome()) {
      cancelMobileLocationUpdate();
    }
  }

  /**
   * Set the stationary location, which ID is equal to specified one,
   * as a current.
   * @param locationId  the ID of the location to be set as a current one.
   */
  private void setStationaryLocationIdAsCurrent(String locationId) {
    // Ids not held as stationary locations are ignored silently, and so is re-selecting the
    // current id, so no event fires in either case.
    if (locationId != null && !locationId.equals(curLocationId)) {
      if (locationsHolder.containsStationaryLocationId(locationId)) {
        curLocationId = locationId;
        notifyCurrentLocationChanged();
      }
    }
  }

  /**
   * Set the mobile location as a current.
   */
  private void setMobileLocationIdAsCurrent(boolean notify) {
    // Sets the sentinel id checked by isMobileLocationCurrent. Callers pass false while the fix is
    // still pending, so listeners are not told about a location that does not exist yet.
    curLocationId = "_";
    if (notify) {
      prevLocationId = null;
      notifyCurrentLocationChanged();
    }
  }
  
  /**
   * Change the current location to the next one from the list of locations.
   */
  public synchronized void moveToNextLocation() {
    // Tries at most two targets. Example with [A, B, C] and B current: C is chosen unless it
    // equals the mobile fix, in which case the index moves to C and the second pass selects mobile
    // if set, or wraps to A. With mobile current, or a current location not in the list, the index
    // is -1 and A is tried.
    List<Location> locations = locationsHolder.getLocationsForManagement(false);
    if (locations.isEmpty()) {
      return;
    }
    int index = getCurrentLocationIndex(locations);
    boolean moved;
    int counter = 0;
    int lastIndex = locations.size() - 1;
    do {
      // Check if current location is not mobile and the next location is available
      if (index >= 0 && index < lastIndex) {
        Location next = locations.get(index + 1);
        // If location was moved then OK, if not, then jump to the next location
        moved = moveToAdjacentLocation(next);
        if (!moved) {
          index++;
        }
      } else if (index >= 0 && locationsHolder.isMobileLocationSet()) {
        setMobileLocationIdAsCurrent(true);
        moved = true;
      } else {
        Location next = locations.get(0);
        moved = moveToAdjacentLocation(next);
        if (!moved) {
          index = 0;
        }
      }
    } while (!moved && ++counter < 2);
  }

  /**
   * Change the current location to the previous one from the list of locations.
   */
  public synchronized void moveToPreviousLocation() {
    // Mirror of moveToNextLocation: from the first entry it goes to mobile if set, and from mobile
    // (index -1) it wraps to the last entry, with a second attempt when the target equals the
    // mobile fix.
    List<Location> locations = locationsHolder.getLocationsForManagement(false);
    if (locations.isEmpty()) {
      return;
    }
    int index = getCurrentLocationIndex(locations);
    boolean moved;
    int counter = 0;
    do {
      if (index > 0) {
        Location next = locations.get(index - 1);
        moved = moveToAdjacentLocation(next);
        // If location was moved then OK, if not, then jump to the previous location
        if (!moved) {
          index--;
        }
      } else if (index >= 0 && locationsHolder.isMobileLocationSet()) {
        setMobileLocationIdAsCurrent(true);
        moved = true;
      } else {
        Location next = locations.get(locations.size() - 1);
        moved = moveToAdjacentLocation(next);
        if (!moved) {
          index = locations.size() - 1;
        }
      }
    } while (!moved && ++counter < 2);
  }

  /**
   * Set the specified location as a current after validation.
   * @param location  the location to be set as current one.
   * @return <code>true</code> if the location was set as current,
   * <code>false</code> if the location can't be set as current
   */
  private boolean moveToAdjacentLocation(Location location) {
    // Refuses a stationary entry equal to the mobile fix, so that place is reached only through
    // the mobile slot.
    boolean result = false;
    if (!doesLocationMatchMobile(location)) {
      setStationaryLocationAsCurrent(location);
      result = true;
    }
    return result;
  }
  
  /**
   * Returns false before initialization or when no stationary home exists. For a mobile home,
   * listeners are notified at once only if the cached fix is fresh; otherwise
   * onMobileLocationUpdated announces it when the search finishes.
   */
  public synchronized boolean moveToHomeLocation() {
    if (isInitialized) {
      if (locationsHolder.isMobileLocationHome()) {
        if (!isMobileLocationCurrent()) {
          boolean isUpdated = checkUpdateMobileLocation(false);
          setMobileLocationIdAsCurrent(isUpdated);
        }
      } else {
        Location homeLocation = locationsHolder.getHomeLocation();
        if (homeLocation != null) {
          setStationaryLocationIdAsCurrent(homeLocation.getId());
        } else {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns -1 for the mobile location, which both move methods treat as sitting outside the list.
   */
  private int getCurrentLocationIndex(List<Location> locations) {
    return isMobileLocationCurrent()
        ? -1
        : locations.indexOf(getCurrentLocation());
  }

  /**
   * Used to selectively listen for the mobile location events.
   */
  public void registerGPSLocationListener(LocationChangeListener listener) {
    // A fresh fix triggers a single callback and the listener is not kept. Otherwise the started
    // search has already set the state to PRE_UPDATE, so the replay sends onMobileLocationPreGet
    // before the listener is added. locationsHolder must already exist.
    if (checkUpdateMobileLocation(false)) {
      listener.onMobileLocationObtained(isMobileLocationCurrent());
    } else {
      shareGPSLocationState(listener);
      curLocationChangeListeners.add(listener);
    }
  }

  /**
   * Used to listen to the current location changes only.
   * @param listener the listener
   * @param forceImmediateUpdate set {@code true} if the listener should be notified immediately
   */
  public void registerCurrentLocationChangeListener(LocationChangeListener listener,
      boolean forceImmediateUpdate) {
    // If this runs before initialization, the null result sets isUpdateRequested, so the listener
    // still gets the location from onInitialized.
    curLocationChangeListeners.add(listener);
    if (forceImmediateUpdate) {
      Location location = getCurrentLocation();
      if (location != null) {
        listener.onCurrentLocationChanged(location);
      }
    }
    shareGPSLocationState(listener);
  }

  /**
   * Sends the last GPS phase so that a late listener is in step with earlier ones; NONE sends
   * nothing.
   */
  private void shareGPSLocationState(LocationChangeListener listener) {
    switch (gpsLocationDataState) {
      case PRE_UPDATE:
        listener.onMobileLocationPreGet(isMobileLocationCurrent());
        break;
      case UPDATED:
        listener.onMobileLocationObtained(isMobileLocationCurrent());
        break;
      case UPDATE_FAILED:
        listener.onMobileLocationFailedObtain(isMobileLocationCurrent());
        break;
      default:
        break;
    }
  }

  /**
   * Used to listen to the current location changes only; listener is not notified upon the registration.
   */
  public void registerCurrentLocationChangeListener(LocationChangeListener listener) {
     registerCurrentLocationChangeListener(listener, false);
  }

  /**
   * Used to unregister listeners previously registered to listen to the current location changes.
   */
  public void unregisterCurrentLocationChangeListener(LocationChangeListener cb) {
    curLocationChangeListeners.remove(cb);
  }

  private void notifyCurrentLocationChanged() {
    notifyCurrentLocationChanged(getCurrentLocation());
  }

  private void notifyCurrentLocationChanged(Location location) {
    synchronized (curLocationChangeListeners) {
      for (LocationChangeListener cb : curLocationChangeListeners) {
        cb.onCurrentLocationChanged(location);
      }
    }
  }

  private void notifyMobileLocationPreGet(boolean isMobileSelected) {
    synchronized (curLocationChangeListeners) {
      gpsLocationDataState = GPSLocationState.PRE_UPDATE;
      for (LocationChangeListener listener : curLocationChangeListeners) {
        listener.onMobileLocationPreGet(isMobileSelected);
      }
    }
  }

  private void notifyMobileLocationObtained(boolean isMobileSelected) {
    // The flag is set before the broadcast, so onInitialized sends the event again once it knows
    // the selection state.
    if (!isInitialized) preInitMobileLocObtained = true;
    synchronized (curLocationChangeListeners) {
      gpsLocationDataState = GPSLocationState.UPDATED;
      for (LocationChangeListener listener : curLocationChangeListeners) {
        listener.onMobileLocationObtained(isMobileSelected);
      }
    }
  }

  private void notifyMobileLocationFailedObtain(boolean isMobileSelected) {
    if (!isInitialized) preInitMobileLocFailedObtain = true;
    synchronized (curLocationChangeListeners) {
      gpsLocationDataState = GPSLocationState.UPDATE_FAILED;
      for (LocationChangeListener listener : curLocationChangeListeners) {
        listener.onMobileLocationFailedObtain(isMobileSelected);
      }
    }
  }

  private void notifyHomeLocationChanged() {
    synchronized (curLocationChangeListeners) {
      for (LocationChangeListener cb : curLocationChangeListeners) {
        cb.onHomeLocationChanged();
      }
    }
  }

  /**
   * Sends a stop action to the GPS service through startService; no state in this class changes.
   */
  public void cancelMobileLocationUpdate() {
    weatherApp.startService(createGPSLocationUtilServiceIntent(
        WxAppUtilStatics.ACTION_GPS_FEATURE_DEACTIVATED));
  }

  /**
   * sets mobile location (GPS) as the current location and starts the retrieval if needed.
   */
  public synchronized void setMobileLocationAsCurrent() {
    // The previous id is saved only when leaving a stationary location, so repeated calls keep the
    // original fallback.
    if (!isMobileLocationCurrent()) {
      prevLocationId = curLocationId;
    }
    // Dropping the cached fix forces a new search, and makes a failure fall back through
    // onMobileLocationUpdated.
    setMobileLocation(null);
    setMobileLocationIdAsCurrent(false);
    checkUpdateMobileLocation(true);
  }

  /**
   * Checks if the mobile location is cached and up-to-date and if not, requests update
   * @param forceGpsSearch force the update if this flag is set
   * @return {@code true} if cached mobile location is up-to-date and
   * {@code forceGpsSearch} not set
   */
  public boolean checkUpdateMobileLocation(boolean forceGpsSearch) {
    if (ConfigInfo.DEBUG) {
      Log.d(TAG, "updateCurrentMobileLocation");
    }
    boolean result = false;
    MobileLocation ml = locationsHolder.getMobileLocation();

    // A fix is fresh when its age is within the limit. Example: a limit of 600000 and a fix 300000
    // ms old returns true and starts no search.
    if (ml != null && !forceGpsSearch) {
      long fixTimeFromCurrent = System.currentTimeMillis() - ml.getFixTime();
      if (fixTimeFromCurrent <= timeToCacheMobileLocation) {
        if (ConfigInfo.DEBUG) {
          Log.d(TAG, "updateCurrentMobileLocation: gps location is up-to-date");
        }
        result = true;
      }
    }
    if (!result) {
      if (ConfigInfo.DEBUG) {
        Log.d(TAG, "updateCurrentMobileLocation: going to update gps location");
      }
      // Listeners learn of the pending search before the service intent is sent.
      notifyMobileLocationPreGet(isMobileLocationCurrent());
      weatherApp.startService(createGPSLocationUtilServiceIntent(
          WxAppUtilStatics.ACTION_GPS_FEATURE_ACTIVATED));
      if (ConfigInfo.DEBUG) {
        Log.d(TAG, "updateCurrentMobileLocation :: end");
      }
    }
    return result;
  }

  @Override
  public synchronized void onMobileLocationUpdated(MobileLocation location) {
    boolean isMobileSelected = isMobileLocationCurrent();
    // On success the fix is stored and announced; if mobile is selected, the current-location
    // change is sent and the fallback id is cleared.
    if (location != null) {
      setMobileLocation(location);
      notifyMobileLocationObtained(isMobileSelected);
      if (isMobileSelected) {
        setMobileLocationIdAsCurrent(true);
      }
    } else {
      notifyMobileLocationFailedObtain(isMobileSelected);
      // No mobile location was obtained before, so fall back to the previous location
      if (locationsHolder.getMobileLocation() == null) {
        setPreviousLocationAsCurrent();
      }
    }
  }

  /**
   * Keeps the holder and the stored preference in step; a null location removes the preference
   * entry.
   */
  private void setMobileLocation(MobileLocation location) {
    locationsHolder.setMobileLocation(location);
    try {
      JSONArray serializedMobLocation = serializeMobileLocation();
      if (serializedMobLocation != null) {
        sharedPreferences.edit().putString(PREF_KEY_MOBILE_LOCATION, serializedMobLocation.toString()).commit();
      } else {
        sharedPreferences.edit().remove(PREF_KEY_MOBILE_LOCATION).commit();
      }
    } catch (JSONException je) {
      Log.e(TAG, "An error occurred when saving mobile location to preferences.", je);
    }
  }

  /**
   * Sets home location and cancels GPS search if needed.
   * Specifying {@code null} instead of the location parameter results in the
   * mobile location being set as home.
   * If the specified location is equal to the mobile location, then the
   * specified location will be set as a simple stationary location.
   * @param location the location to be set as the home one
   */
  public synchronized boolean setHomeLocation(Location location) {
    // A stationary location that is not yet home becomes home. The current home is set again only
    // when the mobile location is home and equals it, which turns it into a stationary home. Null
    // makes the mobile location home and forces a search. The home-change event fires only when
    // something changed.
    boolean result = false;
    boolean setStationaryLocation;
    if (location != null) {
      if (locationsHolder.isHomeLocation(location)) {
        if (locationsHolder.isMobileLocationHome() && doesLocationMatchMobile(location)) {
          setStationaryLocation = true;
        } else {
          setStationaryLocation = false;
        }
      } else {
        setStationaryLocation = true;
      }
      if (setStationaryLocation) {
        if (locationsHolder.setHomeLocation(location)) {
          result = true;
          if (!isMobileLocationCurrent()) {
            cancelMobileLocationUpdate();
          }
        }
      }
    } else if (!locationsHolder.isMobileLocationHome()) {
      locationsHolder.setMobileLocationAsHome();
      checkUpdateMobileLocation(true);
      result = true;
    }
    if (result) {
      notifyHomeLocationChanged();
    }
    return result;
  }

  /**
   * Null until initialized, so it is safe to call before the async load finishes.
   */
  public Location getHomeLocation() {
    return isInitialized ? locationsHolder.getHomeLocation() : null;
  }

  /**
   * Falls back to the saved previous id, otherwise to the first managed location, or to home when
   * the list is empty. Before initialization with no previous id it does nothing.
   */
  private void setPreviousLocationAsCurrent() {
    if (prevLocationId != null) {
      setStationaryLocationIdAsCurrent(prevLocationId);
    } else if (isInitialized) {
      List<Location> locations = locationsHolder.getLocationsForManagement(false);
      setStationaryLocationAsCurrent(locations.isEmpty() ? null : locations.get(0));
    }
  }

  /**
   * Marks the list changed but does not save it; persistence waits for saveLocationsIfChanged or
   * saveLocations.
   */
  public void setLocationAlias(Location l, String alias) {
    l.setAlias(alias);
    setChanged();
    if (locationsHolder.isHomeLocation(l)) {
      notifyHomeLocationChanged();
    }
  }

  /**
   * @return {@code true} if mobile location currently is used
   */
  public boolean isMobileLocationCurrent() {
    // "_" is the sentinel id set only by setMobileLocationIdAsCurrent.
    return "_".equals(curLocationId);
  }

  /**
   * @param location the location to check
   * @return {@code true} if the specified location matches the current mobile location
   */
  public boolean doesLocationMatchMobile(Location location) {
    // Equality with the cached mobile fix; false when no fix is held or the argument is null.
    return location != null && location.equals(locationsHolder.getMobileLocation());
  }

  /**
   * Only restores the previous selection; stopping the GPS service is left to the stationary
   * selection path.
   */
  public synchronized void cancelMobileLocationSearch() {
    setPreviousLocationAsCurrent();
  }

  /**
   * The home-change event fires only when the holder reports that it had to correct the home after
   * the deletion.
   */
  public synchronized boolean deleteLocation(Location location) {
    boolean result = locationsHolder.deleteLocation(location);
    if (result) {
      if (locationsHolder.checkCorrectHomeLocation()) {
        notifyHomeLocationChanged();
      }
    }
    return result;
  }

  /**
   * Explicit intent to the GPS service; the action chooses between starting and stopping a search.
   */
  private Intent createGPSLocationUtilServiceIntent(String action) {
    Intent i = new Intent(weatherApp, GpsLocationUtilService.class);
    i.setAction(action);
    return i;
  }
}
