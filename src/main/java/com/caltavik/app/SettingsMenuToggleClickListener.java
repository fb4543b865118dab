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
    public final String text;
    public final String onText;
    public final String offText;
    public final Runnable action;
    public final String name;

    public SettingsMenuToggleClickListener(SettingsMenu menu, boolean[] flags, String text, String onText, String offText, Runnable action, String name) {
        this.menu = menu;
        this.flags = flags;
        this.text = text;
        this.onText = onText;
        this.offText = offText;
        this.action = action;
        this.name = name;
    }

    @Override
    public final void onClick(View v) {
        this.menu.onToggleClick(this.flags, this.text, this.onText, this.offText, this.action, this.name, v);
    }
}
