/*
 * Wraps a single zip code as a skin location, with value equality so that duplicate locations
 * collapse in sets and map keys.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A default location of the skin (DefaultLocation/Location@zipcode,
 * AdditionalLocations/Location@zipcode). Equal zip codes are the same location.
 */
public class Location {

    private final String zipCode;

    public Location(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        String other = ((Location) o).zipCode;
        // Two locations without a zip code are equal. No trimming is done, so "12345" and " 12345"
        // are different locations.
        return zipCode == null ? other == null : zipCode.equals(other);
    }

    @Override
    public int hashCode() {
        // Gives 0 for a null zip code, so it stays consistent with equals.
        return zipCode == null ? 0 : zipCode.hashCode();
    }
}
