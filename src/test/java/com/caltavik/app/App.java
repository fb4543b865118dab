package com.caltavik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts GameActivity as Android does and drives it. */
final class App {
    ActivityController<GameActivity> controller;
    GameActivity activity;

    static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "settings.txt");
    }

    /** Writes the given settings lines, then starts the game. */
    static App start(String... settings) throws Exception {
        File f = settingsFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", settings) + "\n").getBytes(StandardCharsets.UTF_8));
        // frames come at 60 Hz, as from a display
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        App app = new App();
        app.controller = Robolectric.buildActivity(GameActivity.class).setup();
        app.activity = app.controller.get();
        // the overlays wait for the window's token, then for a frame to lay them out
        for (int i = 0; i < 100 && (overlay() == null || overlay().getWidth() == 0); i++) idle();
        return app;
    }

    void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs the main looper through one frame. */
    static void idle() {
        idleFor(16);
    }

    /** Runs the main looper for the given span of its clock, frame by frame. */
    static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /** Runs the main looper in step with real time for the given span. */
    static void runFor(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L, last = System.nanoTime();
        while (last < end) {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String settings() throws Exception {
        return new String(Files.readAllBytes(settingsFile().toPath()), StandardCharsets.UTF_8);
    }

    static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    static TouchControls overlay() {
        TouchControls found = null;
        for (View v : windows()) if (v instanceof TouchControls) found = (TouchControls) v;
        return found;
    }

    static List<String> engine() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("engine")) out.add(i.msg);
        return out;
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) if (i.msg.contains(text)) return true;
        return false;
    }

    /** The engine's last "state …" line. */
    static String state() {
        String last = null;
        for (String s : engine()) if (s.startsWith("state ")) last = s;
        return last;
    }

    /** A touch event on the overlay: pointer ids 0..n-1 at the given x, y pairs; index is the
     *  pointer that goes down or up. */
    static void touch(View v, int action, int index, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                n, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The view under a dialog whose text starts with the given prefix. */
    static TextView find(Dialog d, String prefix) {
        TextView tv = find(d.getWindow().getDecorView(), prefix);
        assertTrue("no view " + prefix, tv != null);
        return tv;
    }

    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    // where the default layout puts things, in a w × h overlay (u is a tenth of the smaller edge)
    static float u(View v) { return Math.min(v.getWidth(), v.getHeight()) / 10f; }
    static float[] buttonA(View v) {
        return new float[]{v.getWidth() - 3f * u(v) + 1.45f * u(v), v.getHeight() - 3f * u(v)};
    }
    static float[] stick(View v) { return new float[]{2.8f * u(v), v.getHeight() - 3f * u(v)}; }
}
