/*
 * Robolectric tests open the settings menu on the activity that App's start() launches, click rows
 * found by their label text, and check both the new label and the saved settings text, so renaming
 * a row breaks these tests. Rows change in place: the same dialog object is searched again after
 * each click. Each test that starts the app keeps it in the app field, so the After hook stops it
 * even when an assertion fails. The last two tests call SettingsMenu and TouchControls directly
 * and never start the app.
 */
package com.caltavik.app;

import static com.caltavik.app.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The settings menu as the app opens it, and the settings and layout rules under it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * Stays null in the tests that never start the app, so stop() skips it.
     */
    private App app;

    @After public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Idling after show lets the posted dialog appear before it is fetched as the latest one.
     */
    private AlertDialog menu() {
        SettingsMenu.show(app.activity);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks by position in the newest list dialog, which is the choice list a row has just
     * opened; for example, item 4 of the opacity list is 100%, giving alpha 1.
     */
    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * The camera row switches in one click with no list. Infinite health stays Off and writes
     * nothing until the master Cheats row is switched on.
     */
    @Test public void togglesChoicesAndCheatRowsSaveAndApplyAtOnce() throws Exception {
        app = start();
        AlertDialog menu = menu();
        TextView camera = find(menu, "Camera: ");
        camera.performClick();
        assertEquals("Camera: Floating stick", camera.getText().toString());
        assertFalse(TouchControls.sSwipe);
        assertTrue(settings().contains("camera_swipe=false\n"));

        find(menu, "Opacity: 60%").performClick();
        pick(4);
        assertEquals(1f, overlay().getAlpha(), 1e-4);
        assertTrue(settings().contains("touch_opacity=1\n"));
        find(menu, "Opacity: 100%");

        find(menu, "Cheats").performClick();
        find(menu, "Infinite health: Off").performClick();
        find(menu, "Infinite health: Off");
        assertFalse(settings().contains("cheat_health"));
        find(menu, "Cheats: Off").performClick();
        find(menu, "Infinite health: Off").performClick();
        find(menu, "Infinite health: On");
        assertTrue(settings().contains("cheat_health=true\n"));
    }

    /**
     * The Save and Cancel buttons are pressed at 3.4 units left and right of the overlay's centre,
     * and the saved face offset is counted in those units.
     */
    @Test public void layoutEditorSavesOrCancels() throws Exception {
        app = start();
        AlertDialog menu = menu();
        find(menu, "Edit layout").performClick();
        idle();
        View v = overlay();
        float[] a = buttonA(v);
        float u = u(v), w = v.getWidth(), h = v.getHeight();
        // drag the face buttons one unit up, then Save (left of the middle toolbar)
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1]);
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0], a[1] - u);
        touch(v, MotionEvent.ACTION_UP, 0, a[0], a[1] - u);
        touch(v, MotionEvent.ACTION_DOWN, 0, w / 2 - 3.4f * u, h / 2);
        idle();
        assertTrue(settings().contains("touch_layout=face:0.00,-1.00\n"));
        // After Save, a dialog other than the first menu is open, and the second pass reopens the
        // editor from it.
        assertNotSame(menu, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the moved A now answers one unit up
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1] - u);
        // bits=1 at the start of the state line shows that the press at the new spot reached A.
        assertTrue(state().startsWith("state bits=1 "));
        touch(v, MotionEvent.ACTION_UP, 0, a[0], a[1] - u);

        // Kept so the Cancel step can prove the left drag was never written.
        String saved = settings();
        find(ShadowDialog.getLatestDialog(), "Edit layout").performClick();
        idle();
        touch(v, MotionEvent.ACTION_DOWN, 0, a[0], a[1] - u);
        touch(v, MotionEvent.ACTION_MOVE, 0, a[0] - u, a[1] - u);
        touch(v, MotionEvent.ACTION_UP, 0, a[0] - u, a[1] - u);
        // a controller plugged in while the editor is open hides the overlay once it closes
        shadowOf(app.activity.getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
        ((TouchControls) v).onInputDeviceAdded(7);
        touch(v, MotionEvent.ACTION_DOWN, 0, w / 2 + 3.4f * u, h / 2);
        idle();
        assertEquals(saved, settings());
        assertTrue(engine().contains("touch controls hidden"));
    }

    /**
     * A folder skin lives in skins/<name> next to the settings file, and one bundled image is
     * copied in to make it valid.
     */
    @Test public void folderSkinIsOfferedAndLoaded() throws Exception {
        app = start();
        File skin = new File(settingsFile().getParentFile(), "skins/menuskin");
        skin.mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("skins/dark_souls/a.png")) {
            Files.copy(in, new File(skin, "a.png").toPath());
        }
        find(menu(), "Skin: ").performClick();
        pick(2);
        // The skin load is awaited through its log line rather than checked straight after the
        // pick.
        waitFor(() -> logged("CaltaVik", "skin menuskin (1 images)"));
        assertTrue(settings().contains("skin=menuskin\n"));
    }

    /**
     * Choice 1 is the plain counter; running the looper 1.6 s of real time lets engine frames be
     * counted, and the newest TextView window is read.
     */
    @Test public void fpsCounterShowsFramesFromTheEngine() throws Exception {
        app = start();
        AlertDialog menu = menu();
        find(menu, "Display").performClick();
        find(menu, "FPS counter: Off").performClick();
        pick(1);
        runFor(1600);
        TextView fps = (TextView) windows().stream().filter(w -> w instanceof TextView).reduce((x, y) -> y).get();
        String text = fps.getText().toString();
        assertTrue(text, text.matches("\\d+ FPS"));
        int n = Integer.parseInt(text.split(" ")[0]);
        assertTrue(text, n >= 30 && n <= 90);
        assertTrue(settings().contains("fps_counter=1\n"));

        // Choice 2 swaps in a LinearLayout whose first child carries the longer line, and the
        // regex accepts both "stutter" and "stutters".
        find(menu, "FPS counter: FPS").performClick();
        pick(2);
        runFor(1100);
        String graph = windows().stream().filter(w -> w instanceof LinearLayout)
                .map(w -> ((TextView) ((LinearLayout) w).getChildAt(0)).getText().toString())
                .reduce((x, y) -> y).get();
        assertTrue(graph, graph.matches("\\d+ FPS · [\\d.]+ ms · \\d+ stutters? · worst \\d+ ms"));
    }

    /**
     * Turning the row on both starts KeepAliveService and asks for POST_NOTIFICATIONS, and then
     * the service is driven by hand to get its notification.
     */
    @Test public void keepRunningStartsTheServiceWithItsNotification() throws Exception {
        app = start();
        AlertDialog menu = menu();
        find(menu, "Display").performClick();
        find(menu, "Keep running in the background: Off").performClick();
        idle();
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        assertTrue(Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(settings().contains("keep_alive=true\n"));

        // The manifest must declare the special-use foreground type for this service.
        ServiceInfo info = app.activity.getPackageManager().getServiceInfo(started.getComponent(), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                info.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("The game keeps running", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must lead back to GameActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Rewriting a key replaces its value in place, so a stays before b.
     */
    @Test public void writeSettingKeepsOtherKeysAndReportsFailure() throws Exception {
        File dir = Files.createTempDirectory("settings").toFile();
        SettingsMenu.setSettingsFile(new File(dir, "settings.txt"));
        assertTrue(SettingsMenu.writeSetting("a", "1"));
        assertTrue(SettingsMenu.writeSetting("b", "2"));
        assertTrue(SettingsMenu.writeSetting("a", "3"));
        assertEquals("a=3\nb=2\n", new String(Files.readAllBytes(new File(dir, "settings.txt").toPath())));
        // The settings path is placed under an ordinary file, so its folder cannot exist and
        // writeSetting must return false.
        File blocked = new File(dir, "file");
        blocked.createNewFile();
        SettingsMenu.setSettingsFile(new File(blocked, "settings.txt"));
        assertFalse(SettingsMenu.writeSetting("a", "1"));
    }

    /**
     * Only face and zl survive. bogus is an unknown name, x and NaN are not usable numbers,
     * stick:1 has too few fields, and the last entry has no name. r:60,0 is dropped although both
     * are numbers, so the offsets are bounded.
     */
    @Test public void layoutRoundTripsAndSkipsBadEntries() {
        Map<String, float[]> m = TouchControls.parseLayout(
                "face:1.5,-2;bogus:1,1;dpad:x,1;stick:1;l:NaN,0;r:60,0;ZL:0,0,9;:1,1");
        assertEquals(2, m.size());
        assertArrayEquals(new float[]{1.5f, -2f, 1f}, m.get("face"), 0f);
        // ZL is read as zl, and its third value of 9 comes back as 2, while face, with no third
        // value, gets 1.
        assertArrayEquals(new float[]{0f, 0f, 2f}, m.get("zl"), 0f);
        // The formatter prints two decimals and joins entries with ';', so a second parse and
        // format gives the same string.
        String s = TouchControls.formatLayout(m);
        assertEquals("face:1.50,-2.00;zl:0.00,0.00,2.00", s);
        assertEquals(s, TouchControls.formatLayout(TouchControls.parseLayout(s)));
    }
}
