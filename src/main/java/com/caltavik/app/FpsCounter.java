/*
 * Shows a framerate overlay above the activity in its own panel window, built on the UI thread
 * once the decor view has a window token. apply() records the wanted mode and rebuilds or removes
 * the overlay. add() builds the view tree and starts two main-looper runnables, and remove() stops
 * them and takes the window down. The static fields are the state those ticks read: sTick turns
 * the change in the native frame count over elapsed time into an FPS figure, and sGraphTick pulls
 * frame-time series into the Graph every 100 ms.
 */
package com.caltavik.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

// Overlay with the framerate readout: a semi-transparent TextView in a
// WindowManager panel window, updated from a 500 ms tick on the main looper.
// In graph mode a frame-time graph below it is refreshed from native data.
public final class FpsCounter {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static TextView sView;
    private static Graph sGraph;
    private static View sRoot;
    private static int sWanted; // 0 = hidden, 1 = FPS, 2 = graph
    private static long sLastFrames, sLastNs;

    private FpsCounter() {}

    /**
     * Any string other than "1" or "2", null included, maps to 0, which hides the overlay.
     */
    static int mode(String v) {
        if ("2".equals(v)) return 2;
        if ("1".equals(v)) return 1;
        return 0;
    }

    public static void apply(Activity a, int mode) {
        a.runOnUiThread(() -> {
            // add() returns early while sView is set, so a switch between modes 1 and 2 has to
            // remove first to get the other view tree. Re-applying the same nonzero mode keeps the
            // overlay that is already up.
            if (mode != sWanted || mode == 0) remove(a);
            sWanted = mode;
            if (mode > 0) add(a, 0);
        });
    }

    private static void add(Activity a, int attempt) {
        if (sView != null || sWanted == 0) return;
        View decor = a.getWindow().getDecorView();
        // addView needs the token, so the call is retried every 100 ms up to 50 times, about 5
        // seconds, then dropped. Each retry re-checks sWanted at the top, so a later apply(a, 0)
        // ends pending attempts.
        if (decor.getWindowToken() == null) { // window not up yet — retry softly
            if (attempt < 50)
                sHandler.postDelayed(() -> add(a, attempt + 1), 100);
            return;
        }

        final float dp = a.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(a);
        tv.setText("— FPS");
        tv.setTextSize(12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(0xFFF2E3B6);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(Math.round(8 * dp), Math.round(2 * dp),
                Math.round(8 * dp), Math.round(2 * dp));
        GradientDrawable box = new GradientDrawable();
        box.setColor(0x99000000); // 60% black
        box.setCornerRadius(6 * dp);

        View root;
        Graph graph = null;
        // In graph mode the rounded background moves to a vertical column holding the label above
        // a 200×56 dp graph. Otherwise the label carries the background itself.
        if (sWanted == 2) {
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(Math.round(6 * dp), Math.round(2 * dp),
                    Math.round(6 * dp), Math.round(4 * dp));
            col.setBackground(box);
            col.addView(tv);
            graph = new Graph(a, dp);
            col.addView(graph, new LinearLayout.LayoutParams(
                    Math.round(200 * dp), Math.round(56 * dp)));
            root = col;
        } else {
            tv.setBackground(box);
            root = tv;
        }

        // The not-focusable and not-touchable flags let input pass to the activity underneath the
        // panel.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // A panel window type needs the token of the window it sits on, here the activity's decor.
        lp.token = decor.getWindowToken();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = Math.round(4 * dp);
        // Short-edges mode lets the panel extend into a display cutout along the top edge.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        try {
            a.getWindowManager().addView(root, lp);
        } catch (Exception e) {
            Log.w("CaltaVik", "fps counter: could not add the overlay", e);
            // On failure no static is set, so sView stays null and a later apply() can try again.
            return;
        }
        sRoot = root;
        sView = tv;
        sGraph = graph;
        // Zeroing the timestamp makes the first tick only record a baseline, so "— FPS" stays
        // until the tick 500 ms later.
        sLastNs = 0;
        // Removing before posting keeps at most one pending copy of each runnable.
        sHandler.removeCallbacks(sTick);
        sHandler.post(sTick);
        sHandler.removeCallbacks(sGraphTick);
        if (graph != null) sHandler.post(sGraphTick);
    }

    private static void remove(Activity a) {
        sHandler.removeCallbacks(sTick);
        sHandler.removeCallbacks(sGraphTick);
        // Callbacks are cleared even when no overlay exists, so a stale tick chain cannot outlive
        // a hide.
        if (sRoot == null) return;
        try {
            a.getWindowManager().removeView(sRoot);
        } catch (Exception e) {
            Log.w("CaltaVik", "fps counter: could not remove the overlay", e);
        }
        sRoot = null;
        sView = null;
        sGraph = null;
    }

    private static final Runnable sTick = new Runnable() {
        @Override public void run() {
            if (sView == null) return;
            long frames = sLastFrames;
            // If the native call throws, this interval counts as 0 frames.
            try { frames = SettingsMenu.nativeFrames(); } catch (Throwable t) {}
            long now = SystemClock.elapsedRealtimeNanos();
            if (sLastNs != 0 && now > sLastNs) {
                // Example: 30 more frames over 500,000,000 ns gives 30 × 1e9 / 5e8 = 60 FPS. The
                // now > sLastNs guard keeps the divisor positive.
                double fps = (frames - sLastFrames) * 1e9 / (now - sLastNs);
                // Graph mode gets the full frame-time readout in the pill.
                sView.setText(sGraph != null ? sGraph.label(fps)
                        : String.format(Locale.ROOT, "%.0f FPS", fps));
            }
            sLastFrames = frames;
            sLastNs = now;
            // The tick reschedules itself, and the chain stops only through remove() or a null
            // sView.
            sHandler.postDelayed(this, 500);
        }
    };

