/*
 * Starts the game: loads the native library "game", points SettingsMenu at a settings.txt file and
 * copies the saved values into TouchControls, FpsCounter and KeepAliveService, then calls
 * Entry.show with the activity. Key and generic motion events from a gamepad or joystick are
 * reported to TouchControls.controllerUsed and then dispatched as usual. onDestroy turns the
 * overlays off before the activity goes.
 */
package com.caltavik.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.lorvolin.port135635.Entry;

import java.io.File;

/**
 * The game's activity: loads the engine, applies the saved settings (touch overlay, skin, FPS
 * overlay, keep-alive) and hands the screen to a controller when one is used. The engine draws
 * the game.
 */
public class GameActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first, because native methods such as SettingsMenu.nativeFrames can only be
        // called once a library providing them is loaded.
        System.loadLibrary("game");

        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files directory is then used instead.
        File dir = getExternalFilesDir(null);
        // The file must be set before any readSetting, flag or number call below; until then every
        // read gives its default.
        SettingsMenu.setSettingsFile(new File(dir != null ? dir : getFilesDir(), "settings.txt"));
        String path = SettingsMenu.settingsPath();
        TouchControls.sSwipe = SettingsMenu.flag(SettingsMenu.SWIPE, true);
        TouchControls.sRecenter = SettingsMenu.flag(SettingsMenu.RECENTER, true);
        TouchControls.setLayout(SettingsMenu.readSetting(SettingsMenu.LAYOUT, ""));
        // The skins folder is prepared from the settings path before setSkin is handed the same
        // path.
        TouchControls.prepareSkinsDir(path);
        TouchControls.setSkin(this, SettingsMenu.readSetting(SettingsMenu.SKIN, TouchControls.SKIN_DEFAULT), path);
        TouchControls.attach(this,
                SettingsMenu.number(SettingsMenu.OPACITY, SettingsMenu.OPACITY_DEFAULT),
                SettingsMenu.number(SettingsMenu.CAMERA_SPEED, SettingsMenu.CAMERA_SPEED_DEFAULT),
                SettingsMenu.flag(SettingsMenu.TOUCH, true));
        FpsCounter.apply(this, FpsCounter.mode(SettingsMenu.readSetting(SettingsMenu.FPS, "0")));
        KeepAliveService.apply(this, SettingsMenu.flag(SettingsMenu.KEEP_ALIVE, false));

        Entry.show(this);
    }

    @Override protected void onDestroy() {
        // the overlays sit on this activity's window and go with it
        TouchControls.applySettings(this, false, 1f, 1f);
        FpsCounter.apply(this, 0);
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (fromController(e.getSource())) TouchControls.controllerUsed(this);
        return super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (fromController(e.getSource())) TouchControls.controllerUsed(this);
        return super.dispatchGenericMotionEvent(e);
    }

    private static boolean fromController(int source) {
        // Each test compares the whole source mask, not one shared bit. SOURCE_GAMEPAD and
        // SOURCE_KEYBOARD share the button class bit, so a keyboard key alone does not count as a
        // controller.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
