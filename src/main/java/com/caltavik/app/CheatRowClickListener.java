/*
 * Click handler for one cheat row. It keeps the row's settings from construction and, on every
 * click, passes them with the clicked view to SettingsMenu.onCheatRowClick, so the row's behaviour
 * stays in the menu.
 */
package com.caltavik.app;

import android.view.View;

/** Listener for the cheatRow() method onClick. */
final class CheatRowClickListener implements View.OnClickListener {
    private final boolean enabled;
    private final SettingsMenu menu;
    /**
     * The constructor stores this array by reference and copies nothing, so changes to its
     * elements are shared with whoever passed it in.
     */
    private final boolean[] flags;
    private final String name;
    private final String text;
    private final Runnable onChange;
    private final int index;

    CheatRowClickListener(SettingsMenu menu, boolean enabled, String name, int index,
            String text, boolean[] flags, Runnable onChange) {
        this.menu = menu;
        this.enabled = enabled;
        this.name = name;
        this.index = index;
        this.text = text;
        this.flags = flags;
        this.onChange = onChange;
    }

    @Override public final void onClick(View v) {
        menu.onCheatRowClick(enabled, name, index, text, flags, onChange, v);
    }
}
