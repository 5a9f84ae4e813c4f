/*
 * Lets final-captured listeners share a value they can both read and set.
 */
package com.belronor.android.weather.utils;

/**
 * A mutable holder of one value, shared by the anonymous listeners of a parser.
 */
public class TypedWrapper<T> {

	public T v;
}
