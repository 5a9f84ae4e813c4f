/*
 * Builds an android.sax listener tree for a Configuration XML document and, while parsing, writes
 * what it reads into the AppSettings given to the constructor. The constructor calls initParser
 * once, which attaches listeners for each top-level section. parseConfigFile then streams a UTF-8
 * document through that tree, and each callback runs as its element opens or closes. For compound
 * sections, a TypedWrapper holder is created on the start event, filled by child end-text
 * callbacks, and handed to AppSettings or to its parent collection on the end event, then reset to
 * null. These holders belong to the instance, so every parse run with one parser shares them.
 */
package com.belronor.android.weather.utils.settings;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Xml;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.BasemapLayer;
import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.GeoOverlayFilter;
import com.belronor.android.framework.settings.GeoOverlays;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.settings.LoopingRestrictions;
import com.belronor.android.framework.settings.MultiLayer;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.settings.Polling;
import com.belronor.android.framework.settings.SweepArmLength;
import com.belronor.android.framework.settings.SweepArmSpeed;
import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.HeightUnit;
import com.belronor.android.framework.settings.helpers.MeasurementUnits;
import com.belronor.android.framework.settings.helpers.PollingUnit;
import com.belronor.android.framework.settings.helpers.PressureUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.SweepArmLengthUnit;
import com.belronor.android.framework.settings.helpers.SweepArmSpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.TransparencyUnit;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.utils.DataStatics;
import com.belronor.android.framework.wxdata.utils.ParserUtils;
import com.belronor.android.weather.utils.TypedWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Element and attribute names below must match the XML exactly, because android.sax fires a
 * listener only for an element with that local name under that exact parent path.
 */
public class AppConfigParser {

	// root element
	protected static final String E_CONFIGURATION = "Configuration";

	// tessera info
	protected static final String E_TESSERA = "Tessera";
	/**
	 * Children of Tessera; initTessera copies their text into the Tessera being built.
	 */
	protected static final String E_TESSERA_VERSION = "Version";
	protected static final String E_TESSERA_DOMAIN = "Domain";
	protected static final String E_TESSERA_RELEASE = "Release";
	protected static final String E_TESSERA_CULTURE = "Culture";
	/**
	 * Same text as E_MEMBER_ID; the two are told apart only by their parent element, Tessera
	 * versus TokenService.
	 */
	protected static final String E_TESSERA_MEMBER_ID = "MemberID";
	protected static final String E_TESSERA_MAP_ID = "MapID";

	// tessera token service
	protected static final String E_TOKEN_SERVICE = "TokenService";
	/**
	 * Child of TokenService; its text becomes the token shared key in AppSettings.
	 */
	protected static final String E_SHARED_KEY = "SharedKey";

	// units
	protected static final String E_TEMPERATURE_UNIT = "TemperatureUnit";
	/**
	 * Each unit element is read on its own, but a MeasurementUnits element that closes later
	 * overwrites the temperature and wind units (see initUnits).
	 */
	protected static final String E_WIND_UNIT = "WindUnit";
	protected static final String E_MEASUREMENT_UNITS = "MeasurementUnits";
	protected static final String E_DISTANCE_UNIT = "DistanceUnit";
	protected static final String E_HEIGHT_UNIT = "HeightUnit";
	protected static final String E_PRESSURE_UNIT = "PressureUnit";

	// url element
	protected static final String E_LAYER_TILES_URL = "LayerTilesURL";

	// looping restrictions element
	protected static final String E_LOOPING_RESTRICTIONS = "LoopingRestrictions";
	/**
	 * Integer children of LoopingRestrictions; the CELL value is stored through setMobile.
	 */
	protected static final String E_WIFI = "WIFI";
	protected static final String E_CELL = "CELL";

	// "raster" layers
	protected static final String E_RASTER_LAYERS = "RasterLayers";

	// "multi" layers
	protected static final String E_MULTI_LAYER = "MultiLayer";

	// basemap layers
	protected static final String E_BASEMAP_LAYERS = "BasemapLayers";

