/*
 * Keeps the settings as an in-memory key/value map backed by a text file of key=value lines, and
 * builds the settings dialog whose rows edit that map. setSettingsFile must run first: it fixes
 * the file and loads the map, which readSetting, flag and number then read and writeSetting
 * rewrites whole on every change. show builds the dialog on the UI thread, one SettingsMenu per
 * opening. Each tab's rows are rebuilt in one shared column, and a row click saves the new value,
 * updates the row's text and runs the matching apply step so the game follows at once.
 */
package com.caltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings file and the settings menu. The file holds key=value lines; the menu has a Touch,
 * a Display and a Cheats tab, and each change is saved and applied to the running game at once.
 */
public final class SettingsMenu {
    /**
     * These are the keys as written in the file; readSetting looks values up by exactly these
     * strings.
     */
    static final String TOUCH = "touch_enabled", OPACITY = "touch_opacity",
            CAMERA_SPEED = "camera_speed", SWIPE = "camera_swipe", RECENTER = "stick_recenter",
            SKIN = "skin", LAYOUT = "touch_layout", FPS = "fps_counter", KEEP_ALIVE = "keep_alive",
            CHEATS = "cheats";
    /**
     * These are also the Strings keys for the cheat rows' labels, since showTab passes each one to
     * Strings.t.
     */
    static final String[] CHEAT_KEYS = {"cheat_health", "cheat_stamina", "cheat_items"};
    static final String OPACITY_DEFAULT = "0.6", CAMERA_SPEED_DEFAULT = "1";
    /**
     * These are the Strings keys for the tab buttons; a button's index is the tab number showTab
     * switches on.
     */
    private static final String[] TABS = {"tab_touch", "tab_display", "tab_cheats"};

    /**
     * Null until setSettingsFile runs; settingsPath then returns null and writeSetting only
     * updates the map.
     */
    private static File sFile;
    // the live settings, as last read from or written to the file
    private static final Map<String, String> sValues = new LinkedHashMap<>();

