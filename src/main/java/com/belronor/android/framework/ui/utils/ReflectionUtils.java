/*
 * Wraps java.lang.reflect so callers can look up a field once with getField and then write it
 * through the typed setters without handling checked exceptions. getField searches upward through
 * the class hierarchy. Each setter hands the target and value straight to the matching Field
 * method and routes any failure to logSetFailure, which logs only in debug builds.
 */
package com.belronor.android.framework.ui.utils;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

import java.lang.reflect.Field;

/**
 * Reads and writes fields by name. No reflection exception leaves these methods: failures are
 * logged and the value is left as it was.
 */
public class ReflectionUtils {
	private static final String TAG = ReflectionUtils.class.getSimpleName();

	/**
	 * Finds the field with the given name in the class or one of its superclasses and makes it
	 * accessible.
	 *
	 * @return the field, or null when the class has no such field
	 */
	public static Field getField(Class<?> clazz, String name) {
		if (name == null) {
			return null;
		}
		// The search starts at the given class, so a field declared in a subclass hides one of the
		// same name in a superclass.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (SecurityException e) {
				// A denied lookup ends the search at once instead of going on to the superclasses.
				if (WxAppConfigInfo.DEBUG) {
					Log.w(TAG, "getField: no access to field " + name + " of " + c.getName(), e);
				}
				return null;
			}
		}
		if (WxAppConfigInfo.DEBUG) {
			Log.w(TAG, "getField: " + clazz.getName() + " has no field " + name);
		}
		return null;
	}

	public static void setObjectFieldValue(Object target, Field field, Object value) {
		try {
			// IllegalArgumentException comes when the target is not an instance of the field's
			// class or the value does not fit the field's type; for a static field the target is
			// ignored.
			field.set(target, value);
		} catch (IllegalAccessException e) {
			logSetFailure(field, value, e);
		} catch (IllegalArgumentException e) {
			logSetFailure(field, value, e);
		}
	}

	public static void setBooleanFieldValue(Object target, Field field, boolean value) {
		try {
			field.setBoolean(target, value);
		} catch (IllegalAccessException e) {
			logSetFailure(field, value, e);
		} catch (IllegalArgumentException e) {
			logSetFailure(field, value, e);
		}
	}

	public static void setIntFieldValue(Object target, Field field, int value) {
		try {
			field.setInt(target, value);
		} catch (IllegalAccessException e) {
			logSetFailure(field, value, e);
		} catch (IllegalArgumentException e) {
			logSetFailure(field, value, e);
		}
	}

	public static void setLongFieldValue(Object target, Field field, long value) {
		try {
			field.setLong(target, value);
		} catch (IllegalAccessException e) {
			logSetFailure(field, value, e);
		} catch (IllegalArgumentException e) {
			logSetFailure(field, value, e);
		}
	}

	/**
	 * The primitive setters pass value boxed, so the log shows it as text in every case.
	 */
	private static void logSetFailure(Field field, Object value, Exception e) {
		if (WxAppConfigInfo.DEBUG) {
			Log.w(TAG, "cannot set field " + field + " to " + value, e);
		}
	}
}
