/*
 * Builds an android.sax listener tree that turns a skin XML document into the panel, font, color
 * and location objects held by a WxAppSkinSettings. Most init methods register one element under
 * the root and share a TypedWrapper among that element's listeners. The start listener puts a
 * fresh model object in the wrapper, child start listeners fill it from their own attributes, and
 * the end listener hands it to the settings and clears the wrapper. The parse helpers register the
 * child elements that several panel kinds share. All listeners are registered up front, then fire
 * in document order as elements are reported.
 */
package com.belronor.android.weather.utils.settings;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import com.belronor.android.framework.settings.skins.CurrentCondition;
import com.belronor.android.framework.settings.skins.HourlyContentPanel;
import com.belronor.android.framework.settings.skins.HourlyHeaderPanel;
import com.belronor.android.framework.settings.skins.Location;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SimpleWeatherPanel;
import com.belronor.android.framework.settings.skins.StrokeColor;
import com.belronor.android.framework.settings.skins.TenDayDetailView;
import com.belronor.android.framework.settings.skins.TenDayPanel;
import com.belronor.android.framework.settings.skins.TextFont;
import com.belronor.android.framework.settings.skins.VideoListView;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.weather.utils.TypedWrapper;

import org.xml.sax.Attributes;

public class WxAppSkinParser extends MapSkinParser {

    //define elements
	private static final String E_DEFAULT_LOCATION = "DefaultLocation";
    /**
     * Child name used under both DefaultLocation and AdditionalLocations; getChild scopes it to
     * each parent, so one constant serves both paths.
     */
    private static final String E_LOCATION = "Location";
	private static final String E_ADDITIONAL_LOCATIONS = "AdditionalLocations";
	private static final String E_COPYRIGHT = "Copyright";
    private static final String E_LAYER = "Layer";
    private static final String E_LOCAL_LAYER_COLOR = "LocalLayerColor";
	private static final String E_VIDEO = "Video";
	private static final String E_HEADER_BACKGROUND_COLOR = "HeaderBackgroundColor";
	private static final String E_HEADER_TEXT_FONT = "HeaderTextFont";
	private static final String E_TEN_DAY_PANEL = "TenDayPanel";
	private static final String E_DAY_TEXT_FONT = "DayTextFont";
	private static final String E_DAY_OF_THE_WEEK_TEXT_10_DAYS = "DayOfTheWeekText10Days";
    private static final String E_TEMP_LIMIT_10_MAX = "TempLimit10Max";
    private static final String E_TEMP_LIMIT_10_MIN = "TempLimit10Min";
	private static final String E_TEN_DAY_DETAIL_VIEW = "TenDayDetailView";
	/**
	 * Read under TenDayDetailView and under every panel passed through parseSimpleWeatherPanel.
	 */
	private static final String E_BACKGROUND_COLOR = "BackgroundColor";
	private static final String E_ALTERNATIVE_BG = "AlternativeBG";
	private static final String E_OUTLINE_COLOR = "OutlineColor";
	private static final String E_HEADER_TOP_SEPARATOR = "HeaderTopSeparator";
	private static final String E_HEADER_BOTTOM_SEPARATOR = "HeaderBottomSeparator";
	private static final String E_MIDDLE_TOP_SEPARATOR = "MiddleTopSeparator";
	private static final String E_MIDDLE_BOTTOM_SEPARATOR = "MiddleBottomSeparator";
	private static final String E_TEN_DAY_DATE_TEXT_FONT = "TenDayDateTextFont";
	private static final String E_LABELS_TEXT_FONT = "LabelsTextFont";
	private static final String E_DETAIL_LABELS_TEXT_FONT = "DetailLabelsTextFont";
	private static final String E_VALUES_TEXT_FONT = "ValuesTextFont";
	private static final String E_DETAIL_VALUES_TEXT_FONT = "DetailValuesTextFont";
	private static final String E_DAY_OF_THE_WEEK_TEXT_10_DAY_DETAIL_VIEW = "DayOfTheWeekText10DayDetailView";
	private static final String E_HOURLY_CONTENT_PANEL = "HourlyContentPanel";
	private static final String E_CONDITION_TEXT_FONT = "ConditionTextFont";
	private static final String E_PRECIPITATION_TEXT_FONT = "PrecipitationTextFont";
	private static final String E_WIND_TEXT_FONT = "WindTextFont";
	private static final String E_TEMP_TEXT_FONT = "TempTextFont";
	private static final String E_DATE_TEXT_FONT = "DateTextFont";
	private static final String E_HOURLY_HEADER_PANEL = "HourlyHeaderPanel";
	private static final String E_HOURLY_TEMP_PANEL = "HourlyTempPanel";
	private static final String E_HOUR_TEXT = "HourText";
    private static final String E_WEATHER_PANEL = "WeatherPanel";
    private static final String E_DAY_OF_THE_WEEK_TEXT = "DayOfTheWeekText";
    private static final String E_TEMP_LIMIT_MAX = "TempLimitMax";
    private static final String E_TEMP_LIMIT_MIN = "TempLimitMin";
	private static final String E_CURRENT_CONDITION = "CurrentCondition";
	/**
	 * Read by parseWeatherTextPanel for panels and by parseSimpleTextView for text views.
	 */
	private static final String E_CURRENT_TEXT_FONT = "CurrentTextFont";
	private static final String E_CURRENT_CONDITION_TITLE = "CurrentConditionTitle";
	/**
	 * Registered by both parseSimpleWeatherPanel and parseSimpleTextView; its attributes go
	 * through parseStrokeColor.
	 */
	private static final String E_STROKE_COLOR = "StrokeColor";

