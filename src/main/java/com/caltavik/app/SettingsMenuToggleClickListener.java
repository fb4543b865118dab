/*
 * Click handler for a single toggle row. It captures a SettingsMenu and that row's arguments at
 * construction. On each click it passes them unchanged, plus the clicked view, to the menu's
 * onToggleClick method, which does all the work.
 */
package com.caltavik.app;

import android.view.View;

public final class SettingsMenuToggleClickListener implements View.OnClickListener {
    public final SettingsMenu menu;
    /**
     * Only the array reference is stored, not a copy, so this listener and every other holder of
     * the array see the same elements.
     */
    public final boolean[] flags;
    public final String label;
    public final String onText;
    public final String offText;
    public final Runnable action;
    public final String key;

    public SettingsMenuToggleClickListener(SettingsMenu menu, boolean[] flags, String label, String onText, String offText, Runnable action, String key) {
        this.menu = menu;
        this.flags = flags;
        this.label = label;
        this.onText = onText;
        this.offText = offText;
        this.action = action;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        this.menu.onToggleClick(this.flags, this.label, this.onText, this.offText, this.action, this.key, v);
    }
}