	// layer
	protected static final String E_LAYER = "Layer";
	/**
	 * Children of Layer, several of which are also read under MultiLayer; initLayer and
	 * initMultiLayer bind each one to a setter.
	 */
	protected static final String E_URL = "Url";
	protected static final String E_LOGO_NAME = "LogoName";
	protected static final String E_SHOW_LEGEND = "ShowLegend";
	protected static final String E_UNIT_DEPENDENT = "UnitDependent";
	protected static final String E_TRANSPARENCY = "Transparency";
	protected static final String E_POLLING = "Polling";
	protected static final String E_BUMP_MAPPING = "BumpMapping";
	protected static final String E_WARNING_TEXT = "WarningText";
	protected static final String E_LEGEND_FILE_NAME = "LegendFileName";
	protected static final String E_SHOW_LOOP = "ShowLoop";
	/**
	 * The sweep arm elements carry most of their data in attributes; the text body of
	 * SweepArmStyle is ignored.
	 */
	protected static final String E_SWEEP_ARM_POSITION = "SweepArmPosition";
	protected static final String E_SWEEP_ARM_SPEED = "SweepArmSpeed";
	protected static final String E_SWEEP_ARM_LENGTH = "SweepArmLength";
	protected static final String E_SWEEP_ARM_STYLE = "SweepArmStyle";
	/**
	 * The element is named TurnOnByDefault, and layers, overlays and categories all use the same
	 * element name.
	 */
	protected static final String E_TURNED_ON_BY_DEFAULT = "TurnOnByDefault";

	// overlays
	protected static final String E_OVERLAYS = "Overlays";
	protected static final String E_OVERLAY = "Overlay";
	protected static final String E_OVERLAY_ID = "OverlayID";
	protected static final String E_NAME = "Name";
	protected static final String E_AONAME = "AOName";
	protected static final String E_FEATURE_ID = "FeatureID";
	protected static final String E_DECLUTTERING = "Decluttering";
	protected static final String E_EXCLUDE_OPTIONS = "ExcludeOptions";
	/**
	 * ValidDate and Height are containers under ExcludeOptions; the values themselves are in their
	 * SinceDay, UpToDay and LessOrEqual children.
	 */
	protected static final String E_VALID_DATE = "ValidDate";
	protected static final String E_SINCE_DAY = "SinceDay";
	protected static final String E_UP_TO_DAY = "UpToDay";
	protected static final String E_HEIGHT = "Height";
	protected static final String E_LESS_OR_EQUAL = "LessOrEqual";
	protected static final String E_CATEGORIES = "Categories";
	protected static final String E_CATEGORY = "Category";
	protected static final String E_MEMBER_ID = "MemberID";
	
	// additional overlays
	protected static final String E_ADDITIONAL_OVERLAYS = "AdditionalOverlays";
	/**
	 * AddOverlay children are parsed by the same overlay listeners as Overlay, through
	 * initOverlaysList.
	 */
	protected static final String E_ADD_OVERLAY = "AddOverlay";

	// attributes
	protected static final String A_LAYER_TESSERA_ID = "ID";
	protected static final String A_LAYER_FUTURE_ID = "futureID";
	protected static final String A_LOCALE = "locale";
	protected static final String A_LATITUDE = "Lat";
	protected static final String A_LONGITUDE = "Long";
	/**
	 * "units" is read on Polling, Transparency and LegendFileName, while "unit" is read on
	 * SweepArmSpeed and SweepArmLength.
	 */
	protected static final String A_UNITS = "units";
	protected static final String A_UNIT = "unit";
	/**
	 * Layer, overlay and category IDs all use the same attribute name; the three constants differ
	 * only in where they are read.
	 */
	protected static final String A_OVERLAY_TESSERA_ID = "ID";
	protected static final String A_OVERLAY_CATEGORY_TESSERA_ID = "ID";
	protected static final String A_OPAQUENESS = "opaqueness";

	/**
	 * Parses month/day text with no year, such as "3/15" or "12/1". SimpleDateFormat gives such
	 * dates the year 1970, which is why fixYear replaces the year. The format instance is static,
	 * so every parser instance shares it.
	 */
	static final DateFormat CONSTRAINT_DATE_FORMAT = new SimpleDateFormat(
			"M/d", DataStatics.SERVICE_LOCALE);

	/**
	 * Target of every listener; values are written into it as elements close, so a partly read
	 * document leaves partial settings.
	 */
	protected AppSettings appSettings;

	/**
	 * Built once by initParser; each call to parseConfigFile reuses its content handler and the
	 * same listener tree.
	 */
	protected RootElement root;

	/**
	 * appSettings is assigned before initParser runs, because the listeners capture this instance
	 * and later write to that field.
	 */
	public AppConfigParser(AppSettings appSettings) {
		this.appSettings = appSettings;
		initParser();
	}

	/**
	 * The stream is decoded as UTF-8 and is not closed here, so the caller owns it. Malformed XML
	 * surfaces as SAXException after earlier callbacks have already updated appSettings.
	 */
	public void parseConfigFile(InputStream in) throws IOException,
			SAXException {
		Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
	}

