/*
 * Holds a place's identity, address parts and position, plus three mutable settings: alias, the
 * default flag and how the place was found. Display text comes from the alias when it is
 * non-empty, else from the city and state abbreviation. Identity rests on id alone: equals accepts
 * any Location subclass, and hashCode uses the same id. That lets locations work as keys in sets
 * and maps whatever their class.
 */
package com.belronor.android.framework.wxdata.locations;

/**
 * A place for which weather is shown: a city found by the location service (or by the device
 * position). Two locations are equal when their ids are equal, whatever their class, so a
 * stationary location matches the mobile location of the same city.
 */
public class Location {

	/**
	 * How the location was found; sent with poll answers as latLngType.
	 */
	public enum SearchWay {
		GPS,
		ZIP_CODE,
		CITY_ID,
		UNKNOWN
	}

	private final String id;
	private final String city;
	private final double latitude;
	private final double longitude;
	private final String stateName;
	private final String stateAbbreviation;
	private final String countryName;
	private final String zipCode;
	private String alias;
	private boolean defaultLocation;
	/**
	 * Starts as UNKNOWN and is changed only through setSearchWay.
	 */
	private SearchWay searchWay = SearchWay.UNKNOWN;

	public Location(String id, String city, double latitude, double longitude, String stateName,
			String stateAbbreviation, String countryName, String zipCode) {
		// No alias and not the default location.
		this(id, city, latitude, longitude, stateName, stateAbbreviation, countryName, zipCode,
				null, false);
	}

	public Location(String id, String city, double latitude, double longitude, String stateName,
			String stateAbbreviation, String countryName, String zipCode, String alias,
			boolean defaultLocation) {
		this.id = id;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
		this.stateName = stateName;
		this.stateAbbreviation = stateAbbreviation;
		this.countryName = countryName;
		this.zipCode = zipCode;
		this.alias = alias;
		this.defaultLocation = defaultLocation;
	}

	public String getId() {
		return id;
	}

	public String getCity() {
		return city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getStateName() {
		return stateName;
	}

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public SearchWay getSearchWay() {
		return searchWay;
	}

	public void setSearchWay(SearchWay searchWay) {
		this.searchWay = searchWay;
	}

	/**
	 * An empty alias counts as none, so setting "" falls back to the city in display text.
	 */
	private boolean hasAlias() {
		return alias != null && alias.length() > 0;
	}

	/**
	 * The name for short places such as the status bar: the alias if one is set, else the city.
	 */
	public String getShortDescription() {
		return hasAlias() ? alias : city;
	}

	/**
	 * The alias if one is set, else "City, ST" ("City" when there is no state abbreviation).
	 */
	@Override
	public String toString() {
		if (hasAlias()) {
			return alias;
		}
		if (stateAbbreviation == null || stateAbbreviation.length() == 0) {
			// E.g. city "Austin" with abbreviation "" gives "Austin"; with "TX" it gives "Austin,
			// TX".
			return city;
		}
		return city + ", " + stateAbbreviation;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which matches equals treating two null ids as equal.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof, not getClass, so a MobileLocation equals a Location with the same id;
		// every other field, alias and coordinates included, is ignored.
		if (!(o instanceof Location)) {
			return false;
		}
		String otherId = ((Location) o).id;
		return id == null ? otherId == null : id.equals(otherId);
	}
}