	//define attributes
	private static final String A_ZIPCODE = "zipcode";
	private static final String A_IS_SHADOW = "isShadow";
	/**
	 * Stroke width in dp; parseStrokeColor converts it to pixels with UnitsConvertor.
	 */
	private static final String A_SIZE = "size";
	/**
	 * red, green and blue are read by parseColor from whatever element is being handled, so font
	 * and stroke elements carry their own color in the same attributes.
	 */
	private static final String A_RED = "red";
	private static final String A_GREEN = "green";
	private static final String A_BLUE = "blue";
	private static final String A_FONT_NAME = "fontName";
	private static final String A_FONT_SIZE = "fontSize";
	private static final String A_FONT_TYPEFACE = "fontTypeface";
	private static final String A_SHOULD_DISPLAY = "shouldDisplay";

	/**
	 * The constructor accepts only a WxAppSkinSettings and passes it to super, which is what
	 * getWxAppSkinSettings relies on when it casts the inherited settings field.
	 */
	public WxAppSkinParser(WxAppSkinSettings settings) {
		super(settings);
	}

    @Override
    protected void initParser() {
        // The inherited registrations run first, and root is only read after that call returns.
        super.initParser();

        // Every registration below hangs off this one element, so the paths handled here are
        // direct children of the document root.
        final Element root = this.root;

        //initialize Default location
        initDefaultLocation(root);

        //initialize Additional locations
        initAdditionalLocation(root);

        //initialize Copyright
        initCopyright(root);

        //Initialize the Local layer color
        initLocalLayer(root);

        //initialize Video
        initVideo(root);

	    //initialize 10 day forecast screen
	    initTenDayForecastScreen(root);

	    //initialize 10 day forecast detailed screen
	    initTenDayForecastDetailScreen(root);

	    //Initialize hourly forecast screen
	    initHourlyForecastScreen(root);
    }

    /**
     * The three hourly panels sit on different root children with separate wrappers, so their call
     * order has no effect on parsing.
     */
    private void initHourlyForecastScreen(Element root) {
	    initHourlyContentPanel(root);
	    initHourlyHeaderPanel(root);
	    initHourlyTempPanel(root);
    }

