/*
 * Holds every user-visible text in one English table, filled once by the static block; t looks a
 * text up by key and formats it with any arguments given.
 */
package com.caltavik.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The user-visible text, by key, in English. */
public final class Strings {
    /**
     * The keys are what callers pass to t, such as SettingsMenu's TABS and CHEAT_KEYS entries.
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // the keep-alive notification
        EN.put("keep_channel", "Running in the background");
        EN.put("keep_running", "The game keeps running");
        EN.put("keep_text", "Tap to return to the game.");
        // the layout editor
        EN.put("save", "Save");
        EN.put("reset", "Reset");
        EN.put("cancel", "Cancel");
        EN.put("size_pick", "Tap a control to resize it");
        // Without arguments t returns this unformatted, so "Size: %d%%" comes back as it stands;
        // t("size_of", 120) gives "Size: 120%".
        EN.put("size_of", "Size: %d%%");
        EN.put("edit_help", "Drag the controls; pinch or use \u2212 / + to resize");
        // the settings menu
        EN.put("menu_title", "Settings");
        EN.put("close", "Close");
        // This is the pattern of every settings row: t("row", "Opacity", "60%") gives "Opacity:
        // 60%".
        EN.put("row", "%s: %s");
        EN.put("on", "On");
        EN.put("off", "Off");
        EN.put("tab_touch", "Touch");
        EN.put("tab_display", "Display");
        EN.put("tab_cheats", "Cheats");
        EN.put("touch_enabled", "Touch controls");
        EN.put("opacity", "Opacity");
        EN.put("camera_speed", "Camera speed");
        EN.put("camera", "Camera");
        EN.put("camera_swipe", "Swipe");
        EN.put("camera_stick", "Floating stick");
        EN.put("recenter", "Floating stick recenters");
        EN.put("skin", "Skin");
        EN.put("skin_default", "Default");
        EN.put("skin_classic", "Classic");
        EN.put("edit_layout", "Edit layout");
        EN.put("fps", "FPS counter");
        EN.put("fps_on", "FPS");
        EN.put("fps_graph", "Frame-time graph");
        EN.put("keep_alive", "Keep running in the background");
        EN.put("cheats", "Cheats");
        EN.put("cheat_health", "Infinite health");
        EN.put("cheat_stamina", "Infinite stamina");
        EN.put("cheat_items", "Items are not used up");
    }

    private Strings() {}

    /** The text of a key, formatted with the arguments; an unknown key gives the key itself. */
    public static String t(String key, Object... args) {
        String s = EN.get(key);
        // A missing text shows its key instead of failing: t("xyz") returns "xyz".
        if (s == null) return key;
        // Locale.ROOT makes numbers format the same whatever the device's locale is.
        return args.length == 0 ? s : String.format(Locale.ROOT, s, args);
    }
}
