package com.belronor.android.weather.utils;

/**
 * Base of the app-wide constant holders.
 */
public class UtilStatics {

}
