/*
 * Registers Android SAX listeners that read an app configuration XML document into a WxAppSettings
 * object, adding element paths to those the base parser already handles. initParser attaches the
 * listeners below the root element, and parseConfigFile then runs the base parse, so the callbacks
 * fire in document order rather than in registration order. For each composite section, a start
 * listener puts a fresh settings object into a TypedWrapper shared with the child listeners. The
 * children fill that object, and the end listener stores it on the settings and clears the
 * wrapper. Many sections also reset their stored value when the element opens, so a section that
 * is present replaces what a previous parse left there.
 */
package com.belronor.android.weather.utils.settings;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.TextElementListener;

import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.Polling;
import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.Tab;
import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.AdvertisingType;
import com.belronor.android.framework.settings.helpers.AnalyticsSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsType;
import com.belronor.android.framework.settings.helpers.PollingUnit;
import com.belronor.android.framework.wxdata.utils.ParserUtils;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.TypedWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Adds the application-specific config sections to AppConfigParser. Parent listeners must run
 * before their children, because the children write into the wrapper object that the parent's
 * start listener creates.
 */
public class WxAppConfigParser extends AppConfigParser {

    /**
     * Fallback polling interval for the sponsor image, used when the pollingInterval attribute is
     * missing: 12 * 60 = 720.
     */
    private static final int DEFAULT_SPONSOR_IMAGE_POLLING_INTERVAL = 12 * 60;
    /**
     * Fallback display time for the sponsor image, used when the displayTime attribute is missing.
     */
    private static final int DEFAULT_SPONSOR_IMAGE_DISPLAY_TIME = 2;

    /**
     * Attribute names, looked up with an empty namespace URI in the start listeners.
     */
    private final static String A_DISPLAY_TIME = "displayTime";
    private final static String A_NAME = "name";
    private final static String A_METHOD = "method";
    private final static String A_POLLING_INTERVAL = "pollingInterval";
    private final static String A_TYPE = "type";

    /**
     * Element names are passed to Element.getChild. The same name under different parents is a
     * different path, so Parameter under Analytics, KeyMapping, Ad/Parameters and Tab each get
     * their own listener.
     */
    private final static String E_SPONSOR_IMAGE = "sponsorImage";
    private final static String E_ANALYTICS = "Analytics";
    private final static String E_FLURRY_API_KEY = "FlurryAPIKey";
    private final static String E_PARAMETER = "Parameter";
    private final static String E_PARAMETERS = "Parameters";
    private final static String E_CLIENT_ADVERTISING_ID = "ClientAdvertisingID";
    private final static String E_WSI_ADVERTISING_ID = "WSIAdvertisingID";
    private final static String E_DISPLAY_ADVERTISING = "DisplayAdvertising";
    private static final String E_AD = "Ad";
    private static final String E_TYPE = "Type";
    private static final String E_ID = "ID";

    /**
     * These names are protected so that subclasses can register listeners on the same paths.
     */
    protected final static String E_SERVICES_URL = "ServicesURL";
    protected final static String E_OVERRIDE_CONFIG_URL = "OverrideConfigURL";
    protected final static String E_MSG = "MSG";
    private final static String E_MRSS = "MRSS";
    private final static String E_VIDEOS = "Videos";
    /**
     * The element named type is distinct from the type attribute A_TYPE, even though both use the
     * same string.
     */
    private final static String E_VIDEO_TYPE = "type";
    private static final String E_BRIGHTCOVE = "Brightcove";
    private static final String E_BRIGHTCOVE_TOKEN = "token";
    private final static String E_VIDEO_URL = "URL";
    private final static String E_POLLS = "SurveySettings";
    private final static String E_POLLS_NOTIFICATION_ENABLED = "SurveyNotificationsEnabled";
    private final static String E_POLLS_REQUEST_URL = "GetSurveyUrl";
    private final static String E_POLLS_RESPONSE_URL = "AnswerSurveyUrl";
    private final static String E_UGC_SETTINGS = "UGCSettings";
    private static final String E_PATH_TO_SEND_MEDIA_DATA = "PathToSendMediaData";
    private static final String E_TERMS_OF_SERVICE = "TermsOfService";
    private static final String E_FILE_SIZE_LIMIT = "FileSizeLimit";
    private static final String E_POST_KEY_MAPPING = "POSTKeyMapping";
    private static final String E_POST_DEFAULT_VALUES = "POSTDefaultValues";
    private static final String E_AUTHENTIFICATION = "Authentification";
    private static final String E_AUTHENTICATE_PASSWORD_URL = "AuthenticatePasswordURL";
    private static final String E_FORGOT_USERNAME_URL = "ForgotUsernameURL";
    private static final String E_FORGOT_PASSWORD_URL = "ForgotPasswordURL";
    private static final String E_VALID_RESPONSE = "ValidResponse";
    private static final String E_KEY_MAPPING = "KeyMapping";

