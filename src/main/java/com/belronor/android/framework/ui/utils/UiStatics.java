package com.belronor.android.framework.ui.utils;

/**
 * Holder of the UI constants of the framework; the app adds its own in a subclass.
 */
public class UiStatics {
}