	/**
	 * The order of these calls only attaches listeners. The order in which values reach
	 * appSettings follows the order of elements in the document.
	 */
	protected void initParser() {
		root = new RootElement(E_CONFIGURATION);
		initTokenService(root);
		initTessera(root);
		initUnits(root);
		initLayerTilesUrl(root);
		initLoopingRestrictions(root);
		initRaserLayers(root);
		initBasemapLayers(root);
		initOverlays(root);
	}

	/**
	 * Builds a Tessera between the start and end of the Tessera element, then stores it in
	 * appSettings in one step.
	 */
	private void initTessera(Element parent) {
		Element tesseraElem = parent.getChild(E_TESSERA);
		final TypedWrapper<Tessera> tesseraWrapper = new TypedWrapper<Tessera>();
		tesseraElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				tesseraWrapper.v = new Tessera();
			}

			@Override
			public void end() {
				appSettings.setTessera(tesseraWrapper.v);
				tesseraWrapper.v = null;
			}
		});
		tesseraElem.getChild(E_TESSERA_VERSION).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// An unrecognised or empty Version text yields null, and TESSERA_2_0 is
						// then used instead.
						Tessera.Version version = Tessera.Version
								.getVersionFromString(body);
						if (version == null) {
							version = Tessera.Version.TESSERA_2_0;
						}
						// tesseraWrapper.v is non-null here, because this child listener fires
						// only while a Tessera element is open.
						tesseraWrapper.v.setVersion(version);
					}
				});
		tesseraElem.getChild(E_TESSERA_DOMAIN).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tesseraWrapper.v.setDomain(body);
					}
				});
		tesseraElem.getChild(E_TESSERA_RELEASE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tesseraWrapper.v.setRelease(body);
					}
				});
		tesseraElem.getChild(E_TESSERA_CULTURE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tesseraWrapper.v.setCulture(body);
					}
				});
		tesseraElem.getChild(E_TESSERA_MEMBER_ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tesseraWrapper.v.setMemberId(body);
					}
				});
		tesseraElem.getChild(E_TESSERA_MAP_ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tesseraWrapper.v.setMapId(body);
					}
				});
	}

	/**
	 * Each start event first clears its setting to null, and the end event stores whatever the
	 * unit enum's string lookup returns for the text.
	 */
	private void initUnits(Element parent) {
		parent.getChild(E_TEMPERATURE_UNIT).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						appSettings.setTemperatureUnit(TemperatureUnit
								.getUnitFromStringByName(body));
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setTemperatureUnit(null);
					}
				});
		parent.getChild(E_WIND_UNIT).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						appSettings.setWindUnit(SpeedUnit
								.getUnitFromStringByName(body));
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setWindUnit(null);
					}
				});
		parent.getChild(E_MEASUREMENT_UNITS).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						// The ENGLISH case sets F and MPH. Any other value, including text that is
						// not recognised, sets C and KPH. Whichever of TemperatureUnit, WindUnit
						// or MeasurementUnits closes last decides the final temperature and wind
						// units.
						MeasurementUnits measurementUnits = MeasurementUnits
								.getMeasurementUnitsFromString(body);
						if (MeasurementUnits.ENGLISH == measurementUnits) {
							appSettings.setTemperatureUnit(TemperatureUnit.F);
							appSettings.setWindUnit(SpeedUnit.MPH);
						} else {
							appSettings.setTemperatureUnit(TemperatureUnit.C);
							appSettings.setWindUnit(SpeedUnit.KPH);
						}
						appSettings.setMeasurementUnits(measurementUnits);
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setTemperatureUnit(null);
						appSettings.setWindUnit(null);
						appSettings.setMeasurementUnits(null);
					}
				});
		parent.getChild(E_DISTANCE_UNIT).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						appSettings.setDistanceUnit(DistanceUnit
								.getUnitFromStringByName(body));
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setDistanceUnit(null);
					}
				});
		parent.getChild(E_HEIGHT_UNIT).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						appSettings.setHeightUnit(HeightUnit
								.getUnitFromStringByName(body));
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setHeightUnit(null);
					}
				});
		parent.getChild(E_PRESSURE_UNIT).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						appSettings.setPressureUnit(PressureUnit
								.getUnitFromStringByName(body));
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setPressureUnit(null);
					}
				});
	}

	private void initLayerTilesUrl(Element parent) {
		parent.getChild(E_LAYER_TILES_URL).setTextElementListener(
				new TextElementListener() {
					@Override
					public void end(String body) {
						// The element text is stored with "/en-us/" appended; for example, "base"
						// becomes "base/en-us/".
						appSettings.setLayerTilesUrl(body+"/en-us/");
					}

					@Override
					public void start(Attributes attributes) {
						appSettings.setLayerTilesUrl(null);
					}
				});
	}

	/**
	 * Collects plain Layer elements and MultiLayer elements under RasterLayers into one set, in
	 * document order.
	 */
	private void initRaserLayers(Element parent) {
		Element rasterLayersElem = parent.getChild(E_RASTER_LAYERS);
		final TypedWrapper<Set<Layer>> parsedLayers = new TypedWrapper<Set<Layer>>();
		rasterLayersElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The setting stays null while RasterLayers is open and receives the whole set
				// only at its end. The LinkedHashSet keeps insertion order and drops any layer
				// equal, by Layer's own equals, to one already added.
				appSettings.setParsedMapLayers(null);
				parsedLayers.v = new LinkedHashSet<Layer>();
			}

			@Override
			public void end() {
				appSettings.setParsedMapLayers(parsedLayers.v);
				parsedLayers.v = null;
			}
		});
		// initLayer and initMultiLayer share parsedLayers, so a MultiLayer sits in the same set as
		// the plain layers that come before and after it.
		initLayer(rasterLayersElem, parsedLayers, layerInstanceProvider);
		initMultiLayer(rasterLayersElem, parsedLayers);
	}
	
	/**
	 * Same pattern as the raster layers, but each Layer here is created as a BasemapLayer through
	 * basemapLayerInstanceProvider.
	 */
	private void initBasemapLayers(Element parent) {
		Element basemapLayersElem = parent.getChild(E_BASEMAP_LAYERS);
		final TypedWrapper<Set<Layer>> parsedBesemapLayers = new TypedWrapper<Set<Layer>>();
		basemapLayersElem.setElementListener(new ElementListener() {
			@Override
			public void end() {
				appSettings.setParsedBasemapLayers(parsedBesemapLayers.v);
				parsedBesemapLayers.v = null;
			}

			@Override
			public void start(Attributes attributes) {
				appSettings.setParsedBasemapLayers(null);
				parsedBesemapLayers.v = new LinkedHashSet<Layer>();
			}
		});
		initLayer(basemapLayersElem, parsedBesemapLayers, basemapLayerInstanceProvider);
	}

	/**
	 * A MultiLayer has its own Name, legend and logo, plus nested Layer children. Those children
	 * go into subLayers, not into the outer raster set.
	 */
	private void initMultiLayer(Element parentElement,
			final TypedWrapper<Set<Layer>> parsedLayersCollectionHolder) {
		Element multiLayerElem = parentElement.getChild(E_MULTI_LAYER);
		final TypedWrapper<MultiLayer> multiLayer = new TypedWrapper<MultiLayer>();
		final TypedWrapper<Set<Layer>> subLayers = new TypedWrapper<Set<Layer>>();
		multiLayerElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				multiLayer.v = new MultiLayer();
				subLayers.v = new LinkedHashSet<Layer>();
			}

			@Override
			public void end() {
				// Sublayers are attached before the MultiLayer is added to the parent set, so the
				// parent receives a complete object.
				multiLayer.v.setParsedSublayers(subLayers.v);
				parsedLayersCollectionHolder.v.add(multiLayer.v);
				multiLayer.v = null;
				subLayers.v = null;
			}
		});
		multiLayerElem.getChild(E_NAME).setTextElementListener(
				new TextElementListener() {
					private String locale;
					@Override
					public void start(Attributes attributes) {
						// The locale attribute is read with no namespace; if it is absent, the
						// name is stored under a null locale.
						locale = attributes.getValue("",A_LOCALE);
					}

					@Override
					public void end(String body) {
						multiLayer.v.putLocalizedName(this.locale, body);
						this.locale = null;
					}
				});
		multiLayerElem.getChild(E_SHOW_LEGEND).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						multiLayer.v.setShowLegend(ParserUtils
								.getBooleanValue(body));
					}
				});
		multiLayerElem.getChild(E_LEGEND_FILE_NAME).setTextElementListener(
				new TextElementListener() {
					private String unit;

					@Override
					public void start(Attributes attributes) {
						this.unit = attributes.getValue("", A_UNITS);
					}

					@Override
					public void end(String body) {
						multiLayer.v.setLegendImageName(this.unit, body);
						this.unit = null;
					}
				});
		multiLayerElem.getChild(E_UNIT_DEPENDENT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						multiLayer.v.setUnitDependentImage(ParserUtils
								.getBooleanValue(body));
					}
				});
		multiLayerElem.getChild(E_LOGO_NAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// The text is reduced to a resource base name and resolved to a drawable
						// id through ResourceUtils.
						multiLayer.v.setLogoNameResource(ResourceUtils
								.getDrawableId(ResourceUtils
										.getResourceBaseName(body), -1));
					}
				});
		// This registers a second, separate Layer listener tree under MultiLayer, which writes
		// into subLayers.
		initLayer(multiLayerElem, subLayers, layerInstanceProvider);
	}

	/**
	 * The provider decides the concrete Layer subtype, and the holder receives each finished
	 * layer. This method is called three times, for RasterLayers, MultiLayer and BasemapLayers,
	 * and each call creates its own listeners.
	 */
	private void initLayer(Element parentElement,
			final TypedWrapper<Set<Layer>> parsedLayersCollectionHolder,
			final ILayerInstanceProvider layerInstanceProvider) {
		Element layerElem = parentElement.getChild(E_LAYER);
		final TypedWrapper<Layer> layer = new TypedWrapper<Layer>();
		layerElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The ID and futureID attributes are read at start, so they are set before any
				// child element is processed.
				layer.v = layerInstanceProvider.newInstance();
				layer.v.setTesseraID(attributes.getValue("",
						A_LAYER_TESSERA_ID));
				layer.v.setFutureID(attributes.getValue("", A_LAYER_FUTURE_ID));
			}

			@Override
			public void end() {
				// The layer is added only once it is complete; any AdditionalOverlays inside it
				// have already been attached by then.
				parsedLayersCollectionHolder.v.add(layer.v);
				layer.v = null;
			}
		});
		layerElem.getChild(E_NAME).setTextElementListener(
				new TextElementListener() {
					private String locale;
					@Override
					public void start(Attributes attributes) {
						this.locale = attributes.getValue("", A_LOCALE);
					}

					@Override
					public void end(String body) {
						layer.v.putLocalizedName(this.locale, body);
						this.locale = null;
					}
				});
		layerElem.getChild(E_URL).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setUrl(body);
					}
				});
		layerElem.getChild(E_POLLING).setTextElementListener(
				new TextElementListener() {
					private PollingUnit unit;

					@Override
					public void start(Attributes attributes) {
						// The unit comes from the "units" attribute. Element text that is not a
						// number becomes 0 through ParserUtils.intValue.
						unit = PollingUnit.getUnitFromString(attributes
								.getValue("", A_UNITS));
					}

					@Override
					public void end(String body) {
						layer.v.setPolling(new Polling(unit,
								ParserUtils.intValue(body, 0)));
					}
				});
		layerElem.getChild(E_SHOW_LEGEND).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setShowLegend(ParserUtils
								.getBooleanValue(body));
					}
				});
		layerElem.getChild(E_SHOW_LOOP).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setShowLoop(
									ParserUtils.getBooleanValue(body));
					}
				});
		layerElem.getChild(E_LEGEND_FILE_NAME).setTextElementListener(
				new TextElementListener() {
					private String unit;

					@Override
					public void start(Attributes attributes) {
						this.unit = attributes.getValue("", A_UNITS);
					}

					@Override
					public void end(String body) {
						layer.v.setLegendImageName(this.unit, body);
						this.unit = null;
					}
				});
		layerElem.getChild(E_UNIT_DEPENDENT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setUnitDependentImage(ParserUtils
								.getBooleanValue(body));
					}
				});
		layerElem.getChild(E_TRANSPARENCY).setTextElementListener(
				new TextElementListener() {
					private TransparencyUnit unit;

					@Override
					public void start(Attributes attributes) {
						unit = TransparencyUnit.getUnitFromString(attributes
								.getValue("", A_UNITS));
					}

					@Override
					public void end(String body) {
						// The transparency value defaults to 0, and the unit comes from the
						// "units" attribute.
						layer.v.setTransparency(new LayerTransparency(unit, ParserUtils.intValue(body,
								0)));
						unit = null;
					}
				});
		layerElem.getChild(E_BUMP_MAPPING).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setBumpMapping(ParserUtils
								.getBooleanValue(body));
					}
				});
		layerElem.getChild(E_WARNING_TEXT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setWarningText(body);
					}
				});
		layerElem.getChild(E_LOGO_NAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setLogoNameResource(ResourceUtils
								.getDrawableId(ResourceUtils
										.getResourceBaseName(body), -1));
					}
				});
		layerElem.getChild(E_SWEEP_ARM_POSITION).setTextElementListener(
				new TextElementListener() {
					private GeoPoint geoPoint;
					@Override
					public void start(Attributes attributes) {
						// Missing or unparsable coordinates count as 0. When both are exactly 0
						// the position is null; otherwise degrees are scaled to microdegrees. For
						// example, Lat="51.5" Long="10.25" gives GeoPoint(51500000, 10250000).
						float latitude = ParserUtils.floatValue(attributes.getValue("", A_LATITUDE),0.0f);
						float longitude = ParserUtils.floatValue(attributes.getValue("", A_LONGITUDE),0.0f);
						geoPoint = latitude==0.0f && longitude==0.0f ? null 
								: new GeoPoint((int) (latitude*1E6), (int) (longitude*1E6));
					}

					@Override
					public void end(String body) {
						layer.v.setSweepArmPosition(geoPoint);
						this.geoPoint = null;
					}
				});
		layerElem.getChild(E_SWEEP_ARM_SPEED).setTextElementListener(
				new TextElementListener() {
					private SweepArmSpeedUnit unit;
					@Override
					public void start(Attributes attributes) {
						unit = SweepArmSpeedUnit.getUnitFromString(attributes
								.getValue("", A_UNIT));
					}

					@Override
					public void end(String body) {
						// Speed and length use -1 where the other numeric elements use 0.
						layer.v.setSweepArmSpeed(new SweepArmSpeed(unit,
									ParserUtils.intValue(body, -1)));
					}
				});
		layerElem.getChild(E_SWEEP_ARM_LENGTH).setTextElementListener(
				new TextElementListener() {
					private SweepArmLengthUnit unit;
					@Override
					public void start(Attributes attributes) {
						unit = SweepArmLengthUnit.getUnitFromString(attributes
								.getValue("", A_UNIT));
					}

					@Override
					public void end(String body) {
						layer.v.setSweepArmLength(new SweepArmLength(unit,
									ParserUtils.intValue(body, -1)));
					}
				});
		layerElem.getChild(E_SWEEP_ARM_STYLE).setTextElementListener(
				new TextElementListener() {
					private float opaqueness;
					@Override
					public void start(Attributes attributes) {
						// Only the opaqueness attribute is used, with -1.0f passed to floatValue;
						// setSweepArmOpaqueness is called at the element's end.
						this.opaqueness = ParserUtils.floatValue(
									attributes.getValue("",A_OPAQUENESS), -1.0f);
					}

					@Override
					public void end(String body) {
						layer.v.setSweepArmOpaqueness(this.opaqueness);
					}
				});
		layerElem.getChild(E_TURNED_ON_BY_DEFAULT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						layer.v.setOnByDefault(ParserUtils
								.getBooleanValue(body));
					}
				});
		// AdditionalOverlays is nested inside Layer, so it receives the same layer holder to
		// attach its list to.
		initAdditionalOverlays(layerElem, layer);
	}

	/**
	 * Shared logic for a list element and its repeated child element. The handler decides where
	 * the finished GeoOverlays goes, and each child is parsed by initOverlay.
	 */
	private void initOverlaysList(Element overlaysListElement, String elementIdentifier,
			final OverlaysListElementHandler handler) {
		final TypedWrapper<GeoOverlays> overlaysWrapper = new TypedWrapper<GeoOverlays>();
		final TypedWrapper<String> overlayTesseraId = new TypedWrapper<String>();
		overlaysListElement.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				handler.start();
				overlaysWrapper.v = new GeoOverlays();
			}

			@Override
			public void end() {
				handler.end(overlaysWrapper.v);
				overlaysWrapper.v = null;
			}
		});
		Element overlayElem = overlaysListElement.getChild(elementIdentifier);
		final TypedWrapper<GeoOverlay> overlay = new TypedWrapper<GeoOverlay>();
		overlayElem.setElementListener(new ElementListener() {
			@Override
			public void end() {
				// Each overlay is added only at its end, after all of its children, categories and
				// filter have been applied.
				overlaysWrapper.v.add(overlay.v);
				overlay.v = null;
			}

			@Override
			public void start(Attributes attributes) {
				overlay.v = new GeoOverlay();
				// The ID attribute is kept in a separate holder so that the OverlayID child can
				// read it later.
				overlayTesseraId.v = attributes.getValue("",
						A_OVERLAY_TESSERA_ID);
			}
		});
		initOverlay(overlayElem, overlay, overlayTesseraId);		
	}
	
	/**
	 * Top-level Overlays are cleared at start and replaced by the full list at end.
	 */
	private void initOverlays(Element parent) {
		Element overlaysElem = parent.getChild(E_OVERLAYS);
		initOverlaysList(overlaysElem, E_OVERLAY, new OverlaysListElementHandler() {
			@Override
			public void start() {
				appSettings.setParsedOverlays(null);
			}
			
			@Override
			public void end(GeoOverlays geoOverlays) {
				appSettings.setParsedOverlays(geoOverlays);
			}
		});
	}
	
	/**
	 * Each Layer's list is stored both on that layer and in appSettings, so appSettings ends up
	 * with the list from the last layer in the document that had one.
	 */
	private void initAdditionalOverlays(Element parent, final TypedWrapper<Layer> layer) {
		Element overlaysElem = parent.getChild(E_ADDITIONAL_OVERLAYS);
		initOverlaysList(overlaysElem, E_ADD_OVERLAY, new OverlaysListElementHandler() {
			@Override
			public void start() {
				appSettings.setParsedAdditionalOverlays(null);
			}
			
			@Override
			public void end(GeoOverlays geoOverlays) {
				appSettings.setParsedAdditionalOverlays(geoOverlays);
				layer.v.setAdditionalOverlays(geoOverlays);
			}
		});
	}

	/**
	 * Binds the overlay fields. The name can come from Name or, as a fallback, from AOName.
	 */
	private void initOverlay(Element overlayElem,
			final TypedWrapper<GeoOverlay> overlay,
			final TypedWrapper<String> overlayTesseraId) {
		overlayElem.getChild(E_OVERLAY_ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// The OverlayID text is mapped to a GeoDataType, with 0 used when it is
						// not a number. Unless the type is UNKNOWN, the overlay's ID attribute is
						// written onto the returned type object, or "" if the attribute was
						// absent.
						GeoDataType type = GeoDataType
								.getGeoDataTypeForId(ParserUtils.intValue(body,
										0));
						if (GeoDataType.UNKNOWN != type) {
							type.setTesseraId(overlayTesseraId.v == null ? ""
									: overlayTesseraId.v);
						}
						overlay.v.setType(type);
					}
				});
		overlayElem.getChild(E_NAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						overlay.v.setName(body);
					}
				});
		overlayElem.getChild(E_AONAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// AOName fills the name only if it is still null or blank when AOName
						// closes; a Name that closes later overwrites it.
						if (overlay.v.getName() == null
								|| "".equals(overlay.v.getName().trim())) {
							overlay.v.setName(body);
						}
					}
				});
		overlayElem.getChild(E_POLLING).setTextElementListener(
				new TextElementListener() {
					private PollingUnit unit;

					@Override
					public void start(Attributes attributes) {
						this.unit = PollingUnit.getUnitFromString(attributes
								.getValue("", A_UNITS));
					}

					@Override
					public void end(String body) {
						overlay.v.setPolling(new Polling(this.unit, ParserUtils
								.intValue(body, 0)));
						this.unit = null;
					}
				});
		overlayElem.getChild(E_DECLUTTERING).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						overlay.v.setUseDecluttering(ParserUtils
								.getBooleanValue(body));
					}
				});
		overlayElem.getChild(E_TURNED_ON_BY_DEFAULT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						overlay.v.setOnByDefault(ParserUtils
								.getBooleanValue(body));
					}
				});
		// Categories and ExcludeOptions are nested containers with their own holders, which read
		// the current overlay from the same holder.
		initOverlayCategories(overlayElem, overlay);
		initOverlayFilter(overlayElem, overlay);
	}

	private void initOverlayCategories(Element overlayElem,
			final TypedWrapper<GeoOverlay> overlay) {
		Element categories = overlayElem.getChild(E_CATEGORIES);
		categories.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Opening Categories resets the list to a single default "none" entry, and each
				// Category that follows is appended to it.
				overlay.v.clearCategories();
				overlay.v.addDefaultNoneCategory();
			}
		});
		final TypedWrapper<OverlayCategory> cat = new TypedWrapper<OverlayCategory>();
		Element categoryElem = categories.getChild(E_CATEGORY);
		categoryElem.setElementListener(new ElementListener() {
			@Override
			public void end() {
				overlay.v.addCategory(cat.v);
				cat.v = null;
			}

			@Override
			public void start(Attributes attributes) {
				cat.v = new OverlayCategory();
				// The category's ID attribute is stored as tesseraFeatureId, separately from the
				// FeatureID child text.
				cat.v.tesseraFeatureId = attributes.getValue("",
						A_OVERLAY_CATEGORY_TESSERA_ID);
			}
		});
		categoryElem.getChild(E_NAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						cat.v.name = body;
					}
				});
		categoryElem.getChild(E_FEATURE_ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						cat.v.featureId = body;
					}
				});
		categoryElem.getChild(E_TURNED_ON_BY_DEFAULT)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						cat.v.onByDefault = ParserUtils.getBooleanValue(body);
					}
				});
	}

	/**
	 * A GeoOverlayFilter is built inside ExcludeOptions and assigned to the overlay at its end.
	 */
	private void initOverlayFilter(Element overlayElem,
			final TypedWrapper<GeoOverlay> overlay) {
		Element excludeOptionsElem = overlayElem
				.getChild(E_EXCLUDE_OPTIONS);
		final TypedWrapper<GeoOverlayFilter> filter = new TypedWrapper<GeoOverlayFilter>();
		excludeOptionsElem.setElementListener(new ElementListener() {
			@Override
			public void end() {
				overlay.v.setFilter(filter.v);
				filter.v = null;
			}

			@Override
			public void start(Attributes attributes) {
				filter.v = new GeoOverlayFilter();
			}
		});
		Element validDateElem = excludeOptionsElem.getChild(E_VALID_DATE);
		validDateElem.getChild(E_SINCE_DAY).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						// The date is parsed as month/day and then moved into the current year by
						// fixYear.
						filter.v.setSince(fixYear(ParserUtils.dateValue(body,
								CONSTRAINT_DATE_FORMAT)));
					}
				});
		validDateElem.getChild(E_UP_TO_DAY).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						filter.v.setUpto(fixYear(ParserUtils.dateValue(body,
								CONSTRAINT_DATE_FORMAT)));
					}
				});
		excludeOptionsElem.getChild(E_HEIGHT).getChild(E_LESS_OR_EQUAL)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Height/LessOrEqual is read as an int, with 0 when the text is not a
						// number.
						filter.v.setHeight(ParserUtils.intValue(body, 0));
					}
				});
	}

	/**
	 * Keeps the parsed month, day and time of day and replaces only the year; for example, March
	 * 15 1970 becomes March 15 of the current year.
	 */
	private Date fixYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		return calendar.getTime();
	}

	/**
	 * LoopingRestrictions is stored in appSettings only at the element's end, after WIFI and CELL
	 * have been read.
	 */
	private void initLoopingRestrictions(Element parent) {
		Element loopRestrictionsElem = parent
				.getChild(E_LOOPING_RESTRICTIONS);
		final TypedWrapper<LoopingRestrictions> restrictionsWrapper = new TypedWrapper<LoopingRestrictions>();
		loopRestrictionsElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				restrictionsWrapper.v = new LoopingRestrictions();
			}

			@Override
			public void end() {
				appSettings.setLoopingRestrictions(restrictionsWrapper.v);
				restrictionsWrapper.v = null;
			}
		});
		loopRestrictionsElem.getChild(E_WIFI)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						restrictionsWrapper.v.setWifi(ParserUtils.intValue(body, 0));
					}
				});
		loopRestrictionsElem.getChild(E_CELL)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						restrictionsWrapper.v.setMobile(ParserUtils.intValue(body, 0));
					}
				});
	}

	/**
	 * SharedKey and MemberID are cleared at start and set from their text at end, like the unit
	 * settings.
	 */
	private void initTokenService(Element parent) {
		Element tokenServiceElem = parent.getChild(E_TOKEN_SERVICE);
		tokenServiceElem.getChild(E_SHARED_KEY).setTextElementListener(
				new TextElementListener() {
					@Override
					public void start(Attributes attributes) {
						appSettings.setTokenSharedKey(null);
					}

					@Override
					public void end(String body) {
						appSettings.setTokenSharedKey(body);
					}
				});
		tokenServiceElem.getChild(E_MEMBER_ID).setTextElementListener(
				new TextElementListener() {
					@Override
					public void start(Attributes attributes) {
						appSettings.setTokenMemeberId(null);
					}

					@Override
					public void end(String body) {
						appSettings.setTokenMemeberId(body);
					}
				});
	}
	
	/**
	 * Lets initLayer create either a plain Layer or a BasemapLayer without knowing which.
	 */
	private interface ILayerInstanceProvider {
		Layer newInstance();
	}
	
	private static class LayerInstanceProvider implements ILayerInstanceProvider {
		@Override
		public Layer newInstance() {
			return new Layer();
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so both providers are non-null
	 * when initParser passes them to initLayer.
	 */
	private LayerInstanceProvider layerInstanceProvider = new LayerInstanceProvider();
	
	private static class BasemapLayerInstanceProvider implements ILayerInstanceProvider {
		@Override
		public Layer newInstance() {
			return new BasemapLayer();
		}
	}
	
	private BasemapLayerInstanceProvider basemapLayerInstanceProvider = new BasemapLayerInstanceProvider();
	
	/**
	 * start runs when the list element opens and end when it closes, receiving the overlays
	 * collected in between.
	 */
	private interface OverlaysListElementHandler {
		void start();
		void end(GeoOverlays geoOverlays);
	}
}
