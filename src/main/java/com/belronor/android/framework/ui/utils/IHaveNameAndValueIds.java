/*
 * Both getters return Android string resource ids, which need a Resources object to become text.
 */
package com.belronor.android.framework.ui.utils;

/**
 * An option a settings radio group offers: the string resource stored in the preferences as
 * the option's value, and the string resource shown to the user.
 */
public interface IHaveNameAndValueIds {

    int getValueResId();

    int getNameResId();
}
