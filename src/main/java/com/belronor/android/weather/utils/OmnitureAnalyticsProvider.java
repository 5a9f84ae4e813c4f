package com.belronor.android.weather.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.omniture.AppMeasurement;
import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.ReflectionUtils;
import com.belronor.android.framework.ui.utils.WxAppStringsHelper;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.weather.ui.WeatherApp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This implementation of the {@link IAnalyticsProvider}
 * interface sends the analytics data to the Omniture service.
 * 
 */
public class OmnitureAnalyticsProvider 
    implements IAnalyticsProvider, IMacrosReplacementProvider {
    
    private static final String TAG = "OmnitureAnalytics";
    
    /**
     * Takes the first run of digits in a parameter name as the page ID, e.g. "pageMap:305" gives
     * 305.
     */
    private static final Pattern PAGE_ID_PTRN = Pattern.compile("(\\d+)");
    /**
     * The "(?i)" flag makes the prefix case-insensitive, so "PageMap:7" also counts. It is used
     * with String.matches(), so the whole name must match: "pageMap:7x" is not a page mapping.
     */
    private static final String PARAM_PAGE_MAPPING_PTRN = "(?i)(pageMap):(\\d+)";
    
    /*Non-static fields*/
    private AppMeasurement appMeasurement;
    // the following fields are for dumping only
    private Set<String> fieldsToDump;
    // the following fields hold dynamic properties to be calculated at track time 
    private Map<Field, DynamicFieldValue> dynamicFields;
    // the following field holds page names mapping (page ID -> Omniture name); it stays empty
    // when the configuration has no page mapping entries
    private SparseArray<String> pageMap = new SparseArray<String>();
    /*contains the application version*/
    private final String appVersion;
    /*contains the application name*/
    private final String appName;
    /*contains the application package*/
    private final String appPackage;
    
    /**
     * This is NONE outside a track call. Each tracking method sets it just before track() and
     * resets it afterwards, so dynamic macros resolved for that call can see which event is being
     * sent.
     */
    private AnalyticsEventType currentEventType = AnalyticsEventType.NONE;
    private String rawPageName;
    private String remappedPageName;
    private String contentURL;
    private String contentTitle;
    private String contentType;
    
    /**
     * Creates an instance of the <b>OmnitureAnalyticsProvider</b> class using
     * the specified configuration parameters object.
     * @param parameters the configuration parameters to make the instance
     * initialization up
     * @param app the application to be used to initialize the analytics provider
     * @throws an instance of the <b>NullPointerException</b> class if the
     * <code>parameters</code> argument is null
     */
    public OmnitureAnalyticsProvider(ConfigParameters parameters, WeatherApp app) 
           throws NullPointerException {
        if(parameters == null) {
            throw new NullPointerException("Failed to instantiate the Omniture Analytics Provider as the " + 
                                           "argument 'parameters' is null");
        }
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "OmnitureAnalyticsProvider:");
        }
        appMeasurement = new AppMeasurement(app);
        appVersion = app.getAppVersion();
        appName = app.getAppName();
        appPackage = app.getAppPackage();
        
        // initialize the fields to dump set
        fieldsToDump = new HashSet<String>();
        // Page mapping keys are not AppMeasurement fields, so they are left out of the dump set.
        for(String fieldName: parameters.keySet()) {
            if(!fieldName.matches(PARAM_PAGE_MAPPING_PTRN)) {
                fieldsToDump.add(fieldName);
            }//if
        }//for
        
        // resolve the parameters (namely, to set AppMeasurement instance fields - analytics data)
        resolveParameters(parameters);
        
        if(WxAppConfigInfo.DEBUG) {
            Log.i(TAG, "OmnitureAnalyticsProvider: The Omniture Analytics provider has been instantiated.");
        }
        // This runs after resolveParameters() because pageMap is only filled there.
        dumpPageMap();
    }//OmnitureAnalyticsProvider()
    
    private void dumpPageMap() {
        if(WxAppConfigInfo.DUMP_OMNITURE_ANALYTICS_DATA) {
            for(int i = 0; i < pageMap.size(); i++) {
                Log.d(TAG, "dumpPageMap: page ID = " + pageMap.keyAt(i) + 
                           "; page name = " + pageMap.valueAt(i));
            }//for
        }//if
    }//dumpPageMap()
    
    /**
     * Each entry goes either into pageMap or, by reflection, into an AppMeasurement field. Entries
     * are handled in the iteration order of the parameters.
     */
    private void resolveParameters(ConfigParameters parameters) {
        String parameterName;
        for(Map.Entry<String, String> parameter: parameters.entrySet()) {
            parameterName = parameter.getKey();
            if(isPageMapppingParameter(parameterName)) {
                resolvePageMappingParameter(parameterName, parameter.getValue());
            }//if
            else {
                resolveAppMeasurementParameter(parameterName, parameter.getValue());
            }//else
        }//for
    }//resolveParameters()
    
    /**
     * The method which checks if the specified parameter name corresponds to 
     * one of the page mapping parameters.
     * @param parameterName the parameter name to be checked
     * @return <code>true</code> if the parameter name corresponds to one of the page mapping
     * parameters; <code>false</code> otherwise
     */
    private boolean isPageMapppingParameter(String parameterName) {
        // A null or empty name is never a page mapping, so it falls through to
        // resolveAppMeasurementParameter().
        return (TextUtils.isEmpty(parameterName)) ? false : 
               parameterName.matches(PARAM_PAGE_MAPPING_PTRN);
    }//isPageMapppingParameter()
    
    /**
     * The method which resolves page mapping parameter, i.e. adds an entry from the page ID 
     * to the Omniture page name to the internal <b>pageMap</b> map.
     * @param pageMappingParameterName the name of the page mapping parameter
     * @param pageName the string containing page name to be mapped with the page ID corresponding
     * to the passed parameter
     */
    private void resolvePageMappingParameter(String pageMappingParameterName, String pageName) {
        // An empty value adds no mapping, so later pageMap lookups for that ID return null.
        if(TextUtils.isEmpty(pageName)) {
            if(WxAppConfigInfo.DEBUG) {
                Log.d(TAG, "resolvePageMappingParameter: value for page mapping parameter '" + 
                           pageMappingParameterName + "' is not defined, page name = " + pageName);
            }//if
        }//if
        else {
            if(pageMap == null) {
                pageMap = new SparseArray<String>();
            }//if
            // find() succeeds here because the name already matched PARAM_PAGE_MAPPING_PTRN, which
            // requires digits. parseInt() throws NumberFormatException when the digits exceed int
            // range, e.g. "pageMap:99999999999".
            final Matcher pageIDMtchr = PAGE_ID_PTRN.matcher(pageMappingParameterName);
            pageIDMtchr.find();
            final int pageID = Integer.parseInt(pageIDMtchr.group());
            if(WxAppConfigInfo.DEBUG) {
                Log.d(TAG, "resolvePageMappingParameter: adding page mapping; " + 
                           "page ID = " + pageID + ", page name = " + pageName);
            }//if
            // A later entry with the same ID replaces the earlier one. "pageMap:5" and "PAGEMAP:5"
            // map to the same ID.
            pageMap.put(pageID, pageName);
        }//else
    }//resolvePageMappingParameter()
    
    private void resolveAppMeasurementParameter(String parameterName, String parameterValue) {
        // When no field is found (null), the parameter is ignored.
        final Field parameterField = getAppMeasurementField(parameterName);
        if(parameterField != null) {
            final Class<?> parameterFieldClass = parameterField.getType();
            // The value is converted according to the field's declared type. Only String fields go
            // through macro handling.
            if(String.class.equals(parameterFieldClass)) {
                setAppMeasurementField(parameterField, parameterValue);
            }//if
            else if(boolean.class.equals(parameterFieldClass)) {
                // make <boolean> property value (instead of <String> one) via the parser utilities
                setAppMeasurementField(parameterField, 
                                       WxAppParserUtils.getBooleanValue(parameterValue));
                }
            else if(int.class.equals(parameterFieldClass)) {
                // 0 is passed as the fallback value for the int conversion, and 0L for the long
                // one.
                setAppMeasurementField(parameterField, 
                                       WxAppParserUtils.intValue(parameterValue, 0));
            }//else if
            else if(long.class.equals(parameterFieldClass)) {
                setAppMeasurementField(parameterField, 
                                       WxAppParserUtils.longValue(parameterValue, 0l));
            }//else if
            else if(WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "resolveAppMeasurementParameter: cannot resolve parameter " + parameterName + 
                           ", corresponding AppMeasurement instance field has unsopported type: " + 
                           parameterFieldClass.getSimpleName());
            }//else if
        }//if
    }//resolveAppMeasurementParameter()
    
    private Field getAppMeasurementField(String fieldName) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "getAppMeasurementField: fieldName = " + fieldName);
        }//if
        return ReflectionUtils.getField(AppMeasurement.class, fieldName);
    }//getAppMeasurementField()
    
    private void setAppMeasurementField(Field field, String value) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "setAppMeasurementField: field = " + field + ", value = " + value);
        }//if
        // Values without macros are set at once. Otherwise static macros are replaced now, and the
        // field is deferred if any dynamic macro remains.
        if(Macros.stringContainsAnyMacros(value)) {
            // if the value contains macros(s) for resolving, we check if there are dynamic macros
            // and save them for resolving on track calls or resolve and set value 
            // immediately for non-dynamic macros
            Set<Macros> dynamicMacros = null;
            // Static macros are replaced in Macros.values() order. Each replacement reassigns
            // value, so later macros see the text already substituted.
            for(Macros macros: Macros.values()) {
                if(macros.stringContainsMacros(value)) {
                    if(macros.isDynamicMacros()) {
                        if(dynamicMacros == null) {
                            dynamicMacros = new HashSet<Macros>();
                        }//if
                        dynamicMacros.add(macros);
                    }//if
                    else {
                        value = macros.resolveMacros(value, this);
                    }//else
                }//if
            }//for
            if(dynamicMacros != null) {
                if(dynamicFields == null) {
                    dynamicFields = new HashMap<Field, DynamicFieldValue>();
                }//if
                // The stored template already has its static macros replaced. The field itself is
                // not set here; it is set on every track call by resolveDynamicFields(). Setting
                // the same field again replaces its entry.
                dynamicFields.put(field, new DynamicFieldValue(value, dynamicMacros));
            }//if
            else {
                ReflectionUtils.setObjectFieldValue(appMeasurement, field, value);
            }//else
        }//if
        else {
            ReflectionUtils.setObjectFieldValue(appMeasurement, field, value);
        }//else
    }//setAppMeasurementField()
    
    private void setAppMeasurementField(Field field, boolean value) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "setAppMeasurementField: field = " + field + ", value = " + value);
        }//if
        ReflectionUtils.setBooleanFieldValue(appMeasurement, field, value);
    }//setAppMeasurementField()
    
    private void setAppMeasurementField(Field field, int value) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "setAppMeasurementField: field = " + field + ", value = " + value);
        }//if
        ReflectionUtils.setIntFieldValue(appMeasurement, field, value);
    }//setAppMeasurementField()
    
    private void setAppMeasurementField(Field field, long value) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "setAppMeasurementField: field = " + field + ", value = " + value);
        }//if
        ReflectionUtils.setLongFieldValue(appMeasurement, field, value);
    }//setAppMeasurementField()
    
    /**
     * This must run before appMeasurement.track() so deferred fields carry the current page and
     * content values.
     */
    private void resolveDynamicFields() {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "resolveDynamicFields: " + dynamicFields);
        }//if
        if(dynamicFields != null && dynamicFields.size() > 0) {
            for(Map.Entry<Field, DynamicFieldValue> dynamicProp: dynamicFields.entrySet()) {
                // The resolved value goes through the String overload and is written to the
                // AppMeasurement instance.
                setAppMeasurementField(dynamicProp.getKey(), dynamicProp.getValue().getResolvedFieldValue(this));
            }//for
        }//if
    }//resolveDynamicFields()
    
    
    /**
     * Only field names taken from the configuration are dumped, not every AppMeasurement field.
     * Access errors are ignored because the output is diagnostic only.
     */
    private void dumpAppMeasurementFields() {
        if(WxAppConfigInfo.DUMP_OMNITURE_ANALYTICS_DATA) {
            Field f;
            for(String fieldName: fieldsToDump) {
                f = ReflectionUtils.getField(AppMeasurement.class, fieldName);
                if(f != null) {
                    try {
                        Log.d(TAG, "dumpAppMeasurementFields: " + f.getName() + " = " + f.get(appMeasurement));
                    }//try 
                    catch (IllegalArgumentException | IllegalAccessException e) {}
                }//if
            }//for
        }//if
    }//dumpAppMeasurementFields()
    
    /**
     * Only onPageOpen(), onVideoPlayed() and onRSSItemOpened() call track(). The other callbacks
     * only log.
     */
    @Override
    public void onStartSession(Context context) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onStartSession()' method has been invoked.");
        }//if
    }//onStartSession()
    
    @Override
    public void onEndSession(Context context) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onEndSession()' method has been invoked.");
        }//if
    }//onEndSession()
    
    @Override
    public void onPageView() {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onPageView()' method has been invoked.");
        }//if
    }//onPageView()
    
    @Override
    public void onEvent(String eventString) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onEvent(\"" + eventString + "\") method has been invoked.");
        }//if
    }//onEvent()
    
    @Override
    public void onPageOpen(IApplicationScreenDetails appScreen) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onPageOpen(\"" + appScreen + "\")' method has been invoked.");
        }//if
        // The order matters: set the event state, clear the content fields, resolve dynamic
        // fields, track, then reset to NONE. Clearing the content fields keeps values from an
        // earlier video or RSS event out of this page view.
        currentEventType = AnalyticsEventType.PAGE_OPENED;
        // With a null screen, pageName, rawPageName and remappedPageName keep their previous
        // values.
        if(appScreen != null) {
            appMeasurement.pageName = appScreen.getScreenRawName();
            rawPageName = appScreen.getScreenRawName();
            // This is null when the screen ID has no page mapping.
            remappedPageName = pageMap.get(appScreen.getScreenID());
        }//if
        contentTitle = null;
        contentURL = null;
        contentType = null;
        resolveDynamicFields();
        dumpAppMeasurementFields();
        appMeasurement.track();
        currentEventType = AnalyticsEventType.NONE;
    }//onPageOpen()
    
    @Override
    public void onVideoPlayed(String videoUrl, String videoTitle) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onVideoPlayed(\"" + videoUrl + "\", \"" + videoTitle + "\")' method has been invoked.");
        }//if
        // "video" is set only when no raw name is set yet, so an existing name is kept.
        if (!ApplicationScreenDetails.VIDEO_OPENED.isScreenRawNameSet()) {
            ApplicationScreenDetails.VIDEO_OPENED.setScreenRawName("video");
        }//if
        // The page name fields are left unchanged, so dynamic macros still see the last opened
        // page.
        currentEventType = AnalyticsEventType.VIDEO_PLAYED;
        contentURL = videoUrl;
        contentTitle = videoTitle;
        // contentType prefers the mapped page name and falls back to the raw screen name.
        contentType = pageMap.get(ApplicationScreenDetails.VIDEO_OPENED.getScreenID());
        if(contentType == null) {
            contentType = ApplicationScreenDetails.VIDEO_OPENED.getScreenRawName();
        }//if
        resolveDynamicFields();
        dumpAppMeasurementFields();
        appMeasurement.track();
        currentEventType = AnalyticsEventType.NONE;
    }//onVideoPlayed()
    
    @Override
    public void onRSSItemOpened(String rssItemUrl, String rssItemTitle) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onRSSItemOpened(\"" + rssItemUrl + "\", \"" + rssItemTitle + "\")' method has been invoked.");
        }//if
        // "news" is set only when no raw name is set yet.
        if (!ApplicationScreenDetails.RSS_OPENED.isScreenRawNameSet()) {
            ApplicationScreenDetails.RSS_OPENED.setScreenRawName("news");
        }//if
        currentEventType = AnalyticsEventType.RSS_ITEM_OPENED;
        contentURL = rssItemUrl;
        contentTitle = rssItemTitle;
        contentType = pageMap.get(ApplicationScreenDetails.RSS_OPENED.getScreenID());
        if(contentType == null) {
            contentType = ApplicationScreenDetails.RSS_OPENED.getScreenRawName();
        }//if
        resolveDynamicFields();
        dumpAppMeasurementFields();
        appMeasurement.track();
        currentEventType = AnalyticsEventType.NONE;
    }//onRSSItemOpened()
    
    @Override
    public void onLayerSelection(String layerSelected) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'onLayerSelection(\"" + layerSelected + "\")' method has been invoked.");
        }//if
    }//onLayerSelection()
    
    @Override
    public void onError(String id, String message, String errorClass) {
        if(WxAppConfigInfo.DEBUG) {
            Log.w(TAG, "The 'onError(" + id + ", \"" + message +
                       "\", \"" + errorClass + "\")' method has been invoked.");
        }//if
    }//onError()
    
    @Override
    public void reportAppAndOSVersion(String id) {
        if(WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The 'reportAppAndOSVersion(\"" + id + "\")' method has been invoked.");
        }//if
    }//reportAppAndOSVersion()
    
    /**
     * Holds a field's template text plus the dynamic macros that must be replaced on every track
     * call.
     */
    private static class DynamicFieldValue {
        private String fieldValueStr;
        private Set<Macros> macrosToResolve;
        
        public DynamicFieldValue(String fieldValueStr, Set<Macros> macrosToResolve) 
                                throws IllegalArgumentException {
            // Preconditions: the text is non-empty and there is at least one macro, and every
            // macro must be dynamic. Otherwise IllegalArgumentException is thrown.
            if(TextUtils.isEmpty(fieldValueStr) || 
               macrosToResolve == null || macrosToResolve.size() == 0) {
                throw new IllegalArgumentException("DynamicFieldValue: cannot create instance; " + 
                                                   "fieldValueStr = '" + fieldValueStr + 
                                                   "', macrosToResolve = " + macrosToResolve);
            }//if
            for(Macros m: macrosToResolve) {
                if(!m.isDynamicMacros()) {
                    throw new IllegalArgumentException("DynamicFieldValue: cannot create instance; " + 
                                                       "macrosToResolve = " + macrosToResolve + 
                                                       " contains not dynamic macros '" + m + "'");
                }//if
            }//for
            this.fieldValueStr = fieldValueStr;
            this.macrosToResolve = macrosToResolve;
        }//DynamicFieldValue()
        
        /**
         * Resolution works on a local copy, so the stored template stays intact for the next call.
         * Macros are applied in the set's iteration order.
         */
        public String getResolvedFieldValue(IMacrosReplacementProvider macrosReplacementProvider) {
            String resolvedFieldValue = fieldValueStr;
            for(Macros macros: macrosToResolve) {
                resolvedFieldValue = macros.resolveMacros(resolvedFieldValue, macrosReplacementProvider);
            }//for
            return resolvedFieldValue;
        }//getResolvedFieldValue()
        
        @Override
        public String toString() {
            return "[fieldValueStr = " + fieldValueStr + "; macrosToResolve = " + macrosToResolve + "]";
        }//toString()
    }//inner class DynamicFieldValue
    
    @Override
    public String getOSVersion() {
        // Yields text such as "Android OS 8.1.0".
        return String.format("Android OS %s", 
                             Build.VERSION.RELEASE);
    }//getOSVersion()
    
    @Override
    public String getAppVersion() {
        return appVersion;
    }//getAppVersion()

    @Override
    public String getAppName() {
        return appName;
    }//getAppName()

    @Override
    public String getAppPackage() {
        return appPackage;
    }//getAppPackage()

    @Override
    public String getDeviceInfo() {
        // Manufacturer and model each get their first letter capitalized and are joined by one
        // space.
        return String.format("%s %s", 
                             WxAppStringsHelper.capitalizeFirstLetter(Build.MANUFACTURER), 
                             WxAppStringsHelper.capitalizeFirstLetter(Build.MODEL));
    }//getDeviceInfo()

    @Override
    public String getDeviceLocale() {
        // Gives the locale code such as "en_US", while getDeviceLanguage() gives the language name
        // shown in the default locale, such as "English".
        return Locale.getDefault().toString();
    }//getDeviceLocale()

    @Override
    public String getDeviceLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }//getDeviceLanguage()

    @Override
    public String getRemappedPageName() {
        return remappedPageName;
    }//getRemappedPageName()

    @Override
    public String getRawPageName() {
        return rawPageName;
    }//getRawPageName()

    @Override
    public String getContentURL() {
        return contentURL;
    }//getContentURL()

    @Override
    public String getContentTitle() {
        return contentTitle;
    }//getContentTitle()

    @Override
    public String getContentType() {
        return contentType;
    }//getContentType()

    @Override
    public AnalyticsEventType getAnalyticsEventType() {
        return currentEventType;
    }//getAnalyticsEventType()

    @Override
    public String getPlatformName() {
        return PLATFORM_NAME;
    }//getPlatformName()
    
}//class OmnitureAnalyticsProvider
