/*
 * Click handler for one choice row. It keeps the label view, setting key, title, option list and
 * current value, and passes them with the clicked view to SettingsMenu.onChoiceClick.
 */
package com.caltavik.app;

import android.view.View;
import android.widget.TextView;

import java.util.List;

/** Click listener for a choice row; forwards to SettingsMenu. */
final class ChoiceClickListener implements View.OnClickListener {
    private final SettingsMenu menu;
    /**
     * This is a raw List, so element types are not checked at compile time here.
     */
    private final List list;
    private final String key;
    private final String title;
    private final String value;
    private final TextView view;

    ChoiceClickListener(SettingsMenu menu, TextView view, String key, String title, List list, String value) {
        this.menu = menu;
        this.view = view;
        this.key = key;
        this.title = title;
        this.list = list;
        this.value = value;
    }

    @Override public final void onClick(View v) {
        menu.onChoiceClick(view, key, title, list, value, v);
    }
}
