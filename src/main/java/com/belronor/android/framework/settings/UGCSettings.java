/*
 * Holds the upload endpoint, the terms file name, the size limit and two ordered maps: the form
 * fields by config name and the default values by name. PostFormField pairs the key sent to the
 * server with a TEXT or FILE kind, which getTypeFromString parses leniently. Both maps keep the
 * order in which each name was first inserted.
 */
package com.belronor.android.framework.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The photo and video upload of the config (UGCSettings): where to post, the terms of service,
 * the size limit, the form fields and their default values.
 */
public class UGCSettings {

    /**
     * A form field of the upload: the key posted to the server and what the field holds.
     */
    public static class PostFormField {

        public enum Type {
            TEXT, FILE;

            /**
             * Matches the constant name, ignoring case and surrounding blanks; null or unknown
             * text gives TEXT.
             */
            public static Type getTypeFromString(String type) {
                if (type != null) {
                    for (Type t : values()) {
                        // Example: " File " is trimmed and matches FILE, while "image" matches
                        // nothing and, like null, ends as TEXT.
                        if (t.name().equalsIgnoreCase(type.trim())) {
                            return t;
                        }
                    }
                }
                return TEXT;
            }
        }

        private final String key;
        private final Type type;

        /**
         * Nothing is checked, so key and type may be null, although getTypeFromString never gives
         * null.
         */
        public PostFormField(String key, Type type) {
            this.key = key;
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public Type getType() {
            return type;
        }
    }

    private String uploadUrl;
    private String termsOfServiceFileName;
    /**
     * Stays 0 until setFileSizeLimit runs.
     */
    private int fileSizeLimit;
    /**
     * The LinkedHashMap keeps document order for iteration. A repeated name replaces the field but
     * keeps its first position.
     */
    private final Map<String, PostFormField> postKeyMapping = new LinkedHashMap<String, PostFormField>();
    /**
     * Same ordering and replacement rules as postKeyMapping.
     */
    private final Map<String, String> postDefaultValues = new LinkedHashMap<String, String>();

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getTermsOfServiceFileName() {
        return termsOfServiceFileName;
    }

    public void setTermsOfServiceFileName(String termsOfServiceFileName) {
        this.termsOfServiceFileName = termsOfServiceFileName;
    }

    public int getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(int fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    /**
     * The form fields by name (POSTKeyMapping/Parameter@name), in document order.
     */
    public Map<String, PostFormField> getPostKeyMapping() {
        // Returned live, so changes made by callers alter these settings.
        return postKeyMapping;
    }

    public void addPostKeyMapping(String name, PostFormField field) {
        postKeyMapping.put(name, field);
    }

    /**
     * The values posted unless the user gives others (POSTDefaultValues/Parameter@name).
     */
    public Map<String, String> getPostDefaultValues() {
        // Also returned live.
        return postDefaultValues;
    }

    public void addPostDefaultValues(String name, String value) {
        postDefaultValues.put(name, value);
    }
}
