/*
 * Robolectric tests that start GameActivity through App and check how saved settings, overlay
 * touches, controller input and the left-edge swipe reach the game. The checks read the engine's
 * "state" and other log lines, the open windows and the started service. Positions come from App's
 * default-layout helpers, in units of a tenth of the overlay's smaller edge.
 */
package com.caltavik.app;

import static com.caltavik.app.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The game as GameActivity starts it: saved settings, the overlay's input, the engine's side. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private App app;

    @After public void stop() {
        if (app != null) app.stop();
    }

    @Test public void startAppliesTheSavedSettings() throws Exception {
        // The skin folder sits beside settings.txt under skins, holding one image copied from the
        // app's assets; the test later expects "skin startskin (1 images)" in the log.
        File skin = new File(settingsFile().getParentFile(), "skins/startskin");
        skin.mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("skins/dark_souls/b.png")) {
            Files.copy(in, new File(skin, "b.png").toPath());
        }
        // Each argument becomes one line of settings.txt before the activity starts.
        app = start("touch_layout=face:-1.00,0.00", "skin=startskin", "fps_counter=1",
                "touch_opacity=0.4", "keep_alive=true");
        View v = overlay();
        // touch_opacity=0.4 must show up as the overlay's alpha.
        assertEquals(0.4f, v.getAlpha(), 1e-4);
        assertTrue(engine().contains("touch controls visible"));
        // the face group sits one unit left of its default place
        float[] a = buttonA(v);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0] - u(v), a[1]);
        // A touch one unit left of A's default place must press it, which holds only if the saved
        // layout was applied.
        assertTrue(state(), state().startsWith("state bits=1 "));
        waitFor(() -> logged("CaltaVik", "skin startskin (1 images)"));
        assertTrue(windows().stream().anyMatch(w -> w instanceof TextView
                && ((TextView) w).getText().toString().endsWith("FPS")));
        // keep_alive=true must have started KeepAliveService.
        Intent service = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        // Starting the game must leave a README.txt in the skins folder.
        assertTrue(new File(skin.getParentFile(), "README.txt").isFile());
        assertTrue(logged("AV-PORT-135635", "Update check unavailable"));
    }

    @Test public void buttonsAndStickReachTheEngine() throws Exception {
        app = start();
        View v = overlay();
        float[] a = buttonA(v), s = stick(v);
        // Moving the stick finger 1.6 units right is expected to read lx=1.00.
        float r = 1.6f * u(v);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        // Finger 0 holds A while finger 1 lands on the stick, so the event lists both pointers.
        touch(v, MotionEvent.ACTION_POINTER_DOWN, 1, a[0], a[1], s[0], s[1]);
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0], a[1], s[0] + r, s[1]);
        assertEquals("state bits=1 lx=1.00 ly=0.00 rx=0.00 ry=0.00", state());
        touch(v, MotionEvent.ACTION_POINTER_UP, 1, a[0], a[1], s[0] + r, s[1]);
        // a second finger on A keeps it held until the last one lifts
        touch(v, MotionEvent.ACTION_POINTER_DOWN, 1, a[0], a[1], a[0], a[1]);
        touch(v, MotionEvent.ACTION_POINTER_UP, 0, a[0], a[1], a[0], a[1]);
        assertEquals("state bits=1 lx=0.00 ly=0.00 rx=0.00 ry=0.00", state());
        // sliding off releases, sliding back presses again
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0], a[1], v.getWidth() / 2f, v.getHeight() / 2f);
        assertEquals("state bits=0 lx=0.00 ly=0.00 rx=0.00 ry=0.00", state());
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0], a[1], a[0], a[1]);
        assertTrue(state().startsWith("state bits=1 "));
    }

    @Test public void swipeCameraDeflects() throws Exception {
        app = start();
        View v = overlay();
        float x = v.getWidth() * 0.75f, y = v.getHeight() * 0.4f;
        touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        idleFor(16);
        touch(v, MotionEvent.ACTION_MOVE, 0, x + 20, y);
        idleFor(16);
        String[] f = state().split(" ");
        // The state line splits into state, bits=, lx=, ly=, rx=, ry=, so f[4] is "rx=…" and
        // substring(3) drops "rx=". A 20-pixel swipe over one frame must turn the camera right by
        // more than 0.37.
        assertTrue(state(), Float.parseFloat(f[4].substring(3)) > 0.37f);
    }

    @Test public void floatingStickDeflectsFromWhereTheFingerLandedAndSpringsBack() throws Exception {
        // With camera_swipe=false the right side uses the floating stick instead of swipes.
        app = start("camera_swipe=false");
        View v = overlay();
        // reach is 1.05 units, and moving half of it is expected to give rx=0.50.
        float x = v.getWidth() * 0.75f, y = v.getHeight() * 0.4f, reach = 1.05f * u(v);
        touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(v, MotionEvent.ACTION_MOVE, 0, x + reach / 2, y);
        assertEquals("state bits=0 lx=0.00 ly=0.00 rx=0.50 ry=0.00", state());
        // 300 ms of frames lets the stick spring back to rest.
        idleFor(300);
        assertEquals("state bits=0 lx=0.00 ly=0.00 rx=0.00 ry=0.00", state());
        // with the spring-back off the deflection stays
        TouchControls.sRecenter = false;
        touch(v, MotionEvent.ACTION_MOVE, 0, x + reach, y);
        idleFor(300);
        // After the earlier spring-back, the expected rx is still 0.50, not 1.00.
        assertEquals("state bits=0 lx=0.00 ly=0.00 rx=0.50 ry=0.00", state());
    }

    @Test public void controllerTakesOverAndDoubleTapBringsTheOverlayBack() throws Exception {
        app = start();
        View v = overlay();
        float[] a = buttonA(v);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        long t = SystemClock.uptimeMillis();
        // SOURCE_GAMEPAD makes GameActivity's source check match, so TouchControls.controllerUsed
        // runs.
        app.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        idle();
        assertEquals("touch controls hidden", engine().get(engine().size() - 1));
        // The A held by finger 0 must be released when the overlay hides.
        assertTrue(state().startsWith("state bits=0 "));
        // while hidden a single touch on A does nothing; a double tap shows the overlay
        touch(v, MotionEvent.ACTION_UP, 0, a[0], a[1]);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        assertTrue(state().startsWith("state bits=0 "));
        touch(v, MotionEvent.ACTION_UP, 0, a[0], a[1]);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        assertEquals("touch controls visible", engine().get(engine().size() - 1));
    }

    @Test public void overlayThatNeverGetsAWindowDropsItsDeviceListener() throws Exception {
        // Only create() runs, so the activity never gets a window for the overlay to attach to.
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).create();
        idleFor(6000);
        // The registered input-device listeners are read by reflection from InputManagerGlobal's
        // private list; none may be an overlay belonging to this activity.
        Field f = InputManagerGlobal.class.getDeclaredField("mInputDeviceListeners");
        f.setAccessible(true);
        for (Object d : (List<?>) f.get(InputManagerGlobal.getInstance())) {
            Field l = d.getClass().getField("mListener");
            l.setAccessible(true);
            Object listener = l.get(d);
            assertFalse(listener instanceof TouchControls && ((View) listener).getContext() == c.get());
        }
        // Destroyed here because app stays null and the @After hook skips it.
        c.destroy();
    }

    @Test public void leftEdgeSwipeOpensTheMenuAndReleasesHeldButtons() throws Exception {
        app = start();
        View v = overlay();
        float[] a = buttonA(v);
        float y = v.getHeight() * 0.4f;
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        // Finger 1 lands two pixels from the left edge while finger 0 holds A.
        touch(v, MotionEvent.ACTION_POINTER_DOWN, 1, a[0], a[1], 2, y);
        assertTrue(state().startsWith("state bits=1 "));
        // Dragging that finger right by a fifth of the overlay's width is the edge swipe under
        // test.
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0], a[1], 2 + v.getWidth() / 5f, y);
        idle();
        assertTrue(state().startsWith("state bits=0 "));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu must open on the Touch tab, whose touch-controls row is looked for.
        find(menu, Strings.t("touch_enabled"));
    }

    @Test public void touchesAreLoggedToTheEngine() throws Exception {
        app = start();
        View v = overlay();
        float[] a = buttonA(v);
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        // The log line names the finger, the control it hit and the finger count Android reports.
        assertTrue(engine().stream().anyMatch(s -> s.startsWith("touch log: finger 0 down at ")
                && s.contains(": button A; Android reports 1 finger(s) down")));
        assertTrue(engine().contains("touch log: buttons held: A"));
    }
}
