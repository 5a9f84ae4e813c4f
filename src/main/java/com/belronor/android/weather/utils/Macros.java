/*
 * Defines text macros written as %%name%%. Each enum constant compiles its own case-insensitive
 * pattern and names the IMacrosReplacementProvider getter that supplies its value.
 * stringContainsAnyMacros looks for any %%...%% token at all, stringContainsMacros looks for this
 * constant's token, and resolveMacros replaces every occurrence of it with the provider's value.
 * Two constants choose between page and content fields by the provider's analytics event type.
 * isDynamicMacros marks the six page- and content-based constants, as opposed to those built from
 * app, device, locale and platform details.
 */
package com.belronor.android.weather.utils;

import android.text.TextUtils;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Macros {

    /**
     * The format turns each %%%% into %%, giving the regex (%%(?i)(app_name)%%), so "%%App_Name%%"
     * and "%%APP_NAME%%" both match; every constant is built from this same template.
     */
    APP_NAME (String.format("(%%%%%s%%%%)", "(?i)(app_name)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getAppName();
        }
    },
    APP_VERSION(String.format("(%%%%%s%%%%)", "(?i)(app_version)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getAppVersion();
        }
    },
    /**
     * The token is bundle_id, but the value comes from getAppPackage.
     */
    BUNDLE_ID(String.format("(%%%%%s%%%%)", "(?i)(bundle_id)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getAppPackage();
        }
    },
    CONTENT_TITLE(String.format("(%%%%%s%%%%)", "(?i)(content_title)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getContentTitle();
        }
    },
    CONTENT_URL(String.format("(%%%%%s%%%%)", "(?i)(content_url)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getContentURL();
        }
    },
    DEVICE(String.format("(%%%%%s%%%%)", "(?i)(device)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getDeviceInfo();
        }
    },
    OS_VERSION(String.format("(%%%%%s%%%%)", "(?i)(os_version)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getOSVersion();
        }
    },
    LANGUAGE(String.format("(%%%%%s%%%%)", "(?i)(language)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getDeviceLanguage();
        }
    },
    LOCALE(String.format("(%%%%%s%%%%)", "(?i)(locale)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getDeviceLocale();
        }
    },
    PAGE(String.format("(%%%%%s%%%%)", "(?i)(page)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getRemappedPageName();
        }
    },
    PAGE_OR_CONTENT_TYPE(String.format("(%%%%%s%%%%)", "(?i)(page_or_content_type)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            String macrosReplacement = null;

            // With no event type the replacement stays null, which makes resolveMacros return null
            // for the whole string.
            AnalyticsEventType eventType = replacementProvider.getAnalyticsEventType();
            if (eventType != null) {
                switch (eventType) {
                    // Video and RSS events report the content type; any other event type falls
                    // back to the remapped page name.
                    case VIDEO_PLAYED:
                    case RSS_ITEM_OPENED:
                        macrosReplacement = replacementProvider.getContentType();
                        break;
                    default:
                        macrosReplacement = replacementProvider.getRemappedPageName();
                        break;
                }
            }

            return macrosReplacement;
        }
    },
    PLATFORM(String.format("(%%%%%s%%%%)", "(?i)(platform)")) {
        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getPlatformName();
        }
    },
    RAW_PAGE(String.format("(%%%%%s%%%%)", "(?i)(raw_page)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            return replacementProvider.getRawPageName();
        }
    },
    RAW_PAGE_OR_CONTENT_TITLE(String.format("(%%%%%s%%%%)", "(?i)(raw_page_or_content_title)")) {
        @Override
        public boolean isDynamicMacros() {
            return true;
        }

        @Override
        protected String getMacrosReplacement(IMacrosReplacementProvider replacementProvider) {
            String macrosReplacement = null;

            // Same selection as PAGE_OR_CONTENT_TYPE, but between the content title and the raw
            // page name.
            AnalyticsEventType eventType = replacementProvider.getAnalyticsEventType();
            if (eventType != null) {
                switch (eventType) {
                    case VIDEO_PLAYED:
                    case RSS_ITEM_OPENED:
                        macrosReplacement = replacementProvider.getContentTitle();
                        break;
                    default:
                        macrosReplacement = replacementProvider.getRawPageName();
                        break;
                }
            }

            return macrosReplacement;
        }
    };

    /**
     * Per-constant log tag, e.g. "Macros.PAGE".
     */
    private static final String TAG_TEMPLATE = Macros.class.getSimpleName() + ".%s";

    private static final String MACROS_TOKEN_PTRN_STR = "[^%]*";
    private static final String MACROS_TEMPLATE = "(%%%%%s%%%%)";
    /**
     * Compiles to (%%[^%]*%%): any run of non-% characters between %% pairs, so "a %%foo%% b"
     * matches, and so does "%%%%" with an empty name.
     */
    private static final Pattern ANY_MACROS_PTRN = Pattern.compile(String.format(MACROS_TEMPLATE, MACROS_TOKEN_PTRN_STR));

    public static boolean stringContainsAnyMacros(String str) {
        boolean containsAnyMacros = false;
        // Null or empty input reports no macros instead of reaching the matcher.
        if (!TextUtils.isEmpty(str)) {
            containsAnyMacros = Macros.ANY_MACROS_PTRN.matcher(str).find();
        }
        return containsAnyMacros;
    }

    /**
     * Null when the constructor got no pattern strings; the null and length check in
     * isMacrosPtrnArraySet guards both uses.
     */
    private Pattern[] macrosPtrns;

    /**
     * Only the six page- and content-based constants override this to return true.
     */
    public boolean isDynamicMacros() {
        return false;
    }

    /**
     * Every constant passes a single pattern string, which this wraps in a one-element array for
     * the array constructor.
     */
    Macros(String macrosPtrnStr) {
        this(new String[] {macrosPtrnStr});
    }

    public boolean stringContainsMacros(String str) {
        boolean containsMacros = false;

        // Returns true at the first pattern that finds a match anywhere in str; null or empty str,
        // or an unset pattern array, gives false.
        if (!TextUtils.isEmpty(str) && isMacrosPtrnArraySet()) {
            for (Pattern ptrn : macrosPtrns) {
                if (ptrn.matcher(str).find()) {
                    containsMacros = true;
                    break;
                }
            }
        }

        return containsMacros;
    }

    /**
     * Returns null, not str, when str is empty, the provider is null, the patterns are unset or
     * the replacement is null or empty, so the original text is not echoed back in those cases.
     */
    public String resolveMacros(String str, IMacrosReplacementProvider replacementProvider) {
        String updatedString = null;

        if (!TextUtils.isEmpty(str)
                && replacementProvider != null
                && isMacrosPtrnArraySet()) {

            updatedString = str;

            // get replacement for the macros
            String macrosReplacement = getMacrosReplacement(replacementProvider);
            if (WxAppConfigInfo.DEBUG) {
                Log.d(String.format(TAG_TEMPLATE, Macros.this.toString()), "resolveMacros: macros replacement = " + macrosReplacement);
            }

            // An empty value counts as missing: for "Page: %%page%%" with an empty page name the
            // result is null, not "Page: ".
            if ((macrosReplacement == null) || "".equals(macrosReplacement)) {
                updatedString = null;
            } else {
                // replace all occurrences of a macros in the original string
                for (Pattern macrosPtrn : macrosPtrns) {
                    // replaceAll swaps every occurrence in one pass, so "%%page%%-%%PAGE%%" with
                    // page name Home becomes "Home-Home"; each further pattern would run on the
                    // already replaced text.
                    Matcher m = macrosPtrn.matcher(updatedString);
                    // Quoted, so "$" and "\\" in the replacement stay literal text.
                    updatedString = m.replaceAll(Matcher.quoteReplacement(macrosReplacement));
                }
            }
        }

        if (WxAppConfigInfo.DEBUG) {
            Log.d(String.format(TAG_TEMPLATE, Macros.this.toString()), "resolveMacros: updated string = " + updatedString);
        }

        return updatedString;
    }

    /**
     * Each constant reads its value from the provider; a null or empty result makes resolveMacros
     * return null.
     */
    protected abstract String getMacrosReplacement(IMacrosReplacementProvider replacementProvider);

    /**
     * A null or empty array leaves macrosPtrns null. Each string is compiled once here, so a
     * malformed pattern throws PatternSyntaxException while the enum initializes.
     */
    Macros(String [] macroPtrnsStr) {
        if ((macroPtrnsStr != null) && (macroPtrnsStr.length > 0)) {
            macrosPtrns = new Pattern[macroPtrnsStr.length];
            for (int i = 0; i < macrosPtrns.length; i++) {
                macrosPtrns[i] = Pattern.compile(macroPtrnsStr[i]);
            }
        }
    }

    private boolean isMacrosPtrnArraySet() {
        return (macrosPtrns != null) && (macrosPtrns.length > 0);
    }
}
