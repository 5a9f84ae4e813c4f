/*
 * Holds the sign-in endpoints, the request method, the expected success body and a table that
 * renames the user name and password fields for the server's request. addMapping fills the table,
 * and only getUserNameField and getPasswordField read it. Both fall back to the KeyMapping name
 * itself when the table has no entry.
 */
package com.belronor.android.framework.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in of the config (Authentification). KeyMapping/Parameter@name names the field
 * ("username" or "password"); its text is the request parameter the server expects for it.
 */
public class AuthenticationSettings {

    /** KeyMapping name of the user name field. */
    public static final String KEY_USERNAME = "username";
    /** KeyMapping name of the password field. */
    public static final String KEY_PASSWORD = "password";

    private String forgotUsernamedUrl;
    private String forgotPasswordUrl;
    private String authUrl;
    private int method;
    private String validResponce;
    /**
     * Keyed by KeyMapping name. A second addMapping for the same name replaces the first, so the
     * last one in the config wins.
     */
    private final Map<String, String> mappings = new HashMap<String, String>();

    public String getForgotUsernamedUrl() {
        return forgotUsernamedUrl;
    }

    public void setForgotUsernamedUrl(String forgotUsernamedUrl) {
        this.forgotUsernamedUrl = forgotUsernamedUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public void setForgotPasswordUrl(String forgotPasswordUrl) {
        this.forgotPasswordUrl = forgotPasswordUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    /**
     * 1 sends the credentials as GET parameters, 2 as a POST form.
     */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * The body a successful sign-in answers with; null means "HTTP 200 is success".
     */
    public String getValidResponce() {
        return validResponce;
    }

    public void setValidResponce(String validResponce) {
        this.validResponce = validResponce;
    }

    public void addMapping(String name, String value) {
        mappings.put(name, value);
    }

    /**
     * The request parameter of the user name (KeyMapping "username"), "username" if not mapped.
     */
    public String getUserNameField() {
        // Example: after addMapping("username", "login") this returns "login". With no such entry
        // it returns "username" itself, so an unmapped config posts the field under its KeyMapping
        // name.
        String field = mappings.get(KEY_USERNAME);
        return field != null ? field : KEY_USERNAME;
    }

    /**
     * The request parameter of the password (KeyMapping "password"), "password" if not mapped.
     */
    public String getPasswordField() {
        // Same lookup as getUserNameField, on the password key.
        String field = mappings.get(KEY_PASSWORD);
        return field != null ? field : KEY_PASSWORD;
    }
}