    private static final String E_TABS = "Tabs";
    private static final String E_TAB = "Tab";
    private static final String E_TAB_ID = "TabID";
    private static final String E_TITLE = "Title";
    protected static final String E_XML_SERVICE = "XMLService";
    protected static final String E_SERVICE_ID = "ServiceID";
    protected static final String E_USE_SHORT_PHRASE = "UseShortPhrase";

    /**
     * A method attribute equal to this string selects GET for the authentication request. The
     * comparison is case-sensitive.
     */
    protected final static String HTTP_METHOD_GET = "GET";

    private static final String PARAM_KEY = "key";
    /**
     * Initial capacity handed to each new Tabs collection. It is only a sizing hint, so a config
     * with more tabs still parses.
     */
    private static final int INITIAL_TABS_CAPACITY = 6;

    /**
     * Per-parse record of which analytics types have already had their stored settings cleared. It
     * is shared by the Analytics and FlurryAPIKey listeners, and it is filled before each parse by
     * resetAnalyticsClearedFlags.
     */
    private Map<AnalyticsType, Boolean> isAnalyticsTypeCleared;

    public WxAppConfigParser(final WxAppSettings appSettings) {
        super(appSettings);
    }

    /**
     * Resets the analytics flags before delegating, so that each parse clears every analytics type
     * at most once. Without the reset, a second parse would append its analytics entries to those
     * from the first parse instead of replacing them.
     */
    @Override
    public void parseConfigFile(final InputStream is) throws IOException, SAXException {
        resetAnalyticsClearedFlags();
        super.parseConfigFile(is);
    }

    /**
     * The base listeners are set up first. Each init method below only registers listeners on a
     * distinct path, so reordering these calls does not change the order in which callbacks run.
     */
    @Override
    protected void initParser() {
        super.initParser();
        initXMLService(root);
        initUrls(root);
        initOverrideConfigMessage(root);
        initTabs(root);
        initAdvertising(root);
        initSponsorImage(root);
        initAnalytics(root);
        initVideo(root);
        initPolls(root);
        initUGC(root);
        initAuth(root);
    }

    /**
     * Creates the map lazily on first use, then sets every AnalyticsType to FALSE. The Boolean.get
     * calls in the analytics listeners depend on every type having an entry, so this must run
     * before parsing starts.
     */
    private void resetAnalyticsClearedFlags() {
        if (isAnalyticsTypeCleared == null) {
            isAnalyticsTypeCleared = new HashMap<AnalyticsType, Boolean>();
        }
        for (AnalyticsType aType : AnalyticsType.values()) {
            isAnalyticsTypeCleared.put(aType, Boolean.FALSE);
        }
    }

    /**
     * Builds an AuthenticationSettings from the Authentification element. Unlike several other
     * sections, the stored value is not cleared when the element opens; it is replaced only when
     * the element closes.
     */
    private void initAuth(Element parent) {

        Element authElem = parent.getChild(E_AUTHENTIFICATION);
        final TypedWrapper<AuthenticationSettings> wrapper = new TypedWrapper<AuthenticationSettings>();
        authElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                wrapper.v = new AuthenticationSettings();
            }

