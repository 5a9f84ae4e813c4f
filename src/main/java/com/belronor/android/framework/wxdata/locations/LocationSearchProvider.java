/*
 * Turns free search text, or an explicit zip, city and state, or coordinates, into a list of
 * Location objects. It builds a path under the profile's services URL and service id, then fetches
 * and SAX-parses the XML reply. searchLocation splits free text on commas: two parts that both
 * parse as floats go to the coordinate lookup, two other parts go to the city/state lookup, and
 * anything else goes to the city-or-zip lookup, with an airport lookup when that finds nothing.
 * Every lookup goes through getLocations, which retries a failed connection or parse and rethrows
 * after the sixth failure. Results are tagged with the way they were found, except airport
 * results.
 */
package com.belronor.android.framework.wxdata.locations;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationSearchProvider {
	public static final String E_ERROR  = "Error";
	public static final String E_CITY = "City";
	
	public static final String A_ID = "Id";
	public static final String A_NAME = "Name";
	public static final String A_PREFERRED_ZIP_CODE = "PreferredZipCode";
	public static final String A_STATE_NAME = "StateName";
	public static final String A_COUNTRY_NAME = "CountryName";
	public static final String A_STATE_ABBREVIATION = "StateAbbr";
	public static final String A_LATITUDE = "Latitude";
	public static final String A_LONGITUDE = "Longitude";
	
	/**
	 * Search for locations by given address string with selected {@link WxAppDataSettings} profile. 
	 * @param searchString String representation of address to search. Could be in format: "zip code" or "city name" or "city name, state" or "latitude, longitude"
	 * @param appDataSettings selected {@link WxAppDataSettings} profile.
	 * @return List of found {@link Location}s
	 * @throws  ConnectionException 
	 * @throws  XmlParseException  
	 */
	public List<Location> searchLocation(String searchString, WxAppDataSettings appDataSettings) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		// Stays null for null or empty input, and also when the reply holds no City element, so
		// callers get null rather than an empty list for "nothing found".
		List<Location> result = null;
		boolean parseLatitudeLongitude = false;
		if (searchString != null && !"".equals(searchString)) {
			String urlRequestPrefix = getLocationServiceUrlPrefix(appDataSettings);
			// StringTokenizer drops empty tokens, so "a,,b" still counts as two parts. Three or
			// more parts, such as "Springfield, IL, US", fall to the single-string branch with the
			// whole text.
			StringTokenizer tokenizer = new StringTokenizer(searchString, ",");
			String firstPart = null;
			String secondPart = null;
			if (tokenizer.countTokens() == 2){
				firstPart = tokenizer.nextToken().trim();
				secondPart = tokenizer.nextToken().trim();
				// Both parts must parse as floats to count as coordinates: "40.7, -74.0" is a
				// coordinate search. "Boston, MA" is a city search with firstPart as the city and
				// secondPart as the state.
				try {
					Float.parseFloat(firstPart);
					Float.parseFloat(secondPart);
					parseLatitudeLongitude = true;
				} catch (NumberFormatException e){
					parseLatitudeLongitude = false;
				}
				if (parseLatitudeLongitude) {	
					result = getLatitudeLongitudeLocation(urlRequestPrefix, firstPart, secondPart);
				} else {
					result = getCityStateLocation(urlRequestPrefix, firstPart, secondPart);
				}
			}
			else {
				// The whole text, commas included, is trimmed and sent as one search term.
				searchString = searchString.trim();
				result = getCityOrZipCodeLocation(urlRequestPrefix, searchString);
				// The handler creates its list only on the first City element, so null here means
				// no city or zip match, and only then is the airport lookup tried.
				if (result == null){
					result = getAirportLocation(urlRequestPrefix, searchString);	

				}
			}
		}
		return result;
	}
	/**
	 * Search for locations by given address zip code string with selected {@link WxAppDataSettings} profile. 
	 * @param zipCode String representation of zip code to search.
	 * @param appDataSettings selected {@link WxAppDataSettings} profile.
	 * @return List of found {@link Location}s
	 * @throws  ConnectionException 
	 * @throws  XmlParseException  
	 */
	public List<Location> searchLocationByZipCode(String zipCode, WxAppDataSettings appDataSettings) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		List<Location> result = null;
		if (zipCode != null && !"".equals(zipCode)) {
			String urlRequestPrefix = getLocationServiceUrlPrefix(appDataSettings);
			// Unlike searchLocation, the zip is neither trimmed nor followed by an airport lookup.
			result = getCityOrZipCodeLocation(urlRequestPrefix, zipCode);
		}
		return result;
	}
	/**
	 * Search for locations by given city and state code with selected {@link WxAppDataSettings} profile. 
	 * @param city String representation of address to search. 
	 * @param state String representation of state code
	 * @param wxAppDataSettings selected {@link WxAppDataSettings} profile.
	 * @return List of found {@link Location}s
	 * @throws  ConnectionException 
	 * @throws  XmlParseException  
	 */
	public List<Location> searchLocationByCityState(String city, String state, WxAppDataSettings wxAppDataSettings) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		List<Location> result = null;
		// Both parts must be non-empty, otherwise null is returned without any request.
		if (city != null && !"".equals(city) && state != null && !"".equals(state)) {
			String urlRequestPrefix = getLocationServiceUrlPrefix(wxAppDataSettings);
			result = getCityStateLocation(urlRequestPrefix, city, state);
		}
		return result;
	}
	/**
	 * Search for locations by given coordinates with selected {@link WxAppDataSettings} profile. 
	 * @param latitude 
	 * @param longitude
	 * @param appDataSettings selected {@link WxAppDataSettings} profile.
	 * @return List of found {@link Location}s
	 * @throws  ConnectionException 
	 * @throws  XmlParseException  
	 */
	public List<Location> searchLocationByCoordinates(double latitude, double longitude, WxAppDataSettings appDataSettings) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		String urlRequestPrefix = getLocationServiceUrlPrefix(appDataSettings);
		// There is no range check. String.valueOf may produce exponent form for tiny values, for
		// example 0.00001 becomes "1.0E-5", and that text goes into the path as is.
		return getLatitudeLongitudeLocation(urlRequestPrefix, String.valueOf(latitude), String.valueOf(longitude));
	}
	
	private List<Location> getLocations(String urlRequestString) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		if (ConfigInfo.DEBUG) Log.i(LocationSearchProvider.class.getSimpleName(), "Location Request URL: " + urlRequestString);
		// One handler serves every attempt; its startDocument clears the previous attempt's
		// cities.
		LocationXmlParseHandler xmlHandler = new LocationXmlParseHandler();
		int attempts = 0;
		// The loop ends only by returning a result or by processException throwing.
		// WrongResourceTypeException is not caught, so it leaves at once without a retry.
		while (true){
			try {
				WSIServerConnector.getConnector().loadAndParseXml(urlRequestString, xmlHandler, false);
				return xmlHandler.getResult();

			} catch (ConnectionException e){
				attempts++;
				processException(e, attempts);
			} catch (XmlParseException e){
				attempts++;
				processException(e, attempts);
			}
		}
	}
	
	private List<Location> getLatitudeLongitudeLocation(String urlRequestPrefix, String latitude, String longitude) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		List<Location> result;
		final String encodedLatitude = ServiceUtils.encodeForUrl(latitude);
		final String encodedLongitude = ServiceUtils.encodeForUrl(longitude);
		StringBuffer url = new StringBuffer();
		// For example, "40.7, -74.0" gives prefix + "Locations/Cities/40.7/-74.0".
		url.append(urlRequestPrefix)
		.append("Locations/Cities/")
		.append(encodedLatitude).append("/").append(encodedLongitude);
		result = getLocations(url.toString()); 
		setLocationSearchBy(result, Location.SearchWay.GPS);
		return result;
	}
	
	private List<Location> getCityStateLocation(String urlRequestPrefix, String city, String state) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		List<Location> result = null;
		final String encodedCity = ServiceUtils.encodeForUrl(city);
		final String encodedState = ServiceUtils.encodeForUrl(state);
		StringBuffer urlRequestString = new StringBuffer();
		// The country segment is fixed to US, and the state comes before the city: "Boston, MA"
		// gives prefix + "Locations/Cities/US/MA/Boston".
		urlRequestString.append(urlRequestPrefix).append("Locations/Cities/US/").append(encodedState).append("/").append(encodedCity);
		result = getLocations(urlRequestString.toString()); 
		setLocationSearchBy(result, Location.SearchWay.CITY_ID);
		return result;
	}
	
	private List<Location> getCityOrZipCodeLocation(String urlRequestPrefix, String cityOrZipCode) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		List<Location> result = null;
		final String encodedCityOrZipCode = ServiceUtils.encodeForUrl(cityOrZipCode);
		StringBuffer urlRequestString = new StringBuffer();
		urlRequestString.append(urlRequestPrefix).append("Locations/Cities/").append(encodedCityOrZipCode);
		result =  getLocations(urlRequestString.toString()); 
		// Tagged ZIP_CODE even when the term was a city name, because one path serves both.
		setLocationSearchBy(result, Location.SearchWay.ZIP_CODE);
		return result;
	}
	
	private List<Location> getAirportLocation(String urlRequestPrefix, String nameOfAirport) throws ConnectionException, XmlParseException, WrongResourceTypeException {
		final String encodedNameOfAirport = ServiceUtils.encodeForUrl(nameOfAirport);
		StringBuffer urlRequestString = new StringBuffer();
		urlRequestString
		.append(urlRequestPrefix)
		.append("Locations/Cities/Airport/")
		.append(encodedNameOfAirport);
		return getLocations(urlRequestString.toString());
	}
	
	private static String getLocationServiceUrlPrefix(WxAppDataSettings wxAppDataSettings){
		StringBuffer result = new StringBuffer();
		// No separator is inserted between the services URL and the id; only a trailing "/" is
		// added after the id, so every lookup path can be appended directly.
		result.append(wxAppDataSettings.getServicesUrl()).append(wxAppDataSettings.getServiceId()).append("/");
		return result.toString();
	}
	
	private void setLocationSearchBy(List<Location> list, Location.SearchWay searchBy){
		// A null list, meaning no cities were found, is passed through untouched.
		if (list != null){
			for (Location loc : list){
				loc.setSearchWay(searchBy);
			}
		}
	}
	
	/**
	 * Builds one Location per City element from its attributes and gathers the text of Error
	 * elements. Error text is only logged, so an error reply ends as a null result rather than an
	 * exception.
	 */
	static class LocationXmlParseHandler extends DefaultHandler {
		private boolean isInErrorMessage;
		private StringBuffer errorMessage;
		private List<Location> result;
		
		public void startDocument() throws SAXException {
			super.startDocument();
			// A retried request parses again from the start, so cities of a failed attempt go.
			result = null;
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (E_CITY.equals(localName)) {
				if (result == null){
					result = new ArrayList<Location>();
				}
				// A missing attribute becomes "", and a missing or unparsable coordinate becomes
				// 0.0.
				Location location = new Location(
						getAttributeValue(A_ID, attributes),
						getAttributeValue(A_NAME, attributes),
						getAttributeValueAsDouble(A_LATITUDE, attributes),
						getAttributeValueAsDouble(A_LONGITUDE, attributes),
						getAttributeValue(A_STATE_NAME, attributes),
						getAttributeValue(A_STATE_ABBREVIATION, attributes),
						getAttributeValue(A_COUNTRY_NAME, attributes),
						getAttributeValue(A_PREFERRED_ZIP_CODE, attributes));
				result.add(location);
			} else if (E_ERROR.equals(localName)){
				isInErrorMessage = true;
				errorMessage = new StringBuffer();
			}
		}
		
		public void endElement(String uri, String localName, String name) throws SAXException {
			if (E_ERROR.equals(localName)){
				isInErrorMessage = false;
				Log.e(LocationSearchProvider.class.getSimpleName(), "Error Message: " + errorMessage.toString());
			}
			super.endElement(uri, localName, name);
		}
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (isInErrorMessage){
				// SAX may deliver one text node in several chunks, so they are appended rather
				// than replaced.
				errorMessage.append(new String(ch, start, length));
			}
			super.characters(ch, start, length);
		}
		
		private String getAttributeValue(String attributeName, Attributes attrs){
			// Looks the attribute up with an empty namespace URI; SAX returns null when it is
			// absent, and null is mapped to "".
			String result = attrs.getValue("", attributeName);
			if (result == null) result = ""; 
			return result;
		}
		private double getAttributeValueAsDouble(String attributeName, Attributes attrs){
			double result = 0;
			try {
				// For example, Latitude="" throws NumberFormatException, which is logged, and 0.0
				// is returned.
				result = Double.parseDouble(getAttributeValue(attributeName, attrs));
			} catch (NumberFormatException e){
				Log.e(LocationSearchProvider.class.getSimpleName(), e.toString());
			}
			return result; 
		}
		public List<Location> getResult() {
			return result;
		}
	}
	
	/**
	 * The generic type lets one helper rethrow either checked exception with its own type. The
	 * caller increments first, so attempts 1 to 5 only log and the sixth failure throws, which
	 * makes six requests at most, with no delay between them.
	 */
	private <E extends Exception> void processException(E e, int attempt) throws E{
		if (attempt > 5){
			throw e;
		} else {
			Log.d(LocationSearchProvider.class.getSimpleName(), "Failed to get locations from the server. Retrying...");
		}
	}
}
