/*
 * Shows the options of one RadioGroupSettingType as a row of radio buttons, chosen by XML
 * attributes, and saves the chosen option's value string to default shared preferences under the
 * key from the attributes. The constructor resolves the type and asks it for the configured
 * option. It then adds one button per option through addOption, checking only the configured one.
 * Only after that does it register the listener that stores later changes. In the layout editor it
 * reads no attributes or preferences.
 */
package com.belronor.android.weather.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.knbc.android.weather.R;
import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.ui.widget.util.RadioGroupSettingType;

import java.util.HashMap;

public class RadioGroupSettings extends RadioGroup {

    /**
     * Maps each button's view id to the option it represents; the check listener looks up the new
     * selection here.
     */
    protected HashMap<Integer, IHaveNameAndValueIds> options;
    protected final String PREF_KEY;

    public RadioGroupSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no settings are read; two options built from the platform yes and
        // no strings are shown, with the second checked.
        if (isInEditMode()) {
            options = new HashMap<Integer, IHaveNameAndValueIds>(2);
            PREF_KEY = "edit_mode";
            addOption(new IHaveNameAndValueIds() {
                @Override
                public int getValueResId() {
                    return android.R.string.yes;
                }

                @Override
                public int getNameResId() {
                    return android.R.string.yes;
                }
            }, false);

            addOption(new IHaveNameAndValueIds() {
                @Override
                public int getValueResId() {
                    return android.R.string.no;
                }

                @Override
                public int getNameResId() {
                    return android.R.string.no;
                }
            }, true);
        } else {

            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.RadioGroupSettings);

            // attribute 0: preference key, attribute 1: setting type
            PREF_KEY = attributes.getString(0);
            // A missing type attribute yields -1, which matches no type, so fromValue throws
            // IllegalArgumentException.
            RadioGroupSettingType type = RadioGroupSettingType.fromValue( attributes.getInteger( 1 , -1) );

            IHaveNameAndValueIds[] values = type.getValues();

            attributes.recycle();
            options = new HashMap<Integer, IHaveNameAndValueIds>(values.length);


            IHaveNameAndValueIds current = type.getConfiguredOption(context);

            for (IHaveNameAndValueIds option : values ) {
                // Matched by identity, so the configured option must be the very instance found in
                // the type's values for its button to start checked.
                addOption(option, option == current);
            }

            // Registered after the buttons are added, so pre-checking the configured option does
            // not write it back to preferences.
            setOnCheckedChangeListener( new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    IHaveNameAndValueIds value = options.get(checkedId);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                    // Stores the resolved string of the option's value resource rather than the
                    // button id, so the saved value does not depend on runtime view ids.
                    editor.putString( PREF_KEY, getResources().getString( value.getValueResId() ) );
                    editor.commit();
                }
            });

        }

    }

    private void addOption(IHaveNameAndValueIds value, boolean isChecked) {
        // Every button after the first is preceded by a one-pixel-wide, full-height divider,
        // giving the order button, divider, button.
        if (getChildCount() > 0) {
            View separator = new View(getContext());
            separator
                    .setBackgroundResource(android.R.drawable.divider_horizontal_bright);
            addView(separator, 1, LayoutParams.MATCH_PARENT);
        }
        RadioButton button = (RadioButton) inflate(
                getContext(),
                com.belronor.android.weather.R.layout.horizontal_radio_button,
                null);
        button.setId(button.hashCode());
        button.setText(value.getNameResId());
        button.setChecked(isChecked);
        // Zero width with weight 1 splits the row equally among the buttons.
        RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(0,
                RadioGroup.LayoutParams.MATCH_PARENT, 1.0f);
        addView(button, p);
        options.put( button.getId(), value);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Walks all children, dividers included, so every button follows the group's enabled
        // state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }


}