            @Override
            public void end() {
                // The object is stored only at the end tag, after every child listener has filled
                // it in. The wrapper is then cleared so that no stale object is reused.
                getAppSettings().setAuthSettings(wrapper.v);
                wrapper.v = null;
            }
        });
        authElem.getChild(E_FORGOT_USERNAME_URL).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                wrapper.v.setForgotUsernamedUrl(body);
            }
        });
        authElem.getChild(E_FORGOT_PASSWORD_URL).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                wrapper.v.setForgotPasswordUrl(body);
            }
        });

        // A text listener is used here because the method is carried as an attribute that must be
        // read at the start tag, while the URL is the text body read at the end tag.
        authElem.getChild(E_AUTHENTICATE_PASSWORD_URL).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                String methodStr = attributes.getValue("", A_METHOD);
                // 1 selects GET, 2 is used for any other method
                if (HTTP_METHOD_GET.equals(methodStr)) {
                    wrapper.v.setMethod(1);
                } else {
                    wrapper.v.setMethod(2);
                }
            }

            @Override
            public void end(String body) {
                wrapper.v.setAuthUrl(body);
            }
        });

        authElem.getChild(E_VALID_RESPONSE).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                wrapper.v.setValidResponce(body);
            }
        });
        // Each KeyMapping/Parameter adds one pair: the name attribute maps to the element text.
        // For example, <Parameter name="u">user</Parameter> calls addMapping("u", "user").
        authElem.getChild(E_KEY_MAPPING).getChild(E_PARAMETER).setTextElementListener(
                new TextElementListener() {

                    // Holds the name attribute from the start tag until the matching end tag
                    // supplies the value. A Parameter closes before the next one opens, so a
                    // single field is enough.
                    private String name;

                    @Override
                    public void start(Attributes attributes) {
                        name = attributes.getValue("", A_NAME);
                    }

                    @Override
                    public void end(String body) {
                        wrapper.v.addMapping(name, body);
                        name = null;
                    }
                });
    }

    /**
     * Reads the sponsorImage element. Its attributes give the timing, and its text body becomes
     * the third SponsorImageConfig argument.
     */
    private void initSponsorImage(Element parent) {

        parent.getChild(E_SPONSOR_IMAGE).setTextElementListener(new TextElementListener() {

            private int pollingInterval;
            private int displayTime;

            @Override
            public void start(Attributes attributes) {
                // Clears the previous config as soon as the element opens, so the old config is
                // not kept while the new one is being built.
                getAppSettings().setSponsorImageConfig(null);

                // Missing attributes fall back to the defaults. For example, <sponsorImage
                // pollingInterval="30"> yields displayTime 2 and pollingInterval 30.
                displayTime = WxAppParserUtils.intValue(attributes.getValue("", A_DISPLAY_TIME),
                        DEFAULT_SPONSOR_IMAGE_DISPLAY_TIME);
                pollingInterval = WxAppParserUtils.intValue(
                        attributes.getValue("", A_POLLING_INTERVAL),
                        DEFAULT_SPONSOR_IMAGE_POLLING_INTERVAL
                );
            }

            @Override
            public void end(String body) {
                getAppSettings().setSponsorImageConfig(new SponsorImageConfig(displayTime,
                        pollingInterval, body));
                // Restores the defaults after each element so that the fields never hold a
                // previous element's values.
                pollingInterval = DEFAULT_SPONSOR_IMAGE_POLLING_INTERVAL;
                displayTime = DEFAULT_SPONSOR_IMAGE_DISPLAY_TIME;
            }
        });
    }

    private void initUGC(Element parent) {

        Element ugcSettingsElem = parent.getChild(E_UGC_SETTINGS);
        final TypedWrapper<UGCSettings> wrapper = new TypedWrapper<UGCSettings>();
        ugcSettingsElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setUgcSettings(null);
                wrapper.v = new UGCSettings();
            }

            @Override
            public void end() {
                getAppSettings().setUgcSettings(wrapper.v);
                wrapper.v = null;
            }
        });

        ugcSettingsElem.getChild(E_PATH_TO_SEND_MEDIA_DATA).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        wrapper.v.setUploadUrl(body);
                    }
                });
        ugcSettingsElem.getChild(E_TERMS_OF_SERVICE).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        wrapper.v.setTermsOfServiceFileName(body);
                    }
                });
        ugcSettingsElem.getChild(E_FILE_SIZE_LIMIT).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        // A FileSizeLimit body is converted with a fallback of 0.
                        wrapper.v.setFileSizeLimit(WxAppParserUtils.intValue(body, 0));
                    }
                });

        initPostKeyMapping(ugcSettingsElem, wrapper);
        initDefaultValues(ugcSettingsElem, wrapper);
    }

    /**
     * Registers POSTDefaultValues/Parameter. Each entry pairs its name attribute with its text,
     * using the same start/end pattern as the key mapping.
     */
    private void initDefaultValues(Element ugcSettingsElem,
            final TypedWrapper<UGCSettings> wrapper) {

        ugcSettingsElem.getChild(E_POST_DEFAULT_VALUES).getChild(E_PARAMETER)
                .setTextElementListener(new TextElementListener() {

                    private String name;

                    @Override
                    public void start(Attributes attributes) {
                        name = attributes.getValue("", A_NAME);
                    }

                    @Override
                    public void end(String body) {
                        wrapper.v.addPostDefaultValues(name, body);
                        name = null;
                    }
                });
    }

    /**
     * Registers POSTKeyMapping/Parameter. Each entry maps its name attribute to a PostFormField
     * built from the element text and the type attribute.
     */
    private void initPostKeyMapping(Element ugcSettingsElem,
            final TypedWrapper<UGCSettings> wrapper) {

        ugcSettingsElem.getChild(E_POST_KEY_MAPPING).getChild(E_PARAMETER)
                .setTextElementListener(new TextElementListener() {

                    private String name;
                    private UGCSettings.PostFormField.Type type;

                    @Override
                    public void start(Attributes attributes) {
                        name = attributes.getValue("", A_NAME);
                        // The type attribute is converted at the start tag and kept until the end
                        // tag. Both fields are reset after use so that they never carry over to
                        // the next Parameter.
                        type = UGCSettings.PostFormField.Type.getTypeFromString(attributes.getValue("", A_TYPE));
                    }

                    @Override
                    public void end(String body) {
                        wrapper.v.addPostKeyMapping(name, new UGCSettings.PostFormField(body, type));
                        name = null;
                        type = null;
                    }
                });
    }

    /**
     * Reads Videos/MRSS into MRSSVideoSettings. The stored value is nulled when the element opens
     * and replaced when it closes.
     */
    private void initVideo(Element parent) {

        Element mrssElem = parent.getChild(E_VIDEOS).getChild(E_MRSS);
        final TypedWrapper<MRSSVideoSettings> wrapper = new TypedWrapper<MRSSVideoSettings>();
        mrssElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setMrssVideo(null);
                wrapper.v = new MRSSVideoSettings();
            }

            @Override
            public void end() {
                getAppSettings().setMrssVideo(wrapper.v);
                wrapper.v = null;
            }
        });
        mrssElem.getChild(E_VIDEO_URL).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                wrapper.v.setUrl(body);
            }
        });

        mrssElem.getChild(E_VIDEO_TYPE).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                wrapper.v.setVideoType(body);
            }
        });

        // The units attribute is read at the start tag, and the element text is read at the end
        // tag as an int with fallback 0. For example, a body of "15" with a parsed unit gives
        // Polling(unit, 15).
        mrssElem.getChild(E_POLLING).setTextElementListener(new TextElementListener() {

            private PollingUnit unit;

            @Override
            public void start(Attributes attributes) {
                unit = PollingUnit.getUnitFromString(attributes.getValue("", A_UNITS));
            }

            @Override
            public void end(String body) {
                wrapper.v.setPolling(new Polling(unit, WxAppParserUtils.intValue(body, 0)));
                unit = null;
            }
        });

        // Only the token under Brightcove is read; no listener is set on the Brightcove element
        // itself.
        mrssElem.getChild(E_BRIGHTCOVE).getChild(E_BRIGHTCOVE_TOKEN).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        wrapper.v.setBrightcoveToken(body);
                    }
                });
    }

    /**
     * Reads the SurveySettings element into PollsSettings, following the same null-then-replace
     * pattern as the video section.
     */
    private void initPolls(Element parent) {

        Element pollsElem = parent.getChild(E_POLLS);
        final TypedWrapper<PollsSettings> wrapper = new TypedWrapper<PollsSettings>();
        pollsElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setPollsSettings(null);
                wrapper.v = new PollsSettings();
            }

            @Override
            public void end() {
                getAppSettings().setPollsSettings(wrapper.v);
                wrapper.v = null;
            }
        });
        pollsElem.getChild(E_POLLS_REQUEST_URL).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        wrapper.v.setGetPollsUrl(body);
                    }
                });

        pollsElem.getChild(E_POLLS_RESPONSE_URL).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        wrapper.v.setAnswerPollsUrl(body);
                    }
                });
        // Uses the same units attribute and int-body handling as the MRSS polling element. This is
        // a separate listener because it sits at a different path.
        pollsElem.getChild(E_POLLING).setTextElementListener(new TextElementListener() {

            private PollingUnit unit;

            @Override
            public void start(Attributes attributes) {
                unit = PollingUnit.getUnitFromString(attributes.getValue("", A_UNITS));
            }

            @Override
            public void end(String body) {
                wrapper.v.setPolling(new Polling(unit, WxAppParserUtils.intValue(body, 0)));
                unit = null;
            }
        });
        pollsElem.getChild(E_POLLS_NOTIFICATION_ENABLED).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        // The notification flag is converted by ParserUtils.getBooleanValue. The
                        // DisplayAdvertising handler uses WxAppParserUtils for the same kind of
                        // conversion.
                        wrapper.v.setPollsNotificationEnabled(ParserUtils.getBooleanValue(body));
                    }
                });
    }

    /**
     * Handles the typed Analytics sections and the standalone FlurryAPIKey element. Each closed
     * section appends one AnalyticsSettings entry, so several Analytics elements of the same type
     * all accumulate within one parse.
     */
    private void initAnalytics(Element parent) {

        final TypedWrapper<ConfigParameters> analyticParamWrapper
                = new TypedWrapper<ConfigParameters>();
        Element analyticsElem = parent.getChild(E_ANALYTICS);
        // Each Analytics/Parameter fills the ConfigParameters created when the enclosing Analytics
        // element opened.
        analyticsElem.getChild(E_PARAMETER).setTextElementListener(new TextElementListener() {

            private String key;

            @Override
            public void start(Attributes attributes) {
                key = attributes.getValue("", A_NAME);
            }

            @Override
            public void end(String body) {
                analyticParamWrapper.v.put(key, body);
                key = null;
            }
        });

        analyticsElem.setElementListener(new ElementListener() {

            // The type is read from the type attribute at each start tag and nulled at the end
            // tag, so the initializer value only applies before the first element.
            private AnalyticsType analyticsType = AnalyticsType.UNKNOWN;

            @Override
            public void start(Attributes attributes) {
                analyticsType
                        = AnalyticsType.getTypeFromString(attributes.getValue("", A_TYPE));
                // Stored settings for this type are cleared only on the first section of that type
                // in the current parse. Later sections of the same type append instead of wiping
                // out the earlier ones.
                analyticParamWrapper.v = new ConfigParameters();
                if (!isAnalyticsTypeCleared.get(analyticsType)) {
                    getAppSettings().clearAnalyticsSettings(analyticsType);
                    isAnalyticsTypeCleared.put(analyticsType, Boolean.TRUE);
                }
            }

            @Override
            public void end() {
                getAppSettings()
                        .addAnalyticsSettings(new AnalyticsSettings(analyticsType, analyticParamWrapper.v));
                analyticParamWrapper.v = null;
                analyticsType = null;
            }
        });

        // The FlurryAPIKey element under the root is another source of FLURRY analytics. It shares
        // the cleared flag with the Analytics sections, so an Analytics type="FLURRY" section and
        // this key can both be kept within one parse.
        parent.getChild(E_FLURRY_API_KEY).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                if (!isAnalyticsTypeCleared.get(AnalyticsType.FLURRY)) {
                    getAppSettings().clearAnalyticsSettings(AnalyticsType.FLURRY);
                    isAnalyticsTypeCleared.put(AnalyticsType.FLURRY, Boolean.TRUE);
                }
            }

            @Override
            public void end(String body) {
                // Builds a one-entry parameter set with the key stored under PARAM_KEY, and adds
                // it as a FLURRY analytics entry.
                ConfigParameters analyticsParams = new ConfigParameters(1);
                analyticsParams.put(PARAM_KEY, body);
                getAppSettings()
                        .addAnalyticsSettings(new AnalyticsSettings(AnalyticsType.FLURRY, analyticsParams));
            }
        });
    }

    /**
     * Registers the advertising IDs and the display switch. Each value is reset when its element
     * opens and then set from the element text.
     */
    private void initAdvertising(Element parent) {

        parent.getChild(E_CLIENT_ADVERTISING_ID).setTextElementListener(
                new TextElementListener() {

                    @Override
                    public void start(Attributes attributes) {
                        getAppSettings().setClientAdvertisingID(null);
                    }

                    @Override
                    public void end(String body) {
                        getAppSettings().setClientAdvertisingID(body);
                    }
                });
        parent.getChild(E_WSI_ADVERTISING_ID).setTextElementListener(
                new TextElementListener() {

                    @Override
                    public void start(Attributes attributes) {
                        getAppSettings().setWsiAdvertisingID(null);
                    }

                    @Override
                    public void end(String body) {
                        getAppSettings().setWsiAdvertisingID(body);
                    }
                });
        parent.getChild(E_DISPLAY_ADVERTISING).setTextElementListener(
                new TextElementListener() {

                    @Override
                    public void start(Attributes attributes) {
                        // Display advertising is set to true while the element is open, and the
                        // end listener then replaces that with the parsed body.
                        getAppSettings().setDisplayAdvertising(true);
                    }

                    @Override
                    public void end(String body) {
                        getAppSettings().setDisplayAdvertising(WxAppParserUtils.getBooleanValue(body));
                    }

                });
    }

    /**
     * Builds the Tabs collection from Tabs/Tab. The Tab element listener adds each finished tab.
     * The child helpers reuse the same tab wrapper, so they must be registered on this same Tab
     * path.
     */
    private void initTabs(Element parent) {

        Element tabsElem = parent.getChild(E_TABS);
        final TypedWrapper<Tabs> tabsWrapper = new TypedWrapper<Tabs>();
        tabsElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                // A new collection is created for each Tabs element, and the stored tabs are
                // cleared until the end tag stores the finished collection.
                tabsWrapper.v = new Tabs(INITIAL_TABS_CAPACITY);
                getAppSettings().setTabs(null);
            }

            @Override
            public void end() {
                getAppSettings().setTabs(tabsWrapper.v);
                tabsWrapper.v = null;
            }
        });

        Element tabElem = tabsElem.getChild(E_TAB);
        final TypedWrapper<Tab> tab = new TypedWrapper<Tab>();
        tabElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                tab.v = new Tab();
            }

            @Override
            public void end() {
                // Adds the completed tab, then updates matching screens.
                // ApplicationScreenDetails.values() are enum constants, so the raw name set here
                // applies across the whole app and remains after this parse.
                tabsWrapper.v.putTab(tab.v);
                // The tab's name is the raw name analytics report for the screen the tab opens.
                for (ApplicationScreenDetails screen : ApplicationScreenDetails.values()) {
                    // A tab matches a screen only if that screen is flagged as a tab screen and
                    // its ID equals the tab's parsed ID.
                    if (screen.isTabScreen() && screen.getScreenID() == tab.v.getId()) {
                        screen.setScreenRawName(tab.v.getName());
                    }
                }
                tab.v = null;
            }
        });

        // initSimpleTab is given tabsElem and looks up the Tab child itself. The other two helpers
        // receive tabElem directly. All three target the Tabs/Tab path, whose element listener
        // creates tab.v.
        initSimpleTab(tabsElem, tab);
        initTabParams(tabElem, tab);
        initTabAds(tabElem, tab);
    }

    /**
     * Reads the MSG element as the override-config update message. It is cleared at the start tag
     * and set to the text at the end tag.
     */
    private void initOverrideConfigMessage(Element parent) {

        parent.getChild(E_MSG).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setOverrideConfigUpdateMessage(null);
            }

            @Override
            public void end(String body) {
                getAppSettings().setOverrideConfigUpdateMessage(body);
            }
        });
    }

    /**
     * Registers OverrideConfigURL and ServicesURL. Each is reset to null when its element opens
     * and then replaced when it closes.
     */
    private void initUrls(Element parent) {

        parent.getChild(E_OVERRIDE_CONFIG_URL).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setOverrideConfigUrl(null);
            }

            @Override
            public void end(String body) {
                getAppSettings().setOverrideConfigUrl(body);
            }
        });

        parent.getChild(E_SERVICES_URL).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setServicesUrl(null);
            }

            @Override
            public void end(String body) {
                // The stored services URL is the body with a fixed path segment appended, slashes
                // included. A body that already ends in '/' therefore produces a doubled slash.
                getAppSettings().setServicesUrl(body + "/200904-01/");
            }
        });
    }

    /**
     * Reads XMLService/ServiceID and XMLService/UseShortPhrase.
     */
    private void initXMLService(Element parent) {

        Element xmlServiceElem = parent.getChild(E_XML_SERVICE);

        xmlServiceElem.getChild(E_SERVICE_ID).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                getAppSettings().setServiceId(null);
            }

            @Override
            public void end(String body) {
                getAppSettings().setServiceId(body);
            }
        });
        xmlServiceElem.getChild(E_USE_SHORT_PHRASE).setTextElementListener(new TextElementListener() {

            @Override
            public void start(Attributes attributes) {
                // The short-phrase flag is set to false while the element is open, then to the
                // parsed boolean once its text is known.
                getAppSettings().setUseShortPhrase(false);
            }

            @Override
            public void end(String body) {
                getAppSettings().setUseShortPhrase(ParserUtils.getBooleanValue(body));
            }
        });
    }

    /**
     * Builds an Advertising object from Tab/Ad and attaches it to the open tab when the Ad element
     * closes. This depends on the Tab start listener having already created tab.v.
     */
    private void initTabAds(Element tabElem, final TypedWrapper<Tab> tab) {

        final TypedWrapper<Advertising> adWrapper = new TypedWrapper<Advertising>();
        Element adElem = tabElem.getChild(E_AD);

        adElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                adWrapper.v = new Advertising();
            }

            @Override
            public void end() {
                tab.v.setAd(adWrapper.v);
                adWrapper.v = null;
            }
        });

        adElem.getChild(E_TYPE).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // The Type text is converted with AdvertisingType.getTypeFromString.
                adWrapper.v.setType(AdvertisingType.getTypeFromString(body));
            }
        });

        adElem.getChild(E_ID).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                adWrapper.v.setId(body);
            }
        });

        // The Ad/Parameters element gets its own ConfigParameters, which is handed to the ad when
        // the element closes. Its Parameter children fill that object.
        Element paramsElem = adElem.getChild(E_PARAMETERS);
        final TypedWrapper<ConfigParameters> paramsWrapper = new TypedWrapper<ConfigParameters>();

        paramsElem.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                paramsWrapper.v = new ConfigParameters();
            }

            @Override
            public void end() {
                adWrapper.v.setAdParams(paramsWrapper.v);
                paramsWrapper.v = null;
            }
        });

        paramsElem.getChild(E_PARAMETER).setTextElementListener(new TextElementListener() {

            private String param;

            @Override
            public void start(Attributes attributes) {
                param = attributes.getValue("", A_NAME);
            }

            @Override
            public void end(String body) {
                paramsWrapper.v.put(param, body);
                param = null;
            }
        });
    }

    /**
     * Tab parameters are accepted in two forms: wrapped as Tab/Parameters/Parameter, or directly
     * as Tab/Parameter. Both forms feed the tab's map.
     */
    private void initTabParams(Element tabElem, final TypedWrapper<Tab> tab) {

        // One listener instance serves both paths. This works because a Parameter element always
        // closes before the next one opens, so the shared param field holds only one name at a
        // time.
        TextElementListener tabParamElemListener = new TextElementListener() {

            private String param;

            @Override
            public void start(Attributes attributes) {
                param = attributes.getValue("", A_NAME);
            }

            @Override
            public void end(String body) {
                // The map is created on the first parameter of each tab, so a tab with no
                // parameters keeps whatever getParameters returns for a new Tab.
                if (tab.v.getParameters() == null) {
                    tab.v.setParameters(new HashMap<String, String>());
                }
                tab.v.getParameters().put(param, body);
                param = null;
            }
        };
        tabElem.getChild(E_PARAMETERS).getChild(E_PARAMETER)
                .setTextElementListener(tabParamElemListener);
        tabElem.getChild(E_PARAMETER).setTextElementListener(tabParamElemListener);
    }

    /**
     * Fills the ID, name and title of the tab that is currently open.
     */
    private void initSimpleTab(Element tabsElem, final TypedWrapper<Tab> tab) {

        Element tabElem = tabsElem.getChild(E_TAB);

        tabElem.getChild(E_TAB_ID).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // TabID is parsed as an int with fallback 0. The screen match in initTabs compares
                // against this value.
                tab.v.setId(WxAppParserUtils.intValue(body, 0));
            }
        });
        tabElem.getChild(E_NAME).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                tab.v.setName(body);
            }
        });
        tabElem.getChild(E_TITLE).setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                tab.v.setTitle(body);
            }
        });
    }

    /**
     * Casts the inherited settings field. The constructor passes a WxAppSettings to super, and
     * every listener here relies on that when it calls WxAppSettings setters.
     */
    private WxAppSettings getAppSettings() {
        return (WxAppSettings) appSettings;
    }
}
