/*
 * Click handler for one choice row. It stores the menu, the row's TextView, key, label, choice
 * list and a value, and on click hands them with the clicked view to the menu's
 * onChoiceClick method.
 */
package com.caltavik.app;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class SettingsMenuChoiceClickListener implements View.OnClickListener {
    public final SettingsMenu menu;
    public final TextView textView;
    public final String key;
    public final String label;
    /**
     * A raw List, so element types are not checked here, and the same list object is shared rather
     * than copied.
     */
    public final List choices;
    public final String value;

    public SettingsMenuChoiceClickListener(SettingsMenu menu, TextView textView, String key, String label, List choices, String value) {
        this.menu = menu;
        this.textView = textView;
        this.key = key;
        this.label = label;
        this.choices = choices;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        this.menu.onChoiceClick(this.textView, this.key, this.label, this.choices, this.value, view);
    }
}