    private static final Runnable sGraphTick = new Runnable() {
        @Override public void run() {
            if (sGraph == null) return;
            sGraph.refresh();
            sHandler.postDelayed(this, 100); // ~10 Hz redraw
        }
    };

    // Scrolling frame-time graph of two native series of per-frame times in
    // milliseconds: game (white) and screen (orange). The Y axis runs from 0
    // to the larger of 50 ms and 3× the current median, so a healthy line
    // reads flat and spikes are visible as spikes.
    private static final class Graph extends View {
        /**
         * A ring of N samples per series, matching the array sizes below.
         */
        private static final int N = 240; // 4 s at 60 fps
        private final float mDp;
        private final float[] mGame = new float[N];
        private final float[] mScreen = new float[N];
        /**
         * The counts returned by the native calls, used as the number of valid entries in each
         * array.
         */
        private int mGameN, mScreenN;
        private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mGrid = new Paint();
        private final Path mPath = new Path();
        /**
         * 16.67 ms is one 60 Hz frame, kept until a series has more than 10 samples.
         */
        private float mTarget = 16.67f; // median frame time in ms

        Graph(Activity a, float dp) {
            super(a);
            mDp = dp;
            mLine.setStyle(Paint.Style.STROKE);
            mLine.setStrokeWidth(1.5f * dp);
            mLine.setStrokeJoin(Paint.Join.ROUND);
            mGrid.setColor(0x50FFFFFF);
            mGrid.setStrokeWidth(Math.max(1f, 0.75f * dp));
        }

        void refresh() {
            try {
                mGameN = SettingsMenu.nativeFrameGraph(0, mGame);
                mScreenN = SettingsMenu.nativeFrameGraph(1, mScreen);
            } catch (Throwable t) {
                mGameN = mScreenN = 0;
            }
            // Target = median of the screen series (fall back to the game
            // series), at least 4 ms.
            float[] s = mScreenN > 10 ? mScreen : mGame;
            int n = mScreenN > 10 ? mScreenN : mGameN;
            // Example: with n = 11, sorted tmp[5] is the middle value. For an even n, n / 2 picks
            // the upper of the two middle values. The 4 ms floor keeps the axis and the stutter
            // threshold from collapsing.
            if (n > 10) {
                float[] tmp = Arrays.copyOf(s, n);
                Arrays.sort(tmp);
                mTarget = Math.max(4f, tmp[n / 2]);
            }
            invalidate();
        }

        String label(double fps) {
            // The stutter count (frames over 1.5× the median) and worst spike
            // name what the FPS number hides.
            float[] s = mScreenN > 0 ? mScreen : mGame;
            // This uses the screen series as soon as it has any sample, while refresh() needs more
            // than 10 before the median comes from it.
            int n = mScreenN > 0 ? mScreenN : mGameN;
            int spikes = 0;
            float worst = 0f;
            for (int i = 0; i < n; i++) {
                // Example: a median of 16.67 ms gives a 25 ms threshold, so a 33 ms frame counts
                // as one stutter.
                if (s[i] > mTarget * 1.5f) spikes++;
                worst = Math.max(worst, s[i]);
            }
            return String.format(Locale.ROOT,
                    "%.0f FPS · %.1f ms · %d stutter%s · worst %.0f ms",
                    fps, mTarget, spikes, spikes == 1 ? "" : "s", worst);
        }

        @Override protected void onDraw(Canvas c) {
            final float w = getWidth(), h = getHeight();
            // Example: a median of 10 ms gives top = 50, and a median of 30 ms gives top = 90, so
            // the median line sits at most one third up.
            final float top = Math.max(50f, mTarget * 3f); // fixed Y axis
            for (int k = 1; k <= 2; k++) { // reference lines at 1× and 2× median
                // With top = 50 and a 16.67 ms median, the 1× line falls a third of the height
                // above the bottom and the 2× line two thirds above it.
                float y = h - (mTarget * k) * h / top;
                c.drawLine(0, y, w, y, mGrid);
            }
            plot(c, mGame, mGameN, 0xE0FFFFFF, w, h, top);
            plot(c, mScreen, mScreenN, 0xFFE8B84A, w, h, top);
        }

        private void plot(Canvas c, float[] v, int n, int color,
                float w, float h, float top) {
            if (n < 2) return;
            mLine.setColor(color);
            mPath.reset();
            // Spacing is fixed by N rather than n, so a full buffer spans the whole width and a
            // shorter series fills only the right part.
            final float dx = w / (N - 1);
            final int first = Math.max(0, n - N); // right edge = newest
            for (int i = first; i < n; i++) {
                // The newest sample (i = n - 1) lands at x = w, and older samples step left by dx.
                float x = w - (n - 1 - i) * dx;
                // Values above top are clamped to the top edge instead of being drawn outside the
                // view.
                float y = h - Math.min(v[i], top) * h / top;
                if (i == first) mPath.moveTo(x, y); else mPath.lineTo(x, y);
            }
            c.drawPath(mPath, mLine);
        }
    }
}
