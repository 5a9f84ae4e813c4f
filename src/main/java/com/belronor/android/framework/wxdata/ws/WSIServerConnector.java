/*
 * Performs the app's HTTP GETs through one shared instance. Each load opens a connection with
 * fixed timeouts, reads the response and always disconnects in a finally block. loadBytes buffers
 * the whole body in memory and is the base of loadResourceAsString and loadBitmap. loadAndParseXml
 * instead streams the body straight into a SAX parser made from the one namespace-aware factory,
 * after turning away HTML responses. The Tessera settings and capability URLs are rebuilt from the
 * given MapDataSettings on every call, so the factory is the only state the connector keeps.
 */
package com.belronor.android.framework.wxdata.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30DataStateListener;
import com.belronor.android.weather.utils.settings.Tessera;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The one HTTP client of the app: every request to a server goes through here as a GET.
 * A failed connection or read gives a {@link ConnectionException} whose cause is the original
 * failure; a missing resource (HTTP 404) gives a {@link java.io.FileNotFoundException} cause.
 */
public class WSIServerConnector implements Tessera30DataStateListener {

	private static final String TAG = WSIServerConnector.class.getSimpleName();

	/**
	 * The connect timeout is 15 s and the read timeout 30 s. The read timeout limits each wait for
	 * data, not the whole download, so a slow but steady body may take longer in total.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private static final String TESSERA_SETTINGS_FILE = "settings.json";
	private static final String TESSERA_CAPABILITY_FILE = "capability.json";
	private static final String URL_SCHEME_SEPARATOR = "://";
	private static final String DEFAULT_URL_SCHEME = "http";

	/**
	 * Created eagerly. With the private constructor, getConnector is the only way to reach it, so
	 * all callers share this instance and its parser factory.
	 */
	private static final WSIServerConnector connector = new WSIServerConnector();

	private final SAXParserFactory saxParserFactory;

	private WSIServerConnector() {
		saxParserFactory = SAXParserFactory.newInstance();
		// the handlers match elements by local name and keep handlers per namespace prefix
		saxParserFactory.setNamespaceAware(true);
	}

	public static WSIServerConnector getConnector() {
		return connector;
	}

	/**
	 * Loads the XML resource and hands it to the handler.
	 * 
	 * @param useCaches whether a cached response may answer the request
	 * @throws ConnectionException the resource could not be loaded
	 * @throws XmlParseException the resource is not well-formed XML, or the handler rejected it
	 * @throws WrongResourceTypeException the server answered with an HTML page
	 */
	public void loadAndParseXml(String url, DefaultHandler handler, boolean useCaches)
			throws ConnectionException, XmlParseException, WrongResourceTypeException {
		// openConnection only prepares the request. getInputStream below sends it, so an HTTP
		// error status surfaces there as an IOException and becomes a ConnectionException.
		HttpURLConnection connection = openConnection(url, useCaches);
		try {
			InputStream in = getInputStream(connection, url);
			try {
				// Checked after the stream is open because the Content-Type header exists only
				// once the response has arrived. When this throws, the inner and outer finally
				// blocks still close the stream and disconnect.
				checkXmlContentType(connection, url);
				// A new parser is made for each call; only the factory is shared between requests.
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
				reader.setContentHandler(handler);
				// The handler also receives recoverable errors and warnings; a DefaultHandler
				// throws only on fatal errors unless it is overridden.
				reader.setErrorHandler(handler);
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
		} catch (SAXException e) {
			throw new XmlParseException("Failed to parse the XML from [" + url + "]", e);
		} catch (ParserConfigurationException e) {
			throw new XmlParseException("No XML parser for [" + url + "]", e);
		} catch (IOException e) {
			throw new ConnectionException("Failed to read [" + url + "]", e);
		} finally {
			// Runs on every path, including the WrongResourceTypeException, which is not caught
			// here.
			connection.disconnect();
		}
	}

	/**
	 * Loads the XML resource, which may be answered from a cache, and hands it to the handler.
	 * 
	 * @see #loadAndParseXml(String, DefaultHandler, boolean)
	 */
	public void executeHTTPGetAndParseXML(String url, DefaultHandler handler)
			throws ConnectionException, XmlParseException, WrongResourceTypeException {
		loadAndParseXml(url, handler, true);
	}

	/**
	 * @param charset the charset of the resource, e.g. "UTF-8"
	 * @return the resource as text
	 */
	public String loadResourceAsString(String url, String charset) throws ConnectionException {
		// The whole body is downloaded before the charset is applied, so an unknown charset name
		// is found only after a full download.
		byte[] bytes = loadBytes(url);
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset is reported as a ConnectionException as well, so callers handle
			// one exception type.
			throw new ConnectionException("Unsupported charset " + charset + " for [" + url + "]", e);
		}
	}