    /** Points the settings at a file and reads it; a missing file means every default. */
    static synchronized void setSettingsFile(File f) {
        sFile = f;
        // Cleared first, so a second call never keeps values from an earlier file.
        sValues.clear();
        if (!f.isFile()) return;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' or an empty key. The key is trimmed but the value
                // is kept as is, so "skin = x" stores " x" under "skin". A repeated key keeps its
                // last value but stays where it first appeared.
                if (eq > 0) sValues.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        } catch (IOException e) {
            // A read error keeps the lines read before it, so only later keys fall back to their
            // defaults.
            Log.w("CaltaVik", "settings: could not read " + f, e);
        }
    }

    static synchronized String settingsPath() {
        return sFile == null ? null : sFile.getPath();
    }

    static synchronized String readSetting(String key, String def) {
        String v = sValues.get(key);
        return v != null ? v : def;
    }

    static boolean flag(String key, boolean def) {
        // Boolean.parseBoolean gives true only for "true" in any case, so a saved "yes" or "1"
        // reads as false even when the default is true; only an absent key takes the default.
        return Boolean.parseBoolean(readSetting(key, Boolean.toString(def)));
    }

    static float number(String key, String def) {
        try {
            return Float.parseFloat(readSetting(key, def));
        } catch (NumberFormatException e) {
            // An unparsable saved value falls back to the default: "abc" saved for OPACITY reads
            // as 0.6.
            return Float.parseFloat(def);
        }
    }

    /** Saves one setting, keeping the others; false when the file can't be written. The live
     *  value changes either way. */
    static synchronized boolean writeSetting(String key, String value) {
        // The map changes before the file, so readers see the new value even when the write fails
        // or no file is set.
        sValues.put(key, value);
        if (sFile == null) return false;
        File dir = sFile.getParentFile();
        // The result of mkdirs is ignored; a folder that still doesn't exist shows up as the
        // IOException below.
        if (dir != null) dir.mkdirs();
        // FileOutputStream truncates the file, so the whole map is written back each time, in the
        // map's order.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(sFile), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : sValues.entrySet())
                w.write(e.getKey() + "=" + e.getValue() + "\n");
            return true;
        } catch (IOException e) {
            Log.w("CaltaVik", "settings: could not write " + sFile, e);
            return false;
        }
    }

    static native long nativeFrames();

    static native int nativeFrameGraph(int series, float[] out);

    /** Opens the menu, from any thread; held touch controls are released first. */
    public static void show(final Activity a) {
        // Dialogs and views must be built on the UI thread, so the work is posted there.
        a.runOnUiThread(() -> {
            TouchControls.releaseForMenu();
            // A fresh instance per opening, so mRows and mDialog belong to that one dialog.
            new SettingsMenu(a).open();
        });
    }

    private final Activity mActivity;
    /**
     * The column that every tab's rows are added to; showTab empties and refills it.
     */
    private final LinearLayout mRows;
    private AlertDialog mDialog;

    private SettingsMenu(Activity a) {
        mActivity = a;
        mRows = new LinearLayout(a);
        mRows.setOrientation(LinearLayout.VERTICAL);
    }

    private void open() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(mActivity);
        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            Button b = new Button(mActivity);
            b.setText(Strings.t(TABS[i]));
            b.setOnClickListener(v -> showTab(tab));
            // Zero width with weight 1 makes the tab buttons share the row's width equally.
            tabs.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(tabs);
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(mRows);
        root.addView(scroll);
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(Strings.t("menu_title"))
                .setView(root)
                .setNegativeButton(Strings.t("close"), null)
                .show();
        // Runs after mDialog is set, because the edit-layout row's click dismisses mDialog.
        showTab(0);
    }

    private void showTab(int tab) {
        // Each tab rebuilds its rows from the current map, so switching tabs shows fresh values.
        mRows.removeAllViews();
        String on = Strings.t("on"), off = Strings.t("off");
        Activity a = mActivity;
        if (tab == 0) {
            toggle(TOUCH, true, Strings.t("touch_enabled"), on, off, () -> applyTouch(a));
            choice(OPACITY, Strings.t("opacity"), OPACITY_DEFAULT, pairs(
                    "0.25", "25%", "0.4", "40%", "0.6", "60%", "0.8", "80%", "1", "100%"));
            choice(CAMERA_SPEED, Strings.t("camera_speed"), CAMERA_SPEED_DEFAULT, pairs(
                    "0.5", "0.5\u00d7", "0.75", "0.75\u00d7", "1", "1\u00d7", "1.5", "1.5\u00d7",
                    "2", "2\u00d7"));
            // Here the on and off texts are the two camera modes: true shows Swipe, false shows
            // Floating stick.
            toggle(SWIPE, true, Strings.t("camera"), Strings.t("camera_swipe"),
                    Strings.t("camera_stick"), () -> TouchControls.sSwipe = flag(SWIPE, true));
            toggle(RECENTER, true, Strings.t("recenter"), on, off,
                    () -> TouchControls.sRecenter = flag(RECENTER, true));
            List<String[]> skins = pairs(TouchControls.SKIN_DEFAULT, Strings.t("skin_default"),
                    TouchControls.SKIN_CLASSIC, Strings.t("skin_classic"));
            // Each skin from folderSkins uses its name as both the saved value and the label.
            for (String s : TouchControls.folderSkins(settingsPath())) skins.add(new String[]{s, s});
            choice(SKIN, Strings.t("skin"), TouchControls.SKIN_DEFAULT, skins);
            row(Strings.t("edit_layout")).setOnClickListener(v -> {
                // The menu closes while the editor is shown; the callback reopens a fresh menu
                // through show.
                mDialog.dismiss();
                TouchControls.editLayout(a, () -> show(a));
            });
        } else if (tab == 1) {
            choice(FPS, Strings.t("fps"), "0", pairs("0", off, "1", Strings.t("fps_on"),
                    "2", Strings.t("fps_graph")));
            toggle(KEEP_ALIVE, false, Strings.t("keep_alive"), on, off, () -> {
                boolean keep = flag(KEEP_ALIVE, false);
                KeepAliveService.apply(a, keep);
                // The notification permission is asked for only when keep-alive is switched on.
                if (keep) KeepAliveService.askNotificationPermission(a);
            });
        } else {
            // a cheat row fixes whether it is enabled when it is made, so the rows are rebuilt
            // when Cheats changes
            boolean cheats = flag(CHEATS, false);
            // Toggling Cheats rebuilds this tab, so the cheat rows pick up the new enabled state.
            toggle(CHEATS, false, Strings.t("cheats"), on, off, () -> showTab(2));
            // A single array is handed to every cheat row of this build, indexed like CHEAT_KEYS.
            boolean[] flags = new boolean[CHEAT_KEYS.length];
            for (int i = 0; i < CHEAT_KEYS.length; i++) {
                flags[i] = flag(CHEAT_KEYS[i], false);
                String label = Strings.t(CHEAT_KEYS[i]);
                TextView tv = row(Strings.t("row", label, flags[i] ? on : off));
                tv.setEnabled(cheats);
                tv.setOnClickListener(new SettingsMenuCheatRowClickListener(
                        this, cheats, CHEAT_KEYS[i], i, label, flags, null));
            }
        }
    }

    private static void applyTouch(Activity a) {
        // Reads all three touch values back from the map, so one call applies whichever of them
        // just changed.
        TouchControls.applySettings(a, flag(TOUCH, true), number(OPACITY, OPACITY_DEFAULT),
                number(CAMERA_SPEED, CAMERA_SPEED_DEFAULT));
    }

    private static List<String[]> pairs(String... valueAndLabel) {
        List<String[]> out = new ArrayList<>();
        // Walks the list two at a time and drops an odd trailing element: pairs("a", "A", "b")
        // gives only [a, A].
        for (int i = 0; i + 1 < valueAndLabel.length; i += 2)
            out.add(new String[]{valueAndLabel[i], valueAndLabel[i + 1]});
        return out;
    }

    private TextView row(String text) {
        TextView tv = new TextView(mActivity);
        float dp = mActivity.getResources().getDisplayMetrics().density;
        // Padding of 12 density-independent pixels: at density 2 that is 24 px on each side.
        int pad = Math.round(12 * dp);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextSize(16);
        tv.setText(text);
        mRows.addView(tv);
        return tv;
    }

    private void toggle(String key, boolean def, String label, String onText, String offText,
                        Runnable action) {
        // The one-element array holds the toggle's state and goes to its listener, so each click
        // flips the value the previous click left.
        boolean[] flags = {flag(key, def)};
        row(Strings.t("row", label, flags[0] ? onText : offText)).setOnClickListener(
                new SettingsMenuToggleClickListener(this, flags, label, onText, offText, action, key));
    }

    private void choice(String key, String label, String def, List<String[]> choices) {
        String current = readSetting(key, def);
        String shown = current;
        // A saved value not in the list is shown raw, so opacity 0.33 reads "Opacity: 0.33". If
        // several entries match, the last one's label is used.
        for (String[] c : choices) if (c[0].equals(current)) shown = c[1];
        TextView tv = row(Strings.t("row", label, shown));
        tv.setOnClickListener(new SettingsMenuChoiceClickListener(this, tv, key, label, choices, def));
    }

    /** Applies a choice that was just saved. */
    private void applyChoice(String key) {
        // The else branch covers OPACITY and CAMERA_SPEED, the other keys that choice is used with
        // here.
        if (SKIN.equals(key))
            TouchControls.setSkin(mActivity, readSetting(SKIN, TouchControls.SKIN_DEFAULT), settingsPath());
        else if (FPS.equals(key))
            FpsCounter.apply(mActivity, FpsCounter.mode(readSetting(FPS, "0")));
        else
            applyTouch(mActivity);
    }

    private static void save(String key, String value) {
        // A failed write is only logged; the map already holds the value, so it stays in effect
        // until setSettingsFile reloads the file.
        if (!writeSetting(key, value)) Log.w("CaltaVik", "settings: could not save " + key);
    }

    // ---- the row click bodies, called by the click listeners

    void onToggleClick(boolean[] flags, String label, String onText, String offText,
            Runnable action, String key, View v) {
        flags[0] = !flags[0];
        // Saved before the action runs, because each action passed from showTab reads the value
        // back through flag.
        save(key, Boolean.toString(flags[0]));
        ((TextView) v).setText(Strings.t("row", label, flags[0] ? onText : offText));
        if (action != null) action.run();
    }

    @SuppressWarnings("unchecked")
    void onChoiceClick(TextView textView, String key, String label, List choices, String value,
            View v) {
        final List<String[]> list = choices;
        // The value parameter is the default used when the key is unset.
        String current = readSetting(key, value);
        String[] names = new String[list.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i)[1];
            // checked stays -1 when the saved value matches no entry, so no item is preselected.
            if (list.get(i)[0].equals(current)) checked = i;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(label)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    String[] c = list.get(which);
                    save(key, c[0]);
                    textView.setText(Strings.t("row", label, c[1]));
                    d.dismiss();
                    // Applied after save, because applyChoice reads the new value back from the
                    // map.
                    applyChoice(key);
                })
                .show();
    }

    void onCheatRowClick(boolean enabled, String key, int index, String label, boolean[] flags,
            Runnable action, View v) {
        // The enabled state captured when the row was built is checked here as well as on the
        // view.
        if (!enabled) return;
        flags[index] = !flags[index];
        save(key, Boolean.toString(flags[index]));
        ((TextView) v).setText(Strings.t("row", label, Strings.t(flags[index] ? "on" : "off")));
        if (action != null) action.run();
    }
}
