/*
 * HashMap from parameter name to text, where putting a name again replaces its value. The
 * constructors only pass the capacity on to HashMap.
 */
package com.belronor.android.framework.settings;

import java.util.HashMap;

/**
 * Named parameters of a config element (Parameter@name and its text).
 */
public class ConfigParameters extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public ConfigParameters() {
        super();
    }

    public ConfigParameters(int capacity) {
        super(capacity);
    }
}