	/**
	 * Always allows cached answers. It reads until read returns -1, at most 8192 bytes at a time;
	 * a 20000-byte body takes at least three reads (8192, 8192, 3616). An empty body gives a
	 * zero-length array.
	 */
	public byte[] loadBytes(String url) throws ConnectionException {
		HttpURLConnection connection = openConnection(url, true);
		try {
			InputStream in = getInputStream(connection, url);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ConnectionException("Failed to read [" + url + "]", e);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @throws BitmapCorruptedException the loaded bytes are not an image
	 */
	public Bitmap loadBitmap(String url) throws BitmapCorruptedException, ConnectionException {
		byte[] bytes = loadBytes(url);
		// decodeByteArray returns null for data it cannot decode, including an empty body, rather
		// than throwing, hence the null check.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			throw new BitmapCorruptedException("Not an image: [" + url + "]");
		}
		return bitmap;
	}

	/**
	 * @return the URL of the Tessera layer settings (settings.json) of the configuration
	 */
	public String getSettingsRequestURL(MapDataSettings settings) {
		// Returns null when no Tessera server is configured, so callers must check the URL before
		// loading it.
		return getTesseraUrl(settings, TESSERA_SETTINGS_FILE);
	}

	/**
	 * @return the URL of the Tessera capability (capability.json: the tile maps and geo features)
	 *         of the configuration
	 */
	public String getCapabilityRequestURL(MapDataSettings settings) {
		return getTesseraUrl(settings, TESSERA_CAPABILITY_FILE);
	}

	/**
	 * Reports only whether the active network says it is connected, not whether a server can be
	 * reached. A missing ConnectivityManager and no active network both count as offline.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Both Tessera URLs are built from the configuration on each call, so new Tessera data needs
	 * nothing from the connector.
	 */
	@Override
	public void onTessera30DataUpdated() {
		// Only logs, and only in debug builds.
		if (ConfigInfo.DEBUG) Log.d(TAG, "Tessera 3.0 data updated");
	}

	/**
	 * Tessera URLs are [Domain]/[Release]/[Culture]/[MemberID]/[MapID]/[file]; the Domain is the
	 * server's base URL (http is assumed when it has no scheme) and empty parts are left out.
	 */
	private String getTesseraUrl(MapDataSettings settings, String file) {
		Tessera tessera = settings.getTesseraConfiguration();
		// Returns null instead of throwing, both when there is no configuration and when the
		// domain is missing.
		if (tessera == null || tessera.getDomain() == null) {
			Log.e(TAG, "No Tessera server configured");
			return null;
		}
		StringBuilder url = new StringBuilder(tessera.getDomain().trim());
		if (url.indexOf(URL_SCHEME_SEPARATOR) < 0) {
			url.insert(0, DEFAULT_URL_SCHEME + URL_SCHEME_SEPARATOR);
		}
		appendPathSegment(url, tessera.getRelease());
		appendPathSegment(url, tessera.getCulture());
		appendPathSegment(url, tessera.getMemberId());
		appendPathSegment(url, tessera.getMapId());
		appendPathSegment(url, file);
		return url.toString();
	}

	/**
	 * Adds a '/' only when the builder does not already end in one. Segments are trimmed, and null
	 * or blank segments add nothing. The builder is never empty here, because getTesseraUrl always
	 * puts at least a scheme into it, so charAt(length - 1) is in range.
	 */
	private static void appendPathSegment(StringBuilder url, String segment) {
		if (segment == null || segment.trim().length() == 0) {
			return;
		}
		if (url.charAt(url.length() - 1) != '/') {
			url.append('/');
		}
		url.append(segment.trim());
	}

	private HttpURLConnection openConnection(String url, boolean useCaches) throws ConnectionException {
		if (ConfigInfo.DEBUG) Log.d(TAG, "GET " + url);
		try {
			// Does not contact the server yet. A malformed URL throws MalformedURLException, which
			// is an IOException and is wrapped below.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setUseCaches(useCaches);
			return connection;
		} catch (IOException e) {
			throw new ConnectionException("Failed to open a connection to [" + url + "]", e);
		} catch (ClassCastException e) {
			// A URL of another scheme, such as a file URL, opens a connection that is not an
			// HttpURLConnection, so the cast fails.
			throw new ConnectionException("Not an HTTP URL: [" + url + "]", e);
		}
	}

	/**
	 * Sends the request. An HTTP error status throws: 404 a FileNotFoundException, others an
	 * IOException.
	 */
	private InputStream getInputStream(HttpURLConnection connection, String url) throws IOException {
		// Sends the request and waits for the response headers; an error status throws here before
		// any body is read.
		InputStream in = connection.getInputStream();
		if (ConfigInfo.DEBUG) {
			// Debug builds only. The response has already arrived at this point, so reading its
			// code and type sends nothing new.
			Log.d(TAG, "HTTP " + connection.getResponseCode() + " " + connection.getContentType()
					+ " for " + url);
		}
		return in;
	}

	/**
	 * An HTML page where data was asked for comes from something other than the data server
	 * (e.g. the login page of a hotspot).
	 */
	private void checkXmlContentType(HttpURLConnection connection, String url)
			throws WrongResourceTypeException {
		String contentType = connection.getContentType();
		// Lowercased with Locale.US so the match does not depend on the device locale. A missing
		// header passes. "text/html; charset=utf-8" is rejected, while "application/xml" passes.
		if (contentType != null && contentType.toLowerCase(Locale.US).contains("html")) {
			throw new WrongResourceTypeException("Expected XML but got " + contentType + " from [" + url + "]");
		}
	}
}
