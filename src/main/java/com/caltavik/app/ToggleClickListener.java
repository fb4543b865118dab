package com.caltavik.app;

import android.view.View;

/** Listener for the toggle() method. */
final class ToggleClickListener implements View.OnClickListener {
    private final SettingsMenu menu;
    private final boolean[] flags;
    private final String key;
    private final String name;
    private final String offText;
    private final String onText;
    private final Runnable onChange;

    ToggleClickListener(SettingsMenu menu, boolean[] flags, String key, String name,
            String offText, Runnable onChange, String onText) {
        this.menu = menu;
        this.flags = flags;
        this.key = key;
        this.name = name;
        this.offText = offText;
        this.onChange = onChange;
        this.onText = onText;
    }

    /**
     * Forwards the captured values, with the clicked view appended, to SettingsMenu: name is the
     * row's text and key the setting. Change both sides together when parameters change.
     */
    @Override public final void onClick(View v) {
        menu.onToggleClick(flags, name, onText, offText, onChange, key, v);
    }
}
