/*
 * Keeps the user's stationary locations in insertion order keyed by id, plus an optional mobile
 * location addressed by the reserved id "_", and the id of the home location.
 * checkCorrectHomeLocation, run by the constructor, moves a stationary home that is no longer
 * stored to the first stored location, or to null when none is stored. It leaves "_" untouched
 * even if no mobile location is set. Mutating methods are synchronized; readers are not.
 */
package com.belronor.android.framework.wxdata.locations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// "_" is the id used for the mobile location
public class LocationsHolder{
    private final LinkedHashMap<String, Location> locations;
    private MobileLocation mobileLocation;
    private String homeLocationId;
    
    public LocationsHolder(LinkedHashMap<String, Location> locs, String homeLocationId, MobileLocation mob){
        // A non-null map is kept by reference, not copied, so later changes by the caller show
        // through here.
        this.locations = locs == null ? new LinkedHashMap<String, Location>() : locs;
        this.mobileLocation = mob;
        this.homeLocationId = homeLocationId;
        checkCorrectHomeLocation();
    }
    
    /**
     * Checks and corrects home location as well
     * @return true if home location changed
     */
    public boolean checkCorrectHomeLocation() {
        boolean homeLocationChanged = false;
        
        // For example, stored ids {a, b} with home "z" gives home "a" and returns true; an empty
        // map gives home null and returns false.
        if (!"_".equals(homeLocationId)){
            if (locations != null && !locations.isEmpty()){
                if (!locations.containsKey(homeLocationId)){
                    // LinkedHashMap iterates in insertion order, so the earliest added location
                    // becomes home.
                    homeLocationId = locations.keySet().iterator().next();
                    homeLocationChanged = true;
                }
            } else {
                homeLocationId = null;
            }
        }
        return homeLocationChanged;
    }
    
    /**
     * The mobile location comes first, followed by stationary locations in insertion order;
     * without a mobile location the list is just a copy of the values.
     */
    public List<Location> getLocationsAsList() {
        return mobileLocation != null ?
            getLocationsStartingWith(mobileLocation)
            : new ArrayList<Location>(locations.values());
    }
    
    public List<Location> getLocationsForManagement(boolean availableMobileLocation) {
        // When true, slot 0 holds a null placeholder rather than the mobile location, so callers
        // must handle a null element.
        return availableMobileLocation ?
                getLocationsStartingWith(null)
                : new ArrayList<Location>(locations.values());
    }

    private List<Location> getLocationsStartingWith(Location initialObject) {
        // The extra capacity is for the leading entry.
        final ArrayList<Location> res = new ArrayList<Location>(locations.size() + 1);
        res.add(initialObject);
        res.addAll(locations.values());
        return res;
    }

    /**
     * Get location with specified locationId or null if no such location exists
     */
    public Location getLocation(String locationId) {
        return "_".equals(locationId) ?
                mobileLocation : locations.get(locationId);
    }

    public Location getHomeLocation() {
        // Null when the home id is null or no longer stored, or when "_" is home but no mobile
        // location is set.
        return "_".equals(homeLocationId) ?
            mobileLocation : locations.get(homeLocationId);
    }
    
    public String getHomeLocationId() {
        return homeLocationId;
    }

    public MobileLocation getMobileLocation() {
        return mobileLocation;
    }

    synchronized public boolean setHomeLocation(Location newHome) {
        boolean res;
        // Returns false and leaves home unchanged for null or for an id held by neither the map
        // nor the mobile location.
        if (newHome != null && containsLocationId(newHome.getId())) {
            homeLocationId = newHome.getId();
            res = true;
        } else {
            res = false;
        }
        return res;
    }

	synchronized public void setMobileLocationAsHome() {
		// Set without checking that a mobile location exists; getHomeLocation returns null until
		// one is set.
		homeLocationId = "_";
		
	}

	public boolean isHomeLocation(Location location) {
	    return location != null && location.equals(getHomeLocation());
	}
	
	public boolean isMobileLocationHome() {
		return "_".equals(homeLocationId);
	}

    /**
     * If locations with identical location id is added twice, only the second
     * one is to remain available
     * @param newLocation
     */
	synchronized public void addLocation(Location newLocation) {
        if(newLocation != null) {
            // A second location with the same id replaces the first but keeps the first one's
            // position, because LinkedHashMap reinsertion does not change order.
            locations.put(newLocation.getId(), newLocation);
        }
    }

    synchronized public void setMobileLocation(MobileLocation mobileLocation) {
        this.mobileLocation = mobileLocation;
    }

    public boolean isMobileLocationSet() {
        return mobileLocation != null;
    }


    /**
     * Delete location with specified id. Returns true if location existed and deleted
     * successfully
     * @param location Location to delete
     */
    synchronized public boolean deleteLocation(Location location) {
        boolean deleted;
        if(location != null) {
            // Removal is by id. Home is not re-checked here; checkCorrectHomeLocation reports
            // whether it had to move home.
            deleted = locations.remove(location.getId()) != null;
        } else {
            deleted = false;
        }
        return deleted;
    }
    
    public boolean containsStationaryLocationId(String locationId){
    	return locations.containsKey(locationId);
    }
    
    public boolean containsLocationId(String locationId) {
        return (mobileLocation != null && mobileLocation.getId().equals(locationId)) || containsStationaryLocationId(locationId);
    }   
    
    /**
     * Checks if location is the mobile location or exists in locations collection.
     * @param location
     */
	public boolean contains(Location location) {
    	// containsValue scans every stored location using equals.
    	return (mobileLocation != null && mobileLocation.equals(location)) || locations.containsValue(location);
	}
}
