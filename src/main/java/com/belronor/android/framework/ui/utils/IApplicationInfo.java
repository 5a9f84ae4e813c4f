/*
 * Lets code read the app's version text without depending on the concrete Application class.
 */
package com.belronor.android.framework.ui.utils;

/**
 * Information about the running application, offered by the Application object.
 */
public interface IApplicationInfo {

	String getAppVersion();
}