    private void initHourlyTempPanel(Element root) {
	    // The wrapper is null outside a HourlyTempPanel element; child listeners registered under
	    // it can only fire after this start listener has stored a panel.
	    final TypedWrapper<WeatherTextPanel> wrapper = new TypedWrapper<WeatherTextPanel>();
	    Element hourlyTempPanelElem = root.getChild(E_HOURLY_TEMP_PANEL);
	    hourlyTempPanelElem.setElementListener(new ElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v = new WeatherTextPanel();
		    }

		    @Override
		    public void end() {
			    // The panel goes to the settings, then the wrapper is cleared so a later
			    // HourlyTempPanel element starts from a new object and is passed to the setter
			    // again.
			    getWxAppSkinSettings().setHourlyTempPanel(wrapper.v);
			    wrapper.v = null;
		    }
	    });
	    parseWeatherTextPanel(hourlyTempPanelElem, wrapper);
    }

    private void initHourlyHeaderPanel(Element root) {
	    final TypedWrapper<HourlyHeaderPanel> wrapper = new TypedWrapper<HourlyHeaderPanel>();
	    Element hourlyHeaderPanelElem = root.getChild(E_HOURLY_HEADER_PANEL);
	    hourlyHeaderPanelElem.setElementListener(new ElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v = new HourlyHeaderPanel();
		    }

		    @Override
		    public void end() {
			    getWxAppSkinSettings().setHourlyHeaderPanel(wrapper.v);
			    wrapper.v = null;
		    }
	    });
	    // Passing an HourlyHeaderPanel wrapper where a WeatherTextPanel subtype is expected gives
	    // it BackgroundColor, StrokeColor and CurrentTextFont; DateTextFont is added below.
	    parseWeatherTextPanel(hourlyHeaderPanelElem, wrapper);
	    // DateTextFont is the only child specific to the header panel; it reads a whole TextFont,
	    // color included, from its own attributes.
	    Element headerDateTextFontElem = hourlyHeaderPanelElem.getChild(E_DATE_TEXT_FONT);
	    headerDateTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setDateTextFont(parseTextFont(attributes));
		    }
	    });
    }

    /**
     * HourlyContentPanel is parsed as a SimpleWeatherPanel, so it gets background and stroke
     * colors, plus the four fonts and the nested HourText view registered here.
     */
    private void initHourlyContentPanel(Element root) {
	    final TypedWrapper<HourlyContentPanel> wrapper = new TypedWrapper<HourlyContentPanel>();
	    Element contentPanelElem = root.getChild(E_HOURLY_CONTENT_PANEL);
	    contentPanelElem.setElementListener(new ElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v = new HourlyContentPanel();
		    }

		    @Override
		    public void end() {
			    getWxAppSkinSettings().setHourlyContentPanel(wrapper.v);
			    wrapper.v = null;
		    }
	    });
	    // Uses the SimpleWeatherPanel helper, not the WeatherTextPanel one, so CurrentTextFont is
	    // not read for this panel.
	    parseSimpleWeatherPanel(contentPanelElem, wrapper);
	    Element conditionTextFontElem = contentPanelElem.getChild(E_CONDITION_TEXT_FONT);
	    conditionTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setConditionTextFont(parseTextFont(attributes));
		    }
	    });
	    Element precipitationTextFontElem = contentPanelElem.getChild(E_PRECIPITATION_TEXT_FONT);
	    precipitationTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setPrecipitationTextFont(parseTextFont(attributes));
		    }
	    });
	    Element windTextFontElem = contentPanelElem.getChild(E_WIND_TEXT_FONT);
	    windTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setWindTextFont(parseTextFont(attributes));
		    }
	    });
	    Element tempTextFontElem = contentPanelElem.getChild(E_TEMP_TEXT_FONT);
	    tempTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setTempTextFont(parseTextFont(attributes));
		    }
	    });

	    // HourText needs its own wrapper because it builds a SimpleTextView nested inside the
	    // content panel; both objects are live at once while HourText is open.
	    final TypedWrapper<SimpleTextView> hourText = new TypedWrapper<SimpleTextView>();
	    Element hourTextElem = contentPanelElem.getChild(E_HOUR_TEXT);
	    // At HourText's end the outer wrapper still holds the content panel, because the panel's
	    // own end listener fires only after its children close; the hour view is attached, then
	    // its wrapper cleared.
	    hourTextElem.setEndElementListener(new EndElementListener() {
		    @Override
		    public void end() {
			    wrapper.v.setHourText(hourText.v);
			    hourText.v = null;
		    }
	    });
	    // parseSimpleTextView supplies the start listener that creates the view; only the end
	    // listener is set here, and Element keeps start and end listeners in separate slots.
	    parseSimpleTextView(hourTextElem, hourText);
    }

    /**
     * The detail screen uses two independent root children, so their registration order does not
     * matter.
     */
    private void initTenDayForecastDetailScreen(Element root) {
	    initTenDayDetailView(root);
	    initDayOfTheWeekText10DayDetailView(root);
    }

    /**
     * The SimpleTextView is created by parseSimpleTextView's start listener; this method only
     * hands the finished view to the settings at the element's end.
     */
    private void initDayOfTheWeekText10DayDetailView(Element root) {
	    final TypedWrapper<SimpleTextView> wrapper = new TypedWrapper<SimpleTextView>();
	    Element dayOfWeekText10DayDetailViewElem = root.getChild(E_DAY_OF_THE_WEEK_TEXT_10_DAY_DETAIL_VIEW);
	    dayOfWeekText10DayDetailViewElem.setEndElementListener(new EndElementListener() {
		    @Override
		    public void end() {
			    getWxAppSkinSettings().setDayOfWeekText10DayDetailView(wrapper.v);
			    wrapper.v = null;
		    }
	    });
	    parseSimpleTextView(dayOfWeekText10DayDetailViewElem, wrapper);
    }

    /**
     * Registers all twelve children of TenDayDetailView directly, without the shared helpers:
     * seven colors (background, alternative background, outline and four separators) and five text
     * fonts.
     */
    private void initTenDayDetailView(Element root) {
	    Element tenDayDayDetailElem = root.getChild(E_TEN_DAY_DETAIL_VIEW);
	    final TypedWrapper<TenDayDetailView> wrapper = new TypedWrapper<TenDayDetailView>();
	    tenDayDayDetailElem.setElementListener(new ElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v = new TenDayDetailView();
		    }

		    @Override
		    public void end() {
			    getWxAppSkinSettings().setTenDayDetailView(wrapper.v);
			    wrapper.v = null;
		    }
	    });
	    // Each child below writes into the detail view held by the wrapper, which is set only
	    // while a TenDayDetailView element is open.
	    Element backgroundColor = tenDayDayDetailElem.getChild(E_BACKGROUND_COLOR);
	    backgroundColor.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setBackgroundColor(parseColor(attributes));
		    }
	    });
	    Element altBg = tenDayDayDetailElem.getChild(E_ALTERNATIVE_BG);
	    altBg.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setAlternativeBackgroundColor(parseColor(attributes));
		    }
	    });
	    Element outlineColor = tenDayDayDetailElem.getChild(E_OUTLINE_COLOR);
	    outlineColor.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setOutlineColor(parseColor(attributes));
		    }
	    });
	    Element headerTopSeparator = tenDayDayDetailElem.getChild(E_HEADER_TOP_SEPARATOR);
	    headerTopSeparator.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setHeaderTopSeparator(parseColor(attributes));
		    }
	    });
	    Element headerBottomSeparator = tenDayDayDetailElem.getChild(E_HEADER_BOTTOM_SEPARATOR);
	    headerBottomSeparator.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setHeaderBottomSeparator(parseColor(attributes));
		    }
	    });
	    Element middleTopSeparator = tenDayDayDetailElem.getChild(E_MIDDLE_TOP_SEPARATOR);
	    middleTopSeparator.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setMiddleTopSeparator(parseColor(attributes));
		    }
	    });
	    Element middleBottomSeparator = tenDayDayDetailElem.getChild(E_MIDDLE_BOTTOM_SEPARATOR);
	    middleBottomSeparator.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setMiddleBottomSeparator(parseColor(attributes));
		    }
	    });
	    Element dateText = tenDayDayDetailElem.getChild(E_TEN_DAY_DATE_TEXT_FONT);
	    dateText.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setTenDayDateTextFont(parseTextFont(attributes));
		    }
	    });
	    Element labelsTextFontElem = tenDayDayDetailElem.getChild(E_LABELS_TEXT_FONT);
	    labelsTextFontElem.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setLabelsTextFont(parseTextFont(attributes));
		    }
	    });
	    Element valuesTextFont = tenDayDayDetailElem.getChild(E_VALUES_TEXT_FONT);
	    valuesTextFont.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setValuesTextFont(parseTextFont(attributes));
		    }
	    });
	    Element detailValuesTextFont = tenDayDayDetailElem.getChild(E_DETAIL_VALUES_TEXT_FONT);
	    detailValuesTextFont.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setDetailValuesTextFont(parseTextFont(attributes));
		    }
	    });
	    Element detailLabelsTextFont = tenDayDayDetailElem.getChild(E_DETAIL_LABELS_TEXT_FONT);
	    detailLabelsTextFont.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setDetailLabelsTextFont(parseTextFont(attributes));
		    }
	    });
    }

    /**
     * Four root children make up the ten-day screen; each has its own wrapper, so they are
     * registered independently.
     */
    private void initTenDayForecastScreen(Element root) {
	    //init 10 Day panel
	    init10DayPanel(root);
	    //init Day Of Week 10 Days
	    initDayOfTheWeekText10Days(root);
	    //init Temp Limit 10 Min
	    initTempLimit10Min(root);
	    //init Temp Limit 10 Max
	    initTempLimit10Max(root);
    }

	/**
	 * Same create, fill, hand over and clear sequence as the other WeatherTextPanel elements,
	 * stored with setTempLimit10Min.
	 */
	private void initTempLimit10Min(Element root) {
		Element tenDayTempLimitMinElem = root.getChild(E_TEMP_LIMIT_10_MIN);
		final TypedWrapper<WeatherTextPanel> wrapper = new TypedWrapper<WeatherTextPanel>();
		tenDayTempLimitMinElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new WeatherTextPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setTempLimit10Min(wrapper.v);
				wrapper.v = null;
			}
		});
		parseWeatherTextPanel(tenDayTempLimitMinElem, wrapper);
	}

	/**
	 * Mirrors initTempLimit10Min, but for TempLimit10Max and setTempLimit10Max.
	 */
	private void initTempLimit10Max(Element root) {
		Element tenDayTempLimitMaxElem = root.getChild(E_TEMP_LIMIT_10_MAX);
		final TypedWrapper<WeatherTextPanel> wrapper = new TypedWrapper<WeatherTextPanel>();
		tenDayTempLimitMaxElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new WeatherTextPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setTempLimit10Max(wrapper.v);
				wrapper.v = null;
			}
		});
		parseWeatherTextPanel(tenDayTempLimitMaxElem, wrapper);
	}

	/**
	 * Only the end listener is set here; parseSimpleTextView creates the view at the element's
	 * start and fills its stroke and font.
	 */
	private void initDayOfTheWeekText10Days(Element root) {
		Element dayOfTheWeekText10DaysElem = root.getChild(E_DAY_OF_THE_WEEK_TEXT_10_DAYS);
		final TypedWrapper<SimpleTextView> wrapper = new TypedWrapper<SimpleTextView>();
		dayOfTheWeekText10DaysElem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				getWxAppSkinSettings().setDayOfWeekText10Days(wrapper.v);
				wrapper.v = null;
			}
		});
		parseSimpleTextView(dayOfTheWeekText10DaysElem, wrapper);
	}

	/**
	 * TenDayPanel gets the shared background and stroke colors from parseSimpleWeatherPanel plus
	 * its own DayTextFont.
	 */
	private void init10DayPanel(Element root) {
		Element tenDayPanelElem = root.getChild(E_TEN_DAY_PANEL);
		final TypedWrapper<TenDayPanel> wrapper = new TypedWrapper<TenDayPanel>();
		tenDayPanelElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new TenDayPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setTenDayPanel(wrapper.v);
				wrapper.v = null;
			}
		});
		parseSimpleWeatherPanel(tenDayPanelElem, wrapper);
		Element dayTextFontElem = tenDayPanelElem.getChild(E_DAY_TEXT_FONT);
		dayTextFontElem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setDayTextFont(parseTextFont(attributes));
			}
		});
	}

	/**
	 * The Video element becomes a VideoListView with a header background color and a header text
	 * font.
	 */
	private void initVideo(Element root) {
	    Element video = root.getChild(E_VIDEO);
	    final TypedWrapper<VideoListView> wrapper = new TypedWrapper<VideoListView>();
	    video.setElementListener(new ElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v = new VideoListView();
		    }

		    @Override
		    public void end() {
			    getWxAppSkinSettings().setVideoListView(wrapper.v);
				wrapper.v = null;
		    }
	    });
	    // Both children need the VideoListView that the Video start listener stored, since they
	    // are registered only under Video.
	    Element headerBackgroundColor = video.getChild(E_HEADER_BACKGROUND_COLOR);
	    headerBackgroundColor.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
			    wrapper.v.setHeaderBackgroundColor(parseColor(attributes));
		    }
	    });
	    Element headerTextFont = video.getChild(E_HEADER_TEXT_FONT);
	    headerTextFont.setStartElementListener(new StartElementListener() {
		    @Override
		    public void start(Attributes attributes) {
				wrapper.v.setHeaderTextFont(parseTextFont(attributes));
		    }
	    });
    }

    /**
     * For fontName="A", fontSize="14" and some fontTypeface, the result is TextFont("A",
     * intValue("14", 0), typeface, parseColor of the same element); 0 is intValue's second
     * argument, which also applies when fontSize is absent and null is passed.
     */
    protected TextFont parseTextFont(Attributes attributes) {
	    return new TextFont(attributes.getValue("", A_FONT_NAME),
			    WxAppParserUtils.intValue(attributes.getValue("", A_FONT_SIZE), 0),
			    attributes.getValue("", A_FONT_TYPEFACE), parseColor(attributes));
    }

    /**
     * Reads the three channel attributes by local name with an empty namespace URI and lets
     * WxAppParserUtils.colorValue combine them into one int.
     */
    protected int parseColor(Attributes attributes) {
	    return WxAppParserUtils.colorValue(attributes.getValue("", A_RED), attributes.getValue("", A_GREEN), attributes.getValue("", A_BLUE));
    }

    /**
     * Layer has no listener of its own and only gives the path; the color is written straight to
     * the settings without a wrapper, so each LocalLayerColor element sets it again.
     */
    private void initLocalLayer(Element root) {
        Element layerElem = root.getChild(E_LAYER);
        Element localLayerColorElem = layerElem.getChild(E_LOCAL_LAYER_COLOR);
        localLayerColorElem.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                getWxAppSkinSettings().setLocalLayerColor(parseColor(attributes));
            }
        });
    }

    /**
     * Extends the inherited map registration; the added elements are children of whatever element
     * the caller passes in as root.
     */
    @Override
    protected void initMap(Element root) {
        // Inherited map elements are registered before the current-condition and weather-panel
        // elements below.
        super.initMap(root);

	    //init Current Conditions Title
	    initCurrentConditionsTitle(root);
	    //init Current Condition
	    initCurrentCondition(root);
	    //init Weather panel
	    initWeatherPanel(root);
	    //init Day Of Week Text
	    initDayOfTheWeekText(root);
	    //init Temp Limit Min
	    initTempLimitMin(root);
	    //init Temp Limit Max
	    initTempLimitMax(root);
    }

	/**
	 * Same WeatherTextPanel sequence as the other temperature limits, stored with setTempLimitMax.
	 */
	private void initTempLimitMax(Element root) {
		Element tempLimitMaxElem = root.getChild(E_TEMP_LIMIT_MAX);
		final TypedWrapper<WeatherTextPanel> wrapper = new TypedWrapper<WeatherTextPanel>();
		tempLimitMaxElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new WeatherTextPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setTempLimitMax(wrapper.v);
				wrapper.v = null;
			}
		});
		parseWeatherTextPanel(tempLimitMaxElem, wrapper);
	}

	/**
	 * Same WeatherTextPanel sequence, stored with setTempLimitMin.
	 */
	private void initTempLimitMin(Element root) {
		Element tempLimitMinElem = root.getChild(E_TEMP_LIMIT_MIN);
		final TypedWrapper<WeatherTextPanel> wrapper = new TypedWrapper<WeatherTextPanel>();
		tempLimitMinElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new WeatherTextPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setTempLimitMin(wrapper.v);
				wrapper.v = null;
			}
		});
		parseWeatherTextPanel(tempLimitMinElem, wrapper);
	}

	/**
	 * The view comes from parseSimpleTextView's start listener; this end listener stores it with
	 * setDayOfWeekText and clears the wrapper.
	 */
	private void initDayOfTheWeekText(Element root) {
		Element dayOfTheWeekTextElem = root.getChild(E_DAY_OF_THE_WEEK_TEXT);
		final TypedWrapper<SimpleTextView> wrapper = new TypedWrapper<SimpleTextView>();
		dayOfTheWeekTextElem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				getWxAppSkinSettings().setDayOfWeekText(wrapper.v);
				wrapper.v = null;
			}
		});
		parseSimpleTextView(dayOfTheWeekTextElem, wrapper);
	}

	/**
	 * A plain SimpleWeatherPanel, given only the background and stroke colors from
	 * parseSimpleWeatherPanel.
	 */
	private void initWeatherPanel(Element root) {
		final TypedWrapper<SimpleWeatherPanel> wrapper = new TypedWrapper<SimpleWeatherPanel>();
		Element weatherPanelElem = root.getChild(E_WEATHER_PANEL);
		weatherPanelElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new SimpleWeatherPanel();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setWeatherPanel(wrapper.v);
				wrapper.v = null;
			}
		});
		parseSimpleWeatherPanel(weatherPanelElem, wrapper);
	}

	/**
	 * The bounded wildcard lets one registration serve SimpleWeatherPanel and every subtype passed
	 * in; the caller must set a start listener on the panel element that fills the wrapper, or
	 * these listeners would write to null.
	 */
	private void parseSimpleWeatherPanel(Element weatherPanelElem, final TypedWrapper<? extends SimpleWeatherPanel> wrapper) {
		Element backgroundColor = weatherPanelElem.getChild(E_BACKGROUND_COLOR);
		backgroundColor.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setBackgroundColor(parseColor(attributes));
			}
		});
		Element strokeColor = weatherPanelElem.getChild(E_STROKE_COLOR);
		strokeColor.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setStrokeColor(parseStrokeColor(attributes));
			}
		});
	}

	/**
	 * CurrentCondition is handled as a WeatherTextPanel, then given an alternative background and
	 * separate label and value fonts.
	 */
	private void initCurrentCondition(Element root) {
		final TypedWrapper<CurrentCondition> wrapper = new TypedWrapper<CurrentCondition>();
		Element currentConditionElem = root.getChild(E_CURRENT_CONDITION);
		currentConditionElem.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new CurrentCondition();
			}

			@Override
			public void end() {
				getWxAppSkinSettings().setCurrentCondition(wrapper.v);
				wrapper.v = null;
			}
		});
		// Supplies BackgroundColor, StrokeColor and CurrentTextFont; the three children added
		// below have other names, so no child is registered twice.
		parseWeatherTextPanel(currentConditionElem, wrapper);
		Element altBackgroundColor = currentConditionElem.getChild(E_ALTERNATIVE_BG);
		altBackgroundColor.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setAlternativeBackgroundColor(parseColor(attributes));
			}
		});
		Element labelsTextFont = currentConditionElem.getChild(E_LABELS_TEXT_FONT);
		labelsTextFont.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setLabelsTextFont(parseTextFont(attributes));
			}
		});
		Element valuesTextFont = currentConditionElem.getChild(E_VALUES_TEXT_FONT);
		valuesTextFont.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setValuesTextFont(parseTextFont(attributes));
			}
		});
	}

	/**
	 * Builds on parseSimpleWeatherPanel, so every WeatherTextPanel element also reads background
	 * and stroke colors before the CurrentTextFont added here.
	 */
	private void parseWeatherTextPanel(Element weatherPanelElem, final TypedWrapper<? extends WeatherTextPanel> wrapper) {
		parseSimpleWeatherPanel(weatherPanelElem, wrapper);
		Element currentTextFont = weatherPanelElem.getChild(E_CURRENT_TEXT_FONT);
		currentTextFont.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setCurrentTextFont(parseTextFont(attributes));
			}
		});
	}


	/**
	 * The title is a SimpleTextView; the end listener stores it with setCurrentConditionTitle and
	 * clears the wrapper.
	 */
	private void initCurrentConditionsTitle(Element root) {
		final TypedWrapper<SimpleTextView> wrapper = new TypedWrapper<SimpleTextView>();
		final Element currentConditionTitleElem = root.getChild(E_CURRENT_CONDITION_TITLE);
		currentConditionTitleElem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				getWxAppSkinSettings().setCurrentConditionTitle(wrapper.v);
				wrapper.v = null;
			}
		});
		parseSimpleTextView(currentConditionTitleElem, wrapper);
	}

	/**
	 * Takes the start listener of viewElem for itself, so callers set only an end listener on that
	 * element. Each view is created with its shadow flag from the element's own isShadow
	 * attribute.
	 */
	private void parseSimpleTextView(Element viewElem, final TypedWrapper<SimpleTextView> wrapper) {
		viewElem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v = new SimpleTextView();
				wrapper.v.setWithShadow(isShadow(attributes));
			}
		});
		Element strokeColor = viewElem.getChild(E_STROKE_COLOR);
		strokeColor.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setStrokeColor(parseStrokeColor(attributes));
			}
		});
		Element currentTextFont = viewElem.getChild(E_CURRENT_TEXT_FONT);
		currentTextFont.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				wrapper.v.setCurrentTextFont(parseTextFont(attributes));
			}
		});
	}

	/**
	 * For size="2" the width becomes convertDipToPx(intValue("2", 0)); a missing size passes null
	 * with 0 as intValue's second argument. The color comes from red, green and blue on the same
	 * element.
	 */
	protected StrokeColor parseStrokeColor(Attributes attributes) {
		return new StrokeColor(UnitsConvertor.convertDipToPx(WxAppParserUtils.intValue(attributes.getValue("", A_SIZE), 0)), parseColor(attributes));
	}

	/**
	 * Parses isShadow with WxAppParserUtils.getBooleanValue; a missing attribute reaches it as
	 * null.
	 */
	protected boolean isShadow(Attributes attributes) {
		return WxAppParserUtils.getBooleanValue(attributes.getValue("", A_IS_SHADOW));
	}

    private void initCopyright(Element root) {
        Element copyright = root.getChild(E_COPYRIGHT);
        copyright.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                getWxAppSkinSettings().setDisplayCopyright(WxAppParserUtils.getBooleanValue(attributes.getValue("", A_SHOULD_DISPLAY)));
            }
        });
    }

    /**
     * Each Location under DefaultLocation adds one entry in document order; DefaultLocation itself
     * has no listener and only gives the path.
     */
    private void initDefaultLocation(Element root) {
        Element defaultLocations = root.getChild(E_DEFAULT_LOCATION);
        Element location = defaultLocations.getChild(E_LOCATION);
        location.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                getWxAppSkinSettings().addDefaultLocation(new Location(attributes.getValue("", A_ZIPCODE)));
            }
        });
    }

    /**
     * Location children under AdditionalLocations are passed to the same addDefaultLocation call
     * as those under DefaultLocation, with only the zipcode attribute read.
     */
    private void initAdditionalLocation(Element root) {
        Element additionalLocations = root.getChild(E_ADDITIONAL_LOCATIONS);
        Element location = additionalLocations.getChild(E_LOCATION);
        location.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                getWxAppSkinSettings().addDefaultLocation(new Location(attributes.getValue("", A_ZIPCODE)));
            }
        });
    }

    /**
     * The cast holds because the constructor only accepts a WxAppSkinSettings, which it passes to
     * super.
     */
    private WxAppSkinSettings getWxAppSkinSettings() {
        return (WxAppSkinSettings)settings;
    }

}
