package com.caltavik.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translucent on-screen controls drawn in an overlay window over the game and fed to the native
 * side through {@link #nativeState}: the buttons as bits, the left stick as the movement axes, and
 * the right half of the screen as the camera (a swipe, or a stick floating under the thumb).
 *
 * The overlay hides as soon as a controller is connected or used, and a double tap on the screen
 * brings it back. The controls are laid out in a unit of the smaller screen edge, so they keep
 * their proportions on screens of any shape, and the layout (offsets and sizes per group) can be
 * edited on screen.
 *
 * Hold the left edge of the screen and swipe right to open the settings menu.
 */
public final class TouchControls extends View implements InputManager.InputDeviceListener {

    // Button bits, as sent to the native side.
    static final int A = 1, B = 2, X = 4, Y = 8;
    /**
     * Every button has a distinct single bit, so the bits can be combined with OR.
     */
    static final int L3 = 16, R3 = 32;
    static final int L = 64, R = 128, ZL = 256, ZR = 512;
    static final int PLUS = 1024, MINUS = 2048;
    static final int LEFT = 4096, UP = 8192, RIGHT = 16384, DOWN = 32768;

    private static final float SWIPE_CURVE = 1.0f;
    private static final float STICK_SCALE = 0.58f;
    /**
     * Every non-zero swipe output starts at this length.
     */
    private static final float STICK_DEAD_ZONE = 0.37f;
    private static final float SWIPE_MIN_TILT = 0f;
    private static final float SWIPE_HOLD_TILT = 0.001f;
    /**
     * This is the finger speed, in dp per second, that counts as one unit of tilt.
     */
    private static final float SWIPE_FULL_DP_S = 220f;
    /**
     * Tilt input is capped at this many units. Speed beyond it feeds the debt.
     */
    private static final float SWIPE_MAX_TILT = 8f;
    private static final float SWIPE_DEBT_MAX_S = 0f;
    private static final float SWIPE_SMOOTH_S = 0.04f;
    // inertia of the floating spring-back: the base catches up to the nub over this span
    private static final float RECENTER_TIME_S = 0.06f;
    // how long after the finger stops moving before the nub starts easing back (a tap does not
    // count: the base must not even dip), and the time taken to ramp from eager to loose
    private static final float REST_START_S = 0.012f;
    private static final float REST_RAMP_S = 0.045f;

    // the layout groups that can be moved and resized, in the order they are saved
    static final String[] GROUPS = {"face", "dpad", "stick", "zl", "l", "zr", "r",
                                    "minus", "plus", "l3", "lock"};

    // user-chosen layout: group -> {dx, dy, size}, each offset in units of u (the smaller screen
    // edge / 10) from the group's default position, size a multiplier. Replaced wholesale, never
    // written in place.
    private static volatile Map<String, float[]> sLayout = new HashMap<>();

    /** Parses a saved layout ("group:dx,dy[,size];..."); unknown groups and bad entries are skipped. */
    static Map<String, float[]> parseLayout(String s) {
        Map<String, float[]> m = new HashMap<>();
        if (s == null) return m;
        for (String part : s.split(";")) {
            int c = part.indexOf(':');
            // An entry with no colon or an empty group name is skipped. A later entry for the same
            // group replaces an earlier one.
            if (c <= 0) continue;
            // Locale.ROOT keeps the lowercase group names matching on any device locale.
            String g = part.substring(0, c).trim().toLowerCase(Locale.ROOT);
            boolean known = false;
            for (String x : GROUPS) known |= x.equals(g);
            if (!known) continue;
            String[] n = part.substring(c + 1).split(",");
            if (n.length < 2) continue;
            try {
                float dx = Float.parseFloat(n[0].trim());
                float dy = Float.parseFloat(n[1].trim());
                float size = n.length > 2 ? Float.parseFloat(n[2].trim()) : 1f;
                // Float.parseFloat accepts "NaN" and "Infinity", so finiteness is checked. Offsets
                // must be under 50 units, and a size outside 0.5..2 is clamped, not dropped.
                if (Float.isFinite(dx) && Float.isFinite(dy) && Math.abs(dx) < 50f && Math.abs(dy) < 50f
                        && Float.isFinite(size))
                    m.put(g, new float[]{dx, dy, clamp(size, SIZE_MIN, SIZE_MAX)});
            } catch (NumberFormatException e) {
                // a malformed entry is skipped
            }
        }
        return m;
    }

    /** Formats a layout for saving; groups left at their default position and size are omitted. */
    static String formatLayout(Map<String, float[]> m) {
        StringBuilder b = new StringBuilder();
        for (String g : GROUPS) {
            float[] o = m.get(g);
            if (o == null) continue;
            float size = o.length > 2 ? o[2] : 1f;
            // The 0.005 limits match the two-decimal output. Anything smaller would print as 0.00,
            // so it is treated as unmoved or unsized.
            boolean moved = Math.abs(o[0]) >= 0.005f || Math.abs(o[1]) >= 0.005f;
            boolean sized = Math.abs(size - 1f) >= 0.005f;
            if (!moved && !sized) continue;
            if (b.length() > 0) b.append(';');
            b.append(String.format(Locale.ROOT, "%s:%.2f,%.2f", g, o[0], o[1]));
            // The size is written only when it differs from 1, which is the value parseLayout
            // assumes when it is left out.
            if (sized) b.append(String.format(Locale.ROOT, ",%.2f", size));
        }
        return b.toString();
    }

    /** Applies a saved layout, re-laying the live view if there is one. */
    static void setLayout(String s) {
        // The map is swapped in one write. The re-layout runs on the view's own thread through
        // post.
        sLayout = parseLayout(s);
        TouchControls v = sView;
        if (v != null) v.post(v::relayout);
    }

    // ---- skins

    static final String SKIN_CLASSIC = "classic";
    static final String SKIN_DEFAULT = "dark_souls";
    static final String[] SKIN_IMAGES = {"a", "b", "x", "y", "l", "r", "zl", "zr", "minus", "plus",
            "l3", "lock", "dpad_up", "dpad_down", "dpad_left", "dpad_right", "stick_base", "stick_nub",
            "ring"};
    // image name -> bitmap of the current skin; replaced wholesale by the loader thread
    private static volatile Map<String, Bitmap> sSkin = new HashMap<>();
    private static String sSkinName = "";

    /** The folder next to the settings file that holds the user's skins. */
    static File skinsDir(String settingsPath) {
        // A null path gives no parent, so the folder falls back to "skins" under the current
        // directory.
        File parent = new File(settingsPath == null ? "" : settingsPath).getParentFile();
        return new File(parent == null ? new File(".") : parent, "skins");
    }

    /** Names of the user's skin folders that hold at least one known image, sorted. */
    static List<String> folderSkins(String settingsPath) {
        List<String> out = new ArrayList<>();
        File[] dirs = skinsDir(settingsPath).listFiles();
        if (dirs == null) return out;
        for (File d : dirs) {
            // Folders named after the built-in skins are left out, so they cannot appear twice in
            // the list.
            if (!d.isDirectory() || d.getName().equals(SKIN_DEFAULT) || d.getName().equals(SKIN_CLASSIC))
                continue;
            for (String n : SKIN_IMAGES) {
                if (new File(d, n + ".png").isFile()) {
                    out.add(d.getName());
                    break;
                }
            }
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Creates the skins folder with a README explaining the image names, once. */
    static void prepareSkinsDir(String settingsPath) {
        try {
            File dir = skinsDir(settingsPath);
            File readme = new File(dir, "README.txt");
            // The && binds tighter than ||, so this returns if the README exists or if the folder
            // is missing and cannot be made.
            if (readme.exists() || !dir.isDirectory() && !dir.mkdirs()) return;
            StringBuilder b = new StringBuilder();
            b.append("Touch control skins. Make a folder here for each skin (its name is shown in the settings menu,\n")
                    .append("Touch tab, Skin) and put PNG images in it, named:\n\n");
            for (String n : SKIN_IMAGES) b.append("  ").append(n).append(".png\n");
            b.append("\nring.png is the camera stick, which appears where the right side of the screen is touched.\n")
                    .append("<name>_lit.png (for example a_lit.png) is shown while the button is pressed; without it the\n")
                    .append("image is drawn brighter. Images are fitted into their button keeping their proportions,\n")
                    .append("and any image left out is drawn as the plain button. Square images of 160 to 384 pixels\n")
                    .append("work well (larger ones are reduced).\n");
            try (FileOutputStream o = new FileOutputStream(readme)) {
                o.write(b.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // the README is only a courtesy
        }
    }

    /** Switches the skin, loading its images on a background thread. The built-in default comes
     *  from the assets, the classic skin has no images, anything else is a folder of skinsDir. */
    static void setSkin(Context context, String name, String settingsPath) {
        String n = name != null && !name.isEmpty() ? name : SKIN_DEFAULT;
        // The name is recorded before loading, so asking again for the same skin while it loads
        // starts no second thread.
        if (n.equals(sSkinName)) return;
        sSkinName = n;
        Context app = context.getApplicationContext();
        String s = n;
        new Thread(() -> {
            Map<String, Bitmap> m = new HashMap<>();
            if (!s.equals(SKIN_CLASSIC)) {
                File dir = s.equals(SKIN_DEFAULT) ? null : new File(skinsDir(settingsPath), s);
                for (String base : SKIN_IMAGES) {
                    // Each image is tried with and without the _lit suffix. Either may be missing.
                    for (String img : new String[]{base, base + "_lit"}) {
                        Bitmap bm = loadSkinImage(app, s, dir, img);
                        if (bm != null) m.put(img, bm);
                    }
                }
            }
            Log.i("CaltaVik", "touch controls: skin " + s + " (" + m.size() + " images)");
            // A load is published under the class lock only if it is still the newest choice, so a
            // slow older load never replaces a newer one.
            synchronized (TouchControls.class) {
                // a newer choice was made while this one loaded
                if (!s.equals(sSkinName)) return;
                sSkin = m;
            }
            TouchControls v = sView;
            if (v != null) v.postInvalidate();
        }, "dsr-skin").start();
    }

    private static Bitmap loadSkinImage(Context app, String skin, File dir, String img) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (dir == null) {
                // Images from the assets are decoded at full size. Only folder images are reduced.
                try (InputStream in = app.getAssets().open("skins/" + skin + "/" + img + ".png")) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            File f = new File(dir, img + ".png");
            if (!f.isFile()) return null;
            // read the size first and reduce large images by powers of two
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            o.inJustDecodeBounds = false;
            // inSampleSize doubles until the longer side is at most 512. A 2000 px image goes 2000
            // → 1000 → 500, giving sample size 4. If the bounds pass fails, outWidth is -1 and the
            // loop never runs.
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 512) o.inSampleSize *= 2;
            return BitmapFactory.decodeFile(f.getPath(), o);
        } catch (Exception | OutOfMemoryError e) {
            // A failed or oversized image is skipped, so the button falls back to its plain
            // drawing and the loader thread carries on.
            return null;
        }
    }

    /**
     * When false, the floating camera's anchor never eases back on its own.
     */
    static volatile boolean sRecenter = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mEditTemp; // a view made only for the layout editor, removed when it ends
    private Runnable mEditDone;
    private boolean mSavedShown;

    /** Opens the layout editor on the live overlay, or on a temporary one if there is none; done
     *  runs when the editor closes. */
    static void editLayout(final Activity a, final Runnable done) {
        a.runOnUiThread(() -> {
            TouchControls v = sView;
            boolean temp = v == null;
            // A temporary editor view starts at full opacity and camera speed 1.
            if (temp) v = new TouchControls(a, 1f, 1f);
            // sEditing is set first, so attach and applySettings add no second overlay while the
            // editor runs.
            sEditing = true;
            v.startEdit(temp, done);
            if (temp) v.addTo(a, 0);
        });
    }

    // set while the layout editor is open
    static volatile boolean sEditing;

    // the right-stick camera behaviour: a touch swipe streams a pixel-speed proportional to the
    // finger velocity (coasting curve on release); off = the stick floats under the right thumb
    static volatile boolean sSwipe = true;

    // the live view, so live settings (opacity) can reach it
    private static TouchControls sView;

    private static final class Button {
        final String label;
        final int bit;
        final boolean round;
        final String group; // which layout group this belongs to
        float centerX, centerY, width, height;
        // how many fingers are on it: overlapping buttons must not unpress each other
        int pressCount;

        Button(String label, int bit, boolean round, String group) {
            this.label = label;
            this.bit = bit;
            this.round = round;
            this.group = group;
        }

        /**
         * Round buttons use only the width as the diameter. Rectangles use both sides, each with
         * the slop added.
         */
        boolean hit(float x, float y, float slop) {
            if (round) {
                float r = width / 2f + slop;
                float dx = x - centerX, dy = y - centerY;
                return dx * dx + dy * dy <= r * r;
            }
            return Math.abs(x - centerX) <= width / 2f + slop
                    && Math.abs(y - centerY) <= height / 2f + slop;
        }
    }

    private final Activity mActivity;

    private float unitSize, width, height;
    private float mStickBaseX, mStickBaseY, mStickRadius;

    // right-stick camera: where the drag is anchored and where the finger is,
    // so the steering direction tracks the finger relative to its anchor point
    private float mRBaseX, mRBaseY;
    private float mRX, mRY;
    private long mRLastMove; // uptime of the finger's last actual move (to know when it stopped)

    // the right stick when swipe camera is on: the finger streams a velocity and the camera
    // coasts to rest on release, driven frame by frame so it is frame rate independent. The
    // velocity tracks finger speed directly, so the turn speed is set by how fast the finger
    // moves - not by how far from an anchor it sits.
    private long mSwipeLastNs;
    private float mSwipeAccX, mSwipeAccY; // finger travel since the last frame, in px
    private float mSwipeVelX, mSwipeVelY; // smoothed finger velocity, in px/s
    private float mSwipeRX, mSwipeRY; // what is sent: signed deflection -1..1
    private float mSwipeDirX, mSwipeDirY;
    private float mSwipeDebtX, mSwipeDebtY; // swipe beyond the maximum tilt, capped at SWIPE_DEBT_MAX_S

    // reeling the spring-back in: its own frame clock, since the ease-out has to keep running
    // frame after frame even with the finger still
    private long mRLastFrameNs;
    private float mRRadius;
    private float mCameraSpeed;

    private boolean mShown = true;
    private boolean mEditing;
    private float mSavedAlpha;

    // each group's default centre and its effective centre (default + offset), from the last layout
    private final Map<String, float[]> mDefault = new HashMap<>();
    private final Map<String, float[]> mPlaced = new HashMap<>();

    private String mDragGroup;
    private String mSelGroup; // group the size +/- adjusts
    private float mDragX, mDragY;
    private Button find(int bit) {
        for (Button b : mButtons) if (b.bit == bit) return b;
        return null;
    }

    /**
     * This is only called with bits added in the constructor, so find always returns a button
     * here.
     */
    private void place(int bit, float cx, float cy, float w, float h) {
        Button b = find(bit);
        b.centerX = cx;
        b.centerY = cy;
        b.width = w;
        b.height = h;
    }

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * This is the distance between two pointers, given by index.
     */
    private static float pointerDistance(MotionEvent e, int a, int b) {
        float dx = e.getX(a) - e.getX(b), dy = e.getY(a) - e.getY(b);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Re-lay the controls from the current layout and repaint. */
    private void relayout() {
        if (getWidth() > 0 && getHeight() > 0) layout(getWidth(), getHeight());
        invalidate();
    }

    // size of one group in the live layout (multiplier on top of its default)
    private float groupSize(String g) {
        // While editing, the edited copy drives the layout, so changes preview live without
        // touching the saved one.
        float[] d = (mEditing ? mEditLayout : sLayout).get(g);
        return d != null && d.length > 2 ? d[2] : 1f;
    }

    // a group's effective centre from its default position plus the live offset
    private float[] placeGroup(String g, float dx, float dy) {
        mDefault.put(g, new float[]{dx, dy});
        float[] d = (mEditing ? mEditLayout : sLayout).get(g);
        if (d != null) { dx += d[0] * unitSize; dy += d[1] * unitSize; }
        // keep the moved group on screen
        dx = clamp(dx, unitSize * 0.6f, width - unitSize * 0.6f);
        dy = clamp(dy, unitSize * 0.6f, height - unitSize * 0.6f);
        float[] p = {dx, dy};
        mPlaced.put(g, p);
        return p;
    }

    private void layout(int w, int h) {
        // u is a tenth of the smaller edge. A 2400 × 1080 screen gives u = 108, putting the
        // default face centre at (2076, 756).
        float u = Math.min(w, h) / 10f;
        unitSize = u;
        this.width = w;
        this.height = h;
        float fs = groupSize("face");
        float[] fp = placeGroup("face", w - u * 3f, h - u * 3f);
        // The face buttons sit 1.45u from their centre and are 1.3u wide, both times the group
        // size. At size 1 that is 156.6 px and 140.4 px.
        float fcx = fp[0], fcy = fp[1], fd = u * 1.45f * fs;
        float fb = u * 1.3f * fs;
        place(A, fcx + fd, fcy, fb, fb);
        place(B, fcx, fcy + fd, fb, fb);
        place(X, fcx, fcy - fd, fb, fb);
        place(Y, fcx - fd, fcy, fb, fb);
        {float[] p1 = placeGroup("lock", w - u * 5.6f, h - u * 1.2f);
        place(R3, p1[0], p1[1], u * 1.3f * groupSize("lock"), u * 1.3f * groupSize("lock")); }
        {float[] p1 = placeGroup("minus", w / 2f - u * 1.3f, u * 0.9f);
        place(MINUS, p1[0], p1[1], u * 1.0f * groupSize("minus"), u * 1.0f * groupSize("minus")); }
        {float[] p1 = placeGroup("plus", w / 2f + u * 1.3f, u * 0.9f);
        place(PLUS, p1[0], p1[1], u * 1.0f * groupSize("plus"), u * 1.0f * groupSize("plus")); }
        {float[] p1 = placeGroup("l3", u * 4.7f, h - u * 0.9f);
        place(L3, p1[0], p1[1], u * 1.0f * groupSize("l3"), u * 1.0f * groupSize("l3")); }
        mStickRadius = u * 1.6f * groupSize("stick");
        // The camera ring's radius is not scaled by any group size.
        mRRadius = u * 1.05f;
        float[] p1 = placeGroup("stick", u * 2.8f, h - u * 3.0f);
        mStickBaseX = p1[0];
        mStickBaseY = p1[1];

        {float sh = u * 1.1f; float sw = u * 2.4f;
        {float[] p = placeGroup("zl", u * 1.7f, u * 1.0f);
        place(ZL, p[0], p[1], sw * groupSize("zl"), sh * groupSize("zl")); }
        {float[] p = placeGroup("l", u * 1.7f, u * 2.5f);
        place(L, p[0], p[1], sw * groupSize("l"), sh * groupSize("l")); }
        {float[] p = placeGroup("zr", w - u * 1.7f, u * 1.0f);
        place(ZR, p[0], p[1], sw * groupSize("zr"), sh * groupSize("zr")); }
        {float[] p = placeGroup("r", w - u * 1.7f, u * 2.5f);
        place(R, p[0], p[1], sw * groupSize("r"), sh * groupSize("r")); }
        }

        {float[] p = placeGroup("dpad", u * 6.9f, h - u * 2.0f);
        float ds = groupSize("dpad");
        float dcx = p[0], dcy = p[1], da = u * 0.95f * ds;
        float db = u * 0.9f * ds;
        place(UP, dcx, dcy - da, db, db);
        place(DOWN, dcx, dcy + da, db, db);
        place(LEFT, dcx - da, dcy, db, db);
        place(RIGHT, dcx + da, dcy, db, db); }

        mText.setTextSize(u * 0.45f);
        mStroke.setStrokeWidth(Math.max(2f, u * 0.05f));

        // the edit-toolbox, centred mid screen: Save / Reset / Cancel, plus the size buttons
        float bw = u * 3.0f, bh = u * 1.0f, gap = u * 0.4f, ty = h * 0.5f;
        for (int i = 0; i < 3; i++) {
            // i - 1 runs -1, 0, 1, giving three 3u buttons centred on the middle with 0.4u gaps.
            float cx = w / 2f + (i - 1) * (bw + gap);
            mTool[i].set(cx - bw / 2, ty - bh / 2, cx + bw / 2, ty + bh / 2);
        }
        float sb = u * 1.0f, sy = ty + bh / 2 + u * 0.35f + sb / 2;
        float sx = u * 2.6f;
        mSizeBtn[0].set(w / 2f - sx - sb / 2, sy - sb / 2, w / 2f - sx + sb / 2, sy + sb / 2);
        mSizeBtn[1].set(w / 2f + sx - sb / 2, sy - sb / 2, w / 2f + sx + sb / 2, sy + sb / 2);
    }

    // ---- the layout editor

    static final float SIZE_MIN = 0.5f, SIZE_MAX = 2.0f, SIZE_STEP = 0.1f;

    // the layout being edited: group -> {dx, dy, size}
    private Map<String, float[]> mEditLayout = new HashMap<>();
    private void putOffset(String g, float dx, float dy) {
        float[] d = mEditLayout.get(g);
        mEditLayout.put(g, new float[]{dx, dy, d != null && d.length > 2 ? d[2] : 1f});
    }

    private void putSize(String g, float sz) {
        float[] d = mEditLayout.get(g);
        // The size is rounded to two decimals before clamping, so a step from 1.0 gives exactly
        // 1.1 and not a float drift.
        sz = clamp(Math.round(sz * 100) / 100f, SIZE_MIN, SIZE_MAX);
        mEditLayout.put(g, new float[]{d != null ? d[0] : 0, d != null ? d[1] : 0, sz});
        relayout(); // a resize changes the layout, not just an offset
    }

    private int mDragPointer = -1;
    private int mPinchPointer = -1; // second finger resizing the dragged group
    private float mPinchDist, mPinchSize;

    // editor toolbar: Save, Reset, Cancel; and the size -/+ buttons
    private final RectF[] mTool = {new RectF(), new RectF(), new RectF()};
    private final RectF[] mSizeBtn = {new RectF(), new RectF()};

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private void startEdit(boolean temp, Runnable done) {
        mEditTemp = temp;
        mEditDone = done;
        // Held controls are released before editing, so no press stays held through the editor.
        releaseAll();
        mEditing = true;
        // the editor is always shown and nearly opaque; the previous state comes back at the end
        mSavedShown = mShown;
        mShown = true;
        mSavedAlpha = getAlpha();
        setAlpha(Math.max(0.85f, mSavedAlpha));
        mEditLayout = new HashMap<>();
        // The arrays are copied, so edits never reach the arrays in sLayout.
        for (Map.Entry<String, float[]> e : sLayout.entrySet())
            mEditLayout.put(e.getKey(), e.getValue().clone());
        mDragPointer = -1;
        mDragGroup = null;
        mSelGroup = null;
        mPinchPointer = -1;
        relayout();
    }

    private void endEdit(boolean save) {
        if (!mEditing) return;
        if (save) {
            // The edited map replaces sLayout whole. Later edits use a new map, because startEdit
            // rebuilds it.
            sLayout = mEditLayout;
            if (!SettingsMenu.writeSetting("touch_layout", formatLayout(mEditLayout)))
                Log.w("CaltaVik", "touch controls: could not save the layout");
        }
        mEditing = false;
        sEditing = false;
        mDragPointer = -1;
        mDragGroup = null;
        setAlpha(mSavedAlpha);
        mShown = mSavedShown;
        // An editor-only view removes itself and its device listener. The live view just re-lays.
        if (mEditTemp) {
            dropDeviceListener(mActivity);
            try { mActivity.getWindowManager().removeView(this); }
            catch (Exception e) {
                Log.w("CaltaVik", "touch controls: could not remove the editor", e);
            }
        } else {
            // The native side still has the state from before the editor; a controller that
            // connected meanwhile hid the overlay.
            if (!mShown) nativeVisible(false);
            relayout();
        }
        Runnable done = mEditDone;
        mEditDone = null;
        if (done != null) done.run();
    }

    // the layout group under a point: a button's group, or the stick
    private String groupAt(float x, float y) {
        Button b = hit(x, y);
        if (b != null) return b.group;
        float dx = x - mStickBaseX, dy = y - mStickBaseY;
        float r = mStickRadius * 1.1f;
        return dx * dx + dy * dy <= r * r ? "stick" : null;
    }

    private void editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int p = e.getActionIndex();
                float x = e.getX(p), y = e.getY(p);
                // A second finger during a drag is checked before the toolbar, so a pinch that
                // lands on Save or Cancel does not close the editor.
                if (mDragPointer >= 0) {
                    // a second finger while dragging pinches the dragged group's size
                    int d = e.findPointerIndex(mDragPointer);
                    if (mPinchPointer < 0 && d >= 0 && mDragGroup != null) {
                        mPinchPointer = e.getPointerId(p);
                        // The start distance is at least 1 px, so the ratio in ACTION_MOVE never
                        // divides by zero.
                        mPinchDist = Math.max(1f, pointerDistance(e, d, p));
                        mPinchSize = groupSize(mDragGroup);
                    }
                    break;
                }
                if (mSelGroup != null && mSizeBtn[0].contains(x, y)) {
                    putSize(mSelGroup, groupSize(mSelGroup) - SIZE_STEP);
                    break;
                }
                if (mSelGroup != null && mSizeBtn[1].contains(x, y)) {
                    putSize(mSelGroup, groupSize(mSelGroup) + SIZE_STEP);
                    break;
                }
                if (mTool[0].contains(x, y)) {
                    endEdit(true);
                    return;
                }
                if (mTool[1].contains(x, y)) {
                    // Reset clears only the edited copy. Nothing changes on disk until Save.
                    mEditLayout = new HashMap<>();
                    relayout();
                    break;
                }
                if (mTool[2].contains(x, y)) {
                    endEdit(false);
                    return;
                }
                String g = groupAt(x, y);
                if (g != null) {
                    mDragPointer = e.getPointerId(p);
                    mDragGroup = g;
                    mSelGroup = g;
                    mDragX = x;
                    mDragY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = e.getPointerId(e.getActionIndex());
                if (id == mPinchPointer) {
                    // the drag goes on from where the remaining finger is
                    mPinchPointer = -1;
                    // The drag anchor moves to where the remaining finger is, so the group does
                    // not jump by the distance it moved during the pinch.
                    int p = e.findPointerIndex(mDragPointer);
                    if (p >= 0) {
                        mDragX = e.getX(p);
                        mDragY = e.getY(p);
                    }
                }
                if (id == mDragPointer) {
                    mDragPointer = -1;
                    mDragGroup = null;
                    mPinchPointer = -1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDragPointer < 0) break;
                int p = e.findPointerIndex(mDragPointer);
                if (p < 0) break;
                float x = e.getX(p), y = e.getY(p);
                if (mPinchPointer >= 0) {
                    int q = e.findPointerIndex(mPinchPointer);
                    // The size scales with the finger spread. Starting at 1.0 with 200 px between
                    // fingers, spreading to 300 px gives 1.5, clamped by putSize.
                    if (q >= 0) putSize(mDragGroup, mPinchSize * pointerDistance(e, p, q) / mPinchDist);
                    mDragX = x;
                    mDragY = y;
                    break;
                }
                float[] def = mDefault.get(mDragGroup);
                float[] cur = mPlaced.get(mDragGroup);
                if (def != null && cur != null && unitSize > 0f) {
                    // The new centre is the placed centre plus the finger's move, stored as an
                    // offset from the default in units of u.
                    float nx = cur[0] + (x - mDragX);
                    float ny = cur[1] + (y - mDragY);
                    putOffset(mDragGroup, (nx - def[0]) / unitSize, (ny - def[1]) / unitSize);
                    mDragX = x;
                    mDragY = y;
                    relayout();
                    // store the offset as placed, so dragging past the screen edge does not build up
                    float[] placed = mPlaced.get(mDragGroup);
                    if (placed != null)
                        putOffset(mDragGroup, (placed[0] - def[0]) / unitSize, (placed[1] - def[1]) / unitSize);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mDragPointer = -1;
                mDragGroup = null;
                mPinchPointer = -1;
                break;
        }
        invalidate();
    }

    private void drawEditor(Canvas c) {
        float u = unitSize;
        String[] labels = {Strings.t("save"), Strings.t("reset"), Strings.t("cancel")};
        float ts = mText.getTextSize();
        mText.setTextSize(u * 0.4f);
        for (int i = 0; i < 3; i++) {
            RectF r = mTool[i];
            // Save is filled gold. Reset and Cancel are dark.
            mFill.setColor(i == 0 ? 0xFFC9A55C : 0xF0242424);
            c.drawRoundRect(r, u * 0.25f, u * 0.25f, mFill);
            c.drawRoundRect(r, u * 0.25f, u * 0.25f, mStroke);
            mText.setColor(i == 0 ? 0xFF151515 : 0xFFFFFFFF);
            // Subtracting (descent + ascent) / 2 centres the text vertically on the box.
            c.drawText(labels[i], r.centerX(), r.centerY() - (mText.descent() + mText.ascent()) / 2, mText);
        }
        for (int i = 0; i < 2; i++) {
            RectF r = mSizeBtn[i];
            // the size buttons are dimmed until a group is selected
            mFill.setColor(mSelGroup != null ? 0xF0242424 : 0x90242424);
            c.drawRoundRect(r, u * 0.25f, u * 0.25f, mFill);
            c.drawRoundRect(r, u * 0.25f, u * 0.25f, mStroke);
            mText.setColor(mSelGroup != null ? 0xFFFFFFFF : 0x80FFFFFF);
            mText.setTextSize(u * 0.6f);
            c.drawText(i == 0 ? "\u2212" : "+", r.centerX(),
                    r.centerY() - (mText.descent() + mText.ascent()) / 2, mText);
        }
        mText.setTextSize(u * 0.38f);
        String sizeText = mSelGroup == null ? Strings.t("size_pick")
                : Strings.t("size_of", Math.round(groupSize(mSelGroup) * 100f));
        float sw = mText.measureText(sizeText);
        float scy = mSizeBtn[0].centerY();
        mRect.set(width / 2 - sw / 2 - u * 0.3f, scy - u * 0.4f, width / 2 + sw / 2 + u * 0.3f, scy + u * 0.4f);
        mFill.setColor(0xD0000000);
        c.drawRoundRect(mRect, u * 0.2f, u * 0.2f, mFill);
        mText.setColor(0xFFFFFFFF);
        c.drawText(sizeText, width / 2, scy - (mText.descent() + mText.ascent()) / 2, mText);
        String help = Strings.t("edit_help");
        float tw = mText.measureText(help);
        float ty = mTool[0].top - u * 0.75f;
        mRect.set(width / 2 - tw / 2 - u * 0.4f, ty - u * 0.45f, width / 2 + tw / 2 + u * 0.4f, ty + u * 0.45f);
        mFill.setColor(0xD0000000);
        c.drawRoundRect(mRect, u * 0.2f, u * 0.2f, mFill);
        mText.setColor(0xFFFFFFFF);
        c.drawText(help, width / 2, ty - (mText.descent() + mText.ascent()) / 2, mText);
        mText.setTextSize(ts);
    }

    private TouchControls(Activity a, float opacity, float camSpeed) {
        super(a);
        mActivity = a;
        mCameraSpeed = clamp(camSpeed, 0.1f, 10f);
        mDensity = a.getResources().getDisplayMetrics().density;
        setAlpha(clamp(opacity, 0.1f, 1f));
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setColor(0xFFFFFFFF);
        mText.setColor(0xFFFFFFFF);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setFakeBoldText(true);

        mButtons.add(new Button("A", A, true, "face"));
        mButtons.add(new Button("B", B, true, "face"));
        mButtons.add(new Button("X", X, true, "face"));
        mButtons.add(new Button("Y", Y, true, "face"));
        mButtons.add(new Button("L", L, false, "l"));
        mButtons.add(new Button("ZL", ZL, false, "zl"));
        mButtons.add(new Button("R", R, false, "r"));
        mButtons.add(new Button("ZR", ZR, false, "zr"));
        mButtons.add(new Button("\u2212", MINUS, true, "minus"));
        mButtons.add(new Button("+", PLUS, true, "plus"));
        mButtons.add(new Button("\u25B2", UP, false, "dpad"));
        mButtons.add(new Button("\u25BC", DOWN, false, "dpad"));
        mButtons.add(new Button("\u25C0", LEFT, false, "dpad"));
        mButtons.add(new Button("\u25B6", RIGHT, false, "dpad"));
        mButtons.add(new Button("L3", L3, true, "l3"));
        mButtons.add(new Button("LOCK", R3, true, "lock"));

        // Without this fill every slot would start as K_BUTTON with no button, since K_BUTTON is
        // 0.
        for (int i = 0; i < mKind.length; i++) mKind[i] = K_NONE;
        // a controller already connected means the physical pad runs the game
        if (controllerConnected()) mShown = false;
        // hide the overlay when a controller is connected mid-game
        InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
        // Device callbacks arrive on the main looper, the same thread as the touch handling.
        if (im != null) im.registerInputDeviceListener(this, mHandler);
    }

    /** Adds this view to the game activity's window once the decor view has a window token, and
     *  registers it as the live view (unless it is a temporary editor view). */
    private void addTo(Activity a, int attempt) {
        View decor = a.getWindow().getDecorView();
        // This retries every 100 ms, for at most 50 attempts.
        if (decor.getWindowToken() == null) {
            // the decor view is not in a window yet; give it a moment.
            // Give up after ~5 s (50 * 100 ms), dropping the device listener with the view.
            if (attempt < 50) mHandler.postDelayed(() -> addTo(a, attempt + 1), 100);
            else dropDeviceListener(a);
            return;
        }
        // With FLAG_NOT_FOCUSABLE, keys and controller input still go to the game window under the
        // panel.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // A panel window needs the token of the window it sits on, which is why addTo waits for
        // it.
        p.token = decor.getWindowToken();
        p.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        try {
            a.getWindowManager().addView(this, p);
            // An editor-only view is never registered as the live view and never changes native
            // visibility.
            if (mEditTemp) return;
            sView = this;
            // The native side learns the starting visibility as soon as the view is in the window.
            nativeVisible(mShown);
        } catch (Exception e) {
            // the overlay just never appears, and its device listener goes with it
            Log.w("CaltaVik", "touch controls: could not add the overlay", e);
            dropDeviceListener(a);
        }
    }

    private void dropDeviceListener(Activity a) {
        InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.unregisterInputDeviceListener(this);
    }

    /** Creates and adds the overlay if it is enabled, none exists yet and the layout editor is not
     *  open. */
    public static void attach(final Activity a, final float opacity, final float camSpeed, final boolean enabled) {
        a.runOnUiThread(() -> {
            // At most one live overlay exists. Disabled or editor-open requests do nothing.
            if (sView != null) return;
            if (!enabled || sEditing) return;
            new TouchControls(a, opacity, camSpeed).addTo(a, 0);
        });
    }

    /** Applies a settings change, from any thread. Turning the feature off removes the view, turning
     *  it on adds one (shown) if none exists. Opacity and camera speed are applied to a live view
     *  instantly. */
    public static void applySettings(final Activity a, final boolean enable, final float opacity,
                                     final float camSpeed) {
        a.runOnUiThread(() -> {
            if (!enable) {
                if (sView != null) {
                    TouchControls v = sView;
                    // sView is cleared first, so no other path reaches the view while it is torn
                    // down.
                    sView = null;
                    // a finger still down would otherwise keep its last state (held stick, held
                    // button) for good once the view is gone
                    v.releaseAll();
                    nativeVisible(false);
                    v.dropDeviceListener(a);
                    try { a.getWindowManager().removeView(v); }
                    catch (Exception e) {
                        Log.w("CaltaVik", "touch controls: could not remove the overlay", e);
                    }
                }
                return;
            }
            if (sView == null) {
                if (sEditing) return; // the layout editor owns the overlay while it is open
                TouchControls v = new TouchControls(a, opacity, camSpeed);
                v.mShown = true; // the toggle that switched the touchscreen on also shows it
                v.addTo(a, 0);
            } else {
                sView.setAlpha(clamp(opacity, 0.1f, 1f));
                sView.mCameraSpeed = clamp(camSpeed, 0.1f, 10f);
                sView.invalidate();
            }
        });
    }

    /** Called when the settings menu opens: release every held touch control, so no game button
     *  stays pressed behind the menu. */
    public static void releaseForMenu() {
        if (sView != null) {
            sView.releaseAll();
            sView.invalidate();
        }
    }

    /** A supported controller was seen on the native activity: yield the screen to it, as long as
     *  the layout editor is not running. */
    public static void controllerUsed(final Activity a) {
        a.runOnUiThread(() -> {
            // While the editor runs, the overlay stays up and the controller does not hide it.
            if (sView != null && !sView.mEditing) sView.setShown(false);
        });
    }

    // a physical device with gamepad or joystick sources counts as a controller
    private boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are skipped, so the system's virtual keyboard never counts as a
            // controller.
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // The whole mask is compared because SOURCE_GAMEPAD and SOURCE_JOYSTICK share class
            // bits with other sources (keyboards also carry SOURCE_CLASS_BUTTON). A plain non-zero
            // test would count a keyboard as a controller.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    @Override
    public void onInputDeviceAdded(int id) {
        InputDevice device = InputDevice.getDevice(id);
        if (device == null) return;
        int sources = device.getSources();
        // The full-mask test is for the same reason as in controllerConnected: a shared class bit
        // alone must not hide the overlay.
        if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            setShown(false);
    }

    @Override public void onInputDeviceRemoved(int id) {}

    @Override public void onInputDeviceChanged(int id) {}

    /** Show or hide the overlay. Changing it releases every held touch state first, so a finger that
     *  was down cannot leave a button or stick pressed. While the layout editor runs it stays on,
     *  and the requested state is remembered for when the editor ends. */
    void setShown(boolean shown) {
        // While editing, the requested state is stored, and endEdit restores it.
        if (mEditing) { mSavedShown = shown; return; }
        if (mShown == shown) return;
        mShown = shown;
        // Everything is released before the native side hears the new visibility, so no press
        // outlives the switch.
        releaseAll();
        nativeVisible(shown);
        invalidate();
    }

    /** Everything released: no stray button, no stick or camera stuck to a vanished finger. */
    private void releaseAll() {
        // With both pointers at -1, the spring-back loop stops and the swipe loop winds down on
        // its next frames.
        for (int p = 0; p < mKind.length; p++) {
            mKind[p] = K_NONE;
            mOn[p] = null;
        }
        for (Button b : mButtons) b.pressCount = 0;
        mStickPointer = -1;
        mRStickPointer = -1;
        mSwipeVelX = mSwipeVelY = mSwipeRX = mSwipeRY = 0f;
        mSwipeAccX = mSwipeAccY = 0f;
        mSwipeDebtX = mSwipeDebtY = 0f;
        // This pushes an all-zero state at once.
        sendState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        layout(w, h);
    }

    /**
     * K_NONE is 3 rather than 0 because 0 is K_BUTTON and a new int array is all zeros. The
     * constructor fills mKind with K_NONE so that an unused slot is never read as a button.
     */
    private static final int K_NONE = 3;
    private static final int K_BUTTON = 0, K_STICK = 1, K_RSTICK = 2;

    private final List<Button> mButtons = new ArrayList<>();
    private final int[] mKind = new int[16];
    private final Button[] mOn = new Button[16];
    private final float[] mLastX = new float[16];
    private final float[] mLastY = new float[16];
    private int mStickPointer = -1;
    private int mRStickPointer = -1;
    private float mStickX, mStickY;

    private final Choreographer.FrameCallback mRecenter = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            // The callback stops reposting once the camera finger lifts, so the spring-back loop
            // ends on its own.
            if (mRStickPointer < 0) return;
            float dt;
            if (mRLastFrameNs == 0) dt = 0.016f;
            else dt = Math.min(0.05f, (frameTimeNanos - mRLastFrameNs) / 1e9f);
            mRLastFrameNs = frameTimeNanos;
            // the longer the finger has rested, the looser the spring: first a beat of nothing
            // (a tap must not move the base at all), then a ramp from a reassuring eagerness to the
            // final looseness
            float rest = (SystemClock.uptimeMillis() - mRLastMove) / 1000f;
            // Between 12 ms and 57 ms of rest, g ramps from 0 to 1. At 35 ms, g = 0.511, which the
            // smoothstep turns into 0.517. With sRecenter off, g stays 0 and the base only moves
            // when dragged along in move().
            float g = sRecenter
                ? Math.max(0f, Math.min(1f, (rest - REST_START_S) / REST_RAMP_S)) : 0f;
            g = g * g * (3f - 2f * g); // smoothstep: the spring visibly eases in
            if (g > 0f && (mRX != mRBaseX || mRY != mRBaseY)) {
                // spring ease-out: what is in reach catches up now, the rest over a beat
                float f = 1f - (float) Math.exp(-dt * g / RECENTER_TIME_S);
                mRBaseX += (mRX - mRBaseX) * f;
                mRBaseY += (mRY - mRBaseY) * f;
                float bx = mRX - mRBaseX, by = mRY - mRBaseY;
                // 0.25 is 0.5 squared: within half a pixel the base snaps onto the finger, so the
                // ease-out ends instead of creeping forever.
                if (bx * bx + by * by < 0.25f) { mRBaseX = mRX; mRBaseY = mRY; }
                sendState();
                invalidate();
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    private final Choreographer.FrameCallback mSwipeFrame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            // dt is clamped to 4..50 ms, so a stalled frame cannot turn the accumulated pixels
            // into a tiny velocity, and a burst of close frames cannot turn them into a huge one.
            // The first frame after the clock stops assumes 16 ms.
            float dt = mSwipeLastNs == 0 ? 0.016f
                    : Math.max(1f / 250f, Math.min(1f / 20f, (frameTimeNanos - mSwipeLastNs) / 1e9f));
            mSwipeLastNs = frameTimeNanos;
            // the finger's pixels-per-second, smoothed so jittery samples cannot kick the camera
            float f = 1f - (float) Math.exp(-dt / SWIPE_SMOOTH_S);
            mSwipeVelX += (mSwipeAccX / dt - mSwipeVelX) * f;
            mSwipeVelY += (mSwipeAccY / dt - mSwipeVelY) * f;
            mSwipeAccX = mSwipeAccY = 0f;
            // velocity -> requested deflection. Mid swipes are the body of the feel: a roughly
            // linear response where deliberate speed maps to predictable camera travel. The sharp
            // knee then only decides where fast flicks hit the stick model's hard maximum.
            float v = (mDensity * SWIPE_FULL_DP_S) / mCameraSpeed;
            float vx = mSwipeVelX / v;
            float vy = -mSwipeVelY / v;
            float vm = (float) Math.sqrt(vx * vx + vy * vy);
            float sx = 0f, sy = 0f;
            // Below 1% of a unit the speed is snapped to zero, so the smoothing cannot leave an
            // endless faint drift.
            if (vm < 0.01f) mSwipeVelX = mSwipeVelY = 0f;
            else {
                // Both branches use the same linear curve. Above 1 the input is capped at
                // SWIPE_MAX_TILT, so vm = 12 is sent as if it were 8.
                float want = vm > 1f
                    ? SWIPE_MIN_TILT + SWIPE_CURVE * Math.min(vm, SWIPE_MAX_TILT)
                    : SWIPE_MIN_TILT + SWIPE_CURVE * vm;
                // Every non-zero output starts at STICK_DEAD_ZONE. At vm = 0.5 the length is 0.37
                // + 0.58 × 0.5 = 0.66.
                float desiredLen = STICK_DEAD_ZONE + STICK_SCALE * want;
                float desiredX = (vx / vm) * desiredLen;
                float desiredY = (vy / vm) * desiredLen;
                // Speed past SWIPE_MAX_TILT is banked as debt in tilt-seconds, then scaled down to
                // a length of SWIPE_DEBT_MAX_S. At its current 0, any debt is scaled to zero on
                // the frame it forms.
                if (vm > SWIPE_MAX_TILT) {
                    mSwipeDebtX += (vx - vx / vm * SWIPE_MAX_TILT) * dt;
                    mSwipeDebtY += (vy - vy / vm * SWIPE_MAX_TILT) * dt;
                    float dm = (float) Math.sqrt(mSwipeDebtX * mSwipeDebtX + mSwipeDebtY * mSwipeDebtY);
                    if (dm > SWIPE_DEBT_MAX_S) {
                        mSwipeDebtX *= SWIPE_DEBT_MAX_S / dm;
                        mSwipeDebtY *= SWIPE_DEBT_MAX_S / dm;
                    }
                }
                sx = desiredX;
                sy = desiredY;
            }
            // unresolved swipe distance continues after the finger slows, in the motion's own
            // direction, and is paid off by real time rather than frame count
            if (mSwipeDebtX != 0f || mSwipeDebtY != 0f) {
                // Debt that points against the current motion is dropped, so a reversal never
                // carries on the old turn.
                if (mSwipeDebtX * sx + mSwipeDebtY * sy < 0f) mSwipeDebtX = mSwipeDebtY = 0f;
                else if (vm <= SWIPE_MAX_TILT) {
                    float dm = (float) Math.sqrt(mSwipeDebtX * mSwipeDebtX + mSwipeDebtY * mSwipeDebtY);
                    // While the finger is slower than the cap, the debt is sent as a full-length
                    // unit vector and paid off at one tilt-second per second. dm is positive here,
                    // because one of the components is non-zero.
                    float budgetClamp = Math.min(dm, dt);
                    sx = mSwipeDebtX / dm;
                    sy = mSwipeDebtY / dm;
                    mSwipeDebtX -= sx * budgetClamp;
                    mSwipeDebtY -= sy * budgetClamp;
                    if (budgetClamp >= dm) { mSwipeDebtX = mSwipeDebtY = 0f; }
                }
            }
            // a finger resting on the camera keeps a faint tilt in the last swipe direction
            if (sx == 0f && sy == 0f && mRStickPointer >= 0
                    && (mSwipeDirX != 0f || mSwipeDirY != 0f)) {
                float t = STICK_DEAD_ZONE + STICK_SCALE * SWIPE_HOLD_TILT;
                sx = mSwipeDirX * t;
                sy = mSwipeDirY * t;
            } else if (sx != 0f || sy != 0f) {
                float m = (float) Math.sqrt(sx * sx + sy * sy);
                mSwipeDirX = sx / m;
                mSwipeDirY = sy / m;
            }
            // The native side is only called when the deflection actually changes.
            if (sx != mSwipeRX || sy != mSwipeRY) {
                mSwipeRX = sx;
                mSwipeRY = sy;
                sendState();
            }
            // The callback keeps posting itself while a finger holds the camera or a non-zero tilt
            // remains. Clearing the clock makes the next start use the 16 ms first-frame value.
            if (mRStickPointer >= 0 || sx != 0f || sy != 0f)
                Choreographer.getInstance().postFrameCallback(this);
            else mSwipeLastNs = 0; // at rest with no finger down: stop the clock
        }
    };

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // a pressed button without its own lit image is drawn brighter
    private final LightingColorFilter mPressedFilter = new LightingColorFilter(0xFFFFFFFF, 0x383838);
    private final RectF mDst = new RectF();

    // width of the strip at the left edge, in dp, where a swipe to the right opens the settings menu
    static final float EDGE_DP = 24f;
    private final float mDensity;
    private final boolean[] mEdge = new boolean[16];
    private final float[] mEdgeX = new float[16], mEdgeY = new float[16];

    private long mLastTapTime;
    private float mLastTapX, mLastTapY;

    /** Map a button bit to its skin image name. */
    private static String skinName(int b) {
        switch (b) {
            case A: return "a";
            case B: return "b";
            case X: return "x";
            case Y: return "y";
            case L: return "l";
            case R: return "r";
            case ZL: return "zl";
            case ZR: return "zr";
            case PLUS: return "plus";
            case MINUS: return "minus";
            case L3: return "l3";
            case R3: return "lock";
            case LEFT: return "dpad_left";
            case UP: return "dpad_up";
            case RIGHT: return "dpad_right";
            case DOWN: return "dpad_down";
        }
        // An unknown bit yields a name no skin contains, so the plain button is drawn.
        return "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mEditing) {
            editTouch(e);
            return true;
        }
        int act = e.getActionMasked();
        // a left-edge swipe opens the settings before anything else looks at the touch
        if (edgeSwipe(e)) return true;
        // Every event is consumed while hidden. Only the first finger down of a gesture counts
        // toward the double tap.
        if (!mShown) {
            // the overlay is down: only a double tap brings it back
            if (act == MotionEvent.ACTION_DOWN) checkDoubleTap(e.getX(), e.getY());
            return true;
        }
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int p = e.getActionIndex();
                down(e.getPointerId(p), e.getX(p), e.getY(p));
                logTouch(e, p, "down");
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // One move event carries every finger, so each pointer is updated.
                for (int i = 0; i < e.getPointerCount(); i++)
                    move(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int p = e.getActionIndex();
                logTouch(e, p, "up");
                up(e.getPointerId(p));
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                logTouch(e, -1, "cancel");
                releaseAll();
                break;
        }
        // State is pushed after every event, including cancel, so the native side always matches
        // the press counts.
        sendState();
        logButtons();
        invalidate();
        return true;
    }

    // ---- touch log: which finger, where, what it hit, how many fingers Android claims

    private static void touchLog(String msg) {
        // If the native library has no nativeLog, the message goes to logcat instead.
        try { nativeLog(msg); } catch (UnsatisfiedLinkError ex) {
            Log.i("CaltaVik", "touch: " + msg);
        }
    }

    private String targetOf(int p) {
        if (p < 0 || p >= mKind.length) return "?";
        switch (mKind[p]) {
            case K_BUTTON: return mOn[p] != null ? "button " + mOn[p].label : "button (slid off)";
            case K_STICK: return "move stick";
            case K_RSTICK: return sSwipe ? "camera (swipe)" : "camera stick";
            default: return "nothing";
        }
    }

    // number of touch log lines written; the log stops at 400
    private int mTouchLogs;

    private int mLoggedBits;

    private void logTouch(MotionEvent e, int p, String what) {
        // Only the first 400 log lines are written, counting these and the button lines together.
        if (mTouchLogs >= 400) return;
        mTouchLogs++;
        if (p < 0) {
            touchLog("Android cancelled the touches (" + e.getPointerCount()
                    + " fingers were down): everything released");
            return;
        }
        int id = e.getPointerId(p);
        // FLAG_CANCELED exists only from API 33 on, so older systems never report it.
        boolean cancelled = Build.VERSION.SDK_INT >= 33
                && (e.getFlags() & MotionEvent.FLAG_CANCELED) != 0;
        // On an up event the lifting finger is still counted in the event, so it is subtracted
        // from the count.
        touchLog(String.format(Locale.ROOT,
                "finger %d %s at %.0f%%, %.0f%% of the screen: %s; Android reports %d finger(s) down%s",
                id, what, e.getX(p) * 100f / Math.max(1, getWidth()),
                e.getY(p) * 100f / Math.max(1, getHeight()),
                targetOf(id),
                e.getPointerCount() - ("up".equals(what) ? 1 : 0),
                cancelled ? " (Android cancelled this finger)" : ""));
    }

    /** Logs the buttons that are press-counted, whenever the set changes. */
    private void logButtons() {
        int bits = 0;
        StringBuilder s = new StringBuilder();
        for (Button b : mButtons)
            if (b.pressCount > 0) {
                if ((b.bit & bits) == 0) s.append(s.length() > 0 ? " + " : "").append(b.label);
                bits |= b.bit;
            }
        if (bits == mLoggedBits || mTouchLogs >= 400) return;
        mLoggedBits = bits;
        mTouchLogs++;
        touchLog("buttons held: " + (s.length() > 0 ? s : "none"));
    }

    private boolean edgeSwipe(MotionEvent e) {
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
            int p = e.getActionIndex();
            int id = e.getPointerId(p);
            if (id >= 0 && id < 16) {
                // The strip is EDGE_DP wide. At density 2.75 that is 66 px.
                mEdge[id] = e.getX(p) <= EDGE_DP * mDensity;
                mEdgeX[id] = e.getX(p);
                mEdgeY[id] = e.getY(p);
            }
        } else if (act == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                int id = e.getPointerId(i);
                if (id < 0 || id >= 16 || !mEdge[id]) continue;
                float drag = e.getX(i) - mEdgeX[id];
                float vert = Math.abs(e.getY(i) - mEdgeY[id]);
                // The swipe is dropped as a scroll when vertical travel exceeds half the rightward
                // travel and the strip width. Otherwise it opens the menu after a sixth of the
                // screen width, which is 400 px on a 2400 px screen.
                if (vert > Math.max(drag, 1f) * 0.5f && vert > EDGE_DP * mDensity) mEdge[id] = false; // a scroll, not a swipe
                else if (drag >= getWidth() / 6f) {
                    mEdge[id] = false;
                    Log.i("CaltaVik", "swipe from the left edge: opening the settings menu");
                    // Touches already pressing buttons from the edge strip are released here, so
                    // nothing stays held behind the menu.
                    releaseAll();
                    sendState();
                    invalidate();
                    SettingsMenu.show(mActivity);
                    return true;
                }
            }
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) {
            int p = e.getActionIndex();
            int id = e.getPointerId(p);
            if (id >= 0 && id < 16) mEdge[id] = false;
        } else if (act == MotionEvent.ACTION_CANCEL) {
            // A cancel ends every edge swipe in progress.
            Arrays.fill(mEdge, false);
        }
        return false;
    }

    /** Two quick taps close together while hidden bring the overlay back. */
    private void checkDoubleTap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        float slop = 60f * mDensity;
        // A double tap is two downs within 350 ms and within 60 dp of each other on both axes.
        if (now - mLastTapTime < 350 && Math.abs(x - mLastTapX) < slop
                && Math.abs(y - mLastTapY) < slop) {
            // The time is cleared, so a third tap starts a new pair instead of counting as another
            // double tap.
            mLastTapTime = 0;
            setShown(true);
        } else {
            mLastTapTime = now;
            mLastTapX = x;
            mLastTapY = y;
        }
    }

    private Button hit(float x, float y) {
        // generous slop around every button
        float slop = Math.min(getWidth(), getHeight()) * 0.15f / 10f;
        Button best = null;
        float bestDist = Float.MAX_VALUE;
        for (Button b : mButtons)
            if (b.hit(x, y, slop)) {
                float dx = x - b.centerX, dy = y - b.centerY, d = dx * dx + dy * dy;
                if (d < bestDist) { // overlapping buttons: the nearest centre wins
                    bestDist = d;
                    best = b;
                }
            }
        return best;
    }

    private boolean onStick(float x, float y) {
        float dx = x - mStickBaseX, dy = y - mStickBaseY;
        // a generous catch zone: a thumb does not have to land inside the ring to grab the stick
        float r = mStickRadius * 1.5f;
        return dx * dx + dy * dy <= r * r;
    }

    private void down(int p, float x, float y) {
        // Pointer ids of 16 or more are ignored, because all per-pointer arrays hold 16 slots.
        if (p < 0 || p >= mKind.length) return;
        mLastX[p] = x;
        mLastY[p] = y;
        // Priority order is a button, then the movement stick's catch zone, then the right half as
        // the camera. A button inside the stick zone wins, and a second finger on the right half
        // while the camera is held does nothing.
        Button b = hit(x, y);
        if (b != null) {
            mKind[p] = K_BUTTON;
            mOn[p] = b;
            // Press counts let several fingers hold one button. The button is released only when
            // the last one lifts or slides off.
            b.pressCount++;
        } else if (mStickPointer < 0 && onStick(x, y)) {
            mKind[p] = K_STICK;
            mStickPointer = p;
            mStickX = x;
            mStickY = y;
        } else if (mRStickPointer < 0 && x > getWidth() * 0.5f) {
            // the camera governs the right screen half; any other touch is dead
            mKind[p] = K_RSTICK;
            mRStickPointer = p;
            mRX = x;
            mRBaseX = x;
            mRY = y;
            mRBaseY = y;
            if (sSwipe) {
                // start from where the finger is: a fresh swipe has no deflection and no momentum
                mSwipeAccX = mSwipeAccY = 0f;
                mSwipeDebtX = mSwipeDebtY = 0f;
                mSwipeDirX = mSwipeDirY = 0f;
                // The callback is removed before posting, so a new touch never leaves two copies
                // running per frame.
                Choreographer.getInstance().removeFrameCallback(mSwipeFrame);
                Choreographer.getInstance().postFrameCallback(mSwipeFrame);
            } else {
                // The rest clock starts at touch-down, so a quick tap ends before REST_START_S and
                // never moves the anchor.
                mRLastMove = SystemClock.uptimeMillis();
                mRLastFrameNs = 0;
                Choreographer.getInstance().removeFrameCallback(mRecenter);
                Choreographer.getInstance().postFrameCallback(mRecenter);
            }
        } else {
            mKind[p] = K_NONE;
        }
    }

    private void move(int p, float x, float y) {
        if (p < 0 || p >= mKind.length) return;
        switch (mKind[p]) {
            case K_BUTTON: {
                // a finger sliding off a button releases it, and sliding onto another presses that
                Button b = hit(x, y);
                // Sliding onto empty space leaves mOn null, and the finger stays K_BUTTON, so
                // sliding back onto a button presses it again.
                if (b != mOn[p]) {
                    if (mOn[p] != null) mOn[p].pressCount--;
                    mOn[p] = b;
                    if (b != null) b.pressCount++;
                }
                break;
            }
            case K_STICK:
                mStickX = x;
                mStickY = y;
                break;
            case K_RSTICK:
                if (sSwipe) {
                    // every pixel moved by the finger becomes camera velocity: accumulate the
                    // motion between frames
                    mSwipeAccX += x - mRX;
                    mSwipeAccY += y - mRY;
                    mRX = x;
                    mRY = y;
                    break;
                }
                // moving means the grip is held, which holds off the spring-back until the
                // finger comes to rest
                if (x != mRX || y != mRY) mRLastMove = SystemClock.uptimeMillis();
                mRX = x;
                mRY = y;
                {   // dragging past the ring pulls the anchor along, keeping it within reach
                    // The anchor is kept within mRRadius of the finger. With a radius of 113 px
                    // and the finger 200 px to the right, the anchor moves 87 px right.
                    float qx = x - mRBaseX, qy = y - mRBaseY, qr = (float) Math.sqrt(qx * qx + qy * qy);
                    if (qr > mRRadius) {
                        mRBaseX = x - qx / qr * mRRadius;
                        mRBaseY = y - qy / qr * mRRadius;
                    }
                }
                break;
        }
        mLastX[p] = x;
        mLastY[p] = y;
    }

    private void up(int p) {
        if (p < 0 || p >= mKind.length) return;
        // A finger that slid off every button has no button left to release.
        if (mKind[p] == K_BUTTON && mOn[p] != null) mOn[p].pressCount--;
        if (mKind[p] == K_STICK) mStickPointer = -1;
        if (mKind[p] == K_RSTICK) mRStickPointer = -1;
        mKind[p] = K_NONE;
        mOn[p] = null;
    }

    private void sendState() {
        int bits = 0;
        // Each button has its own bit, so the state is the OR of every button with at least one
        // finger on it.
        for (Button b : mButtons) if (b.pressCount > 0) bits |= b.bit;
        float lx = 0f, ly = 0f;
        if (mStickPointer >= 0) {
            float dx = mStickX - mStickBaseX, dy = mStickY - mStickBaseY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > mStickRadius) {
                dx = dx / len * mStickRadius;
                dy = dy / len * mStickRadius;
            }
            lx = dx / mStickRadius;
            ly = -dy / mStickRadius; // screen y grows downward; game y grows upward
            // The left stick dead zone applies only when both axes are under 8%. With a radius of
            // 1.6u on a 1080 px edge (172.8 px), that is about 13.8 px per axis.
            if (Math.abs(lx) < 0.08f && Math.abs(ly) < 0.08f) {
                lx = ly = 0f;
            }
        }
        float rx = 0f, ry = 0f;
        if (sSwipe) {
            rx = mSwipeRX;
            ry = mSwipeRY;
        } else if (mRStickPointer >= 0) {
            // the floating camera stick: deflection of the finger from its anchor, full at a reach
            // that shrinks as the camera speed grows
            float sr = mRRadius / mCameraSpeed;
            rx = clamp((mRX - mRBaseX) / sr, -1f, 1f);
            ry = clamp(-(mRY - mRBaseY) / sr, -1f, 1f);
            float rl = (float) Math.sqrt(rx * rx + ry * ry);
            // Each axis is clamped first, then the pair is scaled back onto the unit circle, so a
            // diagonal never exceeds length 1.
            if (rl > 1f) { rx /= rl; ry /= rl; }
            if (Math.abs(rx) < 0.06f && Math.abs(ry) < 0.06f) rx = ry = 0f;
        }
        nativeState(bits, lx, ly, rx, ry);
    }

    /** Draws a skin image fitted into the box; false if the skin has no such image. */
    private boolean drawSkin(Canvas c, Map<String, Bitmap> sk, String name, boolean pressed,
                             float cx, float cy, float maxW, float maxH, int alpha) {
        boolean lit = false;
        Bitmap bm = pressed ? sk.get(name + "_lit") : null;
        // A dedicated lit image is drawn as is. Otherwise the plain image gets the brightening
        // filter.
        if (bm == null) {
            bm = sk.get(name);
            lit = pressed; // single image: fake the light
        }
        if (bm == null) return false;
        // The image is scaled to fit the box, keeping its shape. A 200 × 100 image in a 140 px box
        // is drawn at 140 × 70.
        float f = Math.min(maxW / bm.getWidth(), maxH / bm.getHeight());
        float w = bm.getWidth() * f, h = bm.getHeight() * f;
        mDst.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        mBitmapPaint.setAlpha(alpha);
        mBitmapPaint.setColorFilter(lit ? mPressedFilter : null);
        c.drawBitmap(bm, null, mDst, mBitmapPaint);
        return true;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas c) {
        if (!mShown) return;
        if (mEditing) {
            // a light scrim while the layout is being edited
            c.drawColor(0x50000000);
        }
        Map<String, Bitmap> sk = sSkin;
        float bx = mStickBaseX, by = mStickBaseY;
        // the movement stick's base
        boolean selStick = mEditing && ("stick".equals(mDragGroup) || "stick".equals(mSelGroup));
        if (selStick || !drawSkin(c, sk, "stick_base", mStickPointer >= 0,
                              bx, by, mStickRadius * 2, mStickRadius * 2, 255)) {
            mFill.setColor(selStick ? 0xA0C9A55C : 0x40000000);
            c.drawCircle(bx, by, mStickRadius, mFill);
            c.drawCircle(bx, by, mStickRadius, mStroke);
        }
        float kx = bx, ky = by;
        if (mStickPointer >= 0) {
            float dx = mStickX - bx, dy = mStickY - by;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > mStickRadius) {
                dx = dx / len * mStickRadius;
                dy = dy / len * mStickRadius;
            }
            kx = bx + dx;
            ky = by + dy;
        }
        if (!drawSkin(c, sk, "stick_nub", mStickPointer >= 0,
                      kx, ky, mStickRadius, mStickRadius, 255)) {
            mFill.setColor(mStickPointer >= 0 ? 0xA0FFFFFF : 0x60FFFFFF);
            c.drawCircle(kx, ky, mStickRadius * 0.45f, mFill);
        }
        // the floating camera stick, drawn only while it is held; the swipe camera draws nothing
        if (mRStickPointer >= 0 && !sSwipe) {
            // cancelling the view's own alpha keeps both elements readable at any opacity setting
            int plainAlpha = Math.max(1, Math.min(255, Math.round(25.5f / Math.max(0.1f, getAlpha()))));
            // The colour alphas are divided by the view's alpha, so after the view's own alpha
            // they come out at about 25.5 and 102 of 255. At alpha 0.5, plainAlpha = 51, and times
            // 0.5 that is 25.5.
            int skinAlpha = Math.max(1, Math.min(255, Math.round(102f / Math.max(0.1f, getAlpha()))));
            if (!drawSkin(c, sk, "ring", false, mRBaseX, mRBaseY, mRRadius * 2, mRRadius * 2, skinAlpha)) {
                mFill.setColor(plainAlpha << 24);
                c.drawCircle(mRBaseX, mRBaseY, mRRadius, mFill);
                mStroke.setAlpha(plainAlpha);
                c.drawCircle(mRBaseX, mRBaseY, mRRadius, mStroke);
                // mStroke is shared with every other outline, so its alpha goes back to full.
                mStroke.setAlpha(255);
            }
            float dx = mRX - mRBaseX, dy = mRY - mRBaseY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > mRRadius) {
                dx = dx / len * mRRadius;
                dy = dy / len * mRRadius;
            }
            if (!drawSkin(c, sk, "stick_nub", true, mRBaseX + dx, mRBaseY + dy,
                          mRRadius, mRRadius, skinAlpha)) {
                mFill.setColor((plainAlpha << 24) | 0x00FFFFFF);
                c.drawCircle(mRBaseX + dx, mRBaseY + dy, mRRadius * 0.45f, mFill);
            }
        }
        for (Button b : mButtons) {
            boolean on = b.pressCount > 0;
            // in the editor the dragged or selected group is drawn as a highlighted plain button
            boolean sel = mEditing && (b.group.equals(mDragGroup) || b.group.equals(mSelGroup));
            // In the editor, selected groups skip the skin, so the highlight colour shows.
            if (sel || !drawSkin(c, sk, skinName(b.bit), on,
                              b.centerX, b.centerY, b.width, b.round ? b.width : b.height, 255)) {
                mFill.setColor(sel ? 0xC0C9A55C : on ? 0x90FFFFFF : 0x50000000);
                if (b.round) {
                    c.drawCircle(b.centerX, b.centerY, b.width / 2, mFill);
                    c.drawCircle(b.centerX, b.centerY, b.width / 2, mStroke);
                } else {
                    mRect.set(b.centerX - b.width / 2, b.centerY - b.height / 2,
                            b.centerX + b.width / 2, b.centerY + b.height / 2);
                    float br = Math.min(b.width, b.height) * 0.3f;
                    c.drawRoundRect(mRect, br, br, mFill);
                    c.drawRoundRect(mRect, br, br, mStroke);
                }
                mText.setColor(on ? 0xFF000000 : 0xFFFFFFFF);
                float ts = mText.getTextSize();
                // Labels over two characters, such as LOCK, are drawn at 70% size.
                if (b.label.length() > 2) mText.setTextSize(ts * 0.7f);
                c.drawText(b.label, b.centerX, b.centerY - (mText.descent() + mText.ascent()) / 2, mText);
                mText.setTextSize(ts);
            }
        }
        if (mEditing) drawEditor(c);
    }

    static native void nativeLog(String text);

    static native void nativeState(int bits, float lx, float ly, float rx, float ry);

    static native void nativeVisible(boolean on);

}
