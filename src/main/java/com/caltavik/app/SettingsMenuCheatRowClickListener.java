/*
 * Click handler for one cheat row. It fixes the row's enabled state, key, index, label, flag array
 * and action at construction, and on every click forwards them with the clicked view to the menu's
 * onCheatRowClick method.
 */
package com.caltavik.app;

import android.view.View;

public final class SettingsMenuCheatRowClickListener implements View.OnClickListener {
    public final SettingsMenu menu;
    /**
     * Final, so every click passes the value given at construction; a different state needs a new
     * listener.
     */
    public final boolean enabled;
    public final String key;
    public final int index;
    public final String label;
    public final boolean[] flags;
    public final Runnable action;

    public SettingsMenuCheatRowClickListener(SettingsMenu menu, boolean enabled, String key, int index, String label, boolean[] flags, Runnable action) {
        this.menu = menu;
        this.enabled = enabled;
        this.key = key;
        this.index = index;
        this.label = label;
        this.flags = flags;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        this.menu.onCheatRowClick(this.enabled, this.key, this.index, this.label, this.flags, this.action, v);
    }
}
