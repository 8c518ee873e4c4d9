/*
 * Shows a pill-shaped overlay in the status bar for three seconds, with a sun or crescent glyph
 * and a mode label. send broadcasts the mode to the SystemUI package. show runs on the main
 * thread, finds a visible status-bar window on the default display, and hands it to attach. attach
 * computes the pill's bounds with bounds, adds a Pill drawable to that window's overlay and
 * schedules dismiss. Only one pill exists at a time, held in the static host and current fields,
 * which are touched from the main-thread handler.
 */
package io.github.melvidex.yinswitch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

final class IslandHint {
    static final String ACTION = "io.github.melvidex.yinswitch.PILL";
    /**
     * Display time in milliseconds before the pill is removed.
     */
    static final int DURATION = 3000;
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so removeCallbacks in dismiss cancels the exact timer posted by
     * attach.
     */
    private static final Runnable remove = IslandHint::dismiss;
    private static View host;
    private static Pill current;

    /**
     * Returns false when the view is too small. Otherwise any existing pill and its timer are
     * removed first, so a repeated hint replaces the old one and restarts the three seconds.
     */
    static boolean attach(View root, int mode) {
        try {
            WindowInsets insets = root.getRootWindowInsets();
            Rect cutout = insets == null || insets.getDisplayCutout() == null ?
                    null : insets.getDisplayCutout().getBoundingRectTop();
            float dp = root.getResources().getDisplayMetrics().density;
            Rect target = bounds(root.getWidth(), root.getHeight(), dp, cutout);
            if (target.isEmpty()) return false;
            dismiss();
            Pill pill = new Pill(mode == 1, dp);
            pill.setBounds(target);
            current = pill;
            host = root;
            root.getOverlay().add(pill);
            ui.postDelayed(remove, DURATION);
            return true;
        } catch (Throwable ignored) {
            dismiss();
            return false;
        }
    }

    /**
     * With density 3, a 1080x90 view and no cutout, the bar is 318 wide and 90 tall: centerX 540,
     * centerY min(45, 54) = 45, giving Rect(381, 0, 699, 90). A centered cutout 150 wide would
     * widen the bar to min(357, 150 + 216) = 357.
     */
    static Rect bounds(int width, int height, float dp, Rect cutout) {
        // Views narrower than 155dp or shorter than 20dp get an empty rect, which attach treats as
        // "don't show".
        if (width < 155 * dp || height < 20 * dp) return new Rect();
        int barHeight = Math.min(Math.round(30 * dp), height);
        int minWidth = Math.round(106 * dp);
        int maxWidth = Math.round(119 * dp);
        int centerX = width / 2;
        int centerY = Math.min(height / 2, Math.round(18 * dp));
        int barWidth = minWidth;
        // The cutout is followed only when its center lies within a sixth of the width from the
        // screen center; off-center cutouts leave the pill centered.
        if (cutout != null && !cutout.isEmpty() &&
                Math.abs(cutout.centerX() - centerX) < width / 6) {
            centerX = cutout.centerX();
            centerY = cutout.centerY();
            barWidth = Math.max(barWidth,
                    Math.min(maxWidth, cutout.width() + Math.round(72 * dp)));
        }
        // Clamping keeps the bar fully inside the view even when the cutout sits near an edge.
        int left = Math.max(0, Math.min(width - barWidth, centerX - barWidth / 2));
        int top = Math.max(0, Math.min(height - barHeight, centerY - barHeight / 2));
        return new Rect(left, top, left + barWidth, top + barHeight);
    }

    static void dismiss() {
        ui.removeCallbacks(remove);
        try {
            // Removal errors are swallowed so both fields are always cleared afterwards.
            if (host != null && current != null) host.getOverlay().remove(current);
        } catch (Throwable ignored) {
        }
        host = null;
        current = null;
    }

    static void send(Context context, int mode) {
        // Only modes 0 and 1 are sent; other values are dropped silently.
        if (mode != 0 && mode != 1) return;
        try {
            // setPackage limits delivery to SystemUI, and the elapsed-realtime extra tells the
            // receiver when the hint was sent.
            context.sendBroadcast(new Intent(ACTION).setPackage("com.android.systemui")
                    .putExtra("mode", mode)
                    .putExtra("when", SystemClock.elapsedRealtime()));
        } catch (RuntimeException ignored) {
        }
    }

    static void show(Context context, int mode) {
        if (mode != 0 && mode != 1) return;
        ui.post(() -> {
            try {
                PowerManager power = context.getSystemService(PowerManager.class);
                // No pill is shown while the screen is off or in landscape.
                if (power == null || !power.isInteractive() ||
                        context.getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE) return;
                // Uses the first status-bar-type window on the default display that attach
                // accepts; views that are detached, hidden or not in a window manager layout are
                // skipped.
                for (View root : WindowInspector.getGlobalWindowViews()) {
                    if (!root.isAttachedToWindow() || !root.isShown() ||
                            root.getWindowVisibility() != View.VISIBLE ||
                            root.getDisplay() == null ||
                            root.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY ||
                            !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                    if (params.type == WindowManager.LayoutParams.TYPE_STATUS_BAR &&
                            attach(root, mode)) return;
                }
            } catch (Throwable ignored) {
                dismiss();
            }
        });
    }

    /**
     * True from a successful attach until dismiss runs.
     */
    static boolean visible() { return current != null; }

    static final class Pill extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean night;
        final float dp;

        Pill(boolean night, float dp) {
            this.night = night;
            this.dp = dp;
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerY = bounds.exactCenterY();
            float height = bounds.height();
            // Glyph and text scale follow density but shrink when the bar is shorter than 27dp: at
            // density 3 with height 90, height / 27 is about 3.33, so the scale stays 3.
            float scale = Math.min(dp, height / 27f);
            float iconX = bounds.left + 20 * dp;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    height / 2f, height / 2f, paint);
            if (!night) {
                paint.setColor(0xffffcd65);
                canvas.drawCircle(iconX, centerY, 4.35f * scale, paint);
                paint.setStrokeWidth(1.35f * scale);
                // Eight rays 45 degrees apart, each running from 6 to 7.7 scaled units out from
                // the sun's center.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4d;
                    float cos = (float) Math.cos(angle) * scale;
                    float sin = (float) Math.sin(angle) * scale;
                    canvas.drawLine(iconX + cos * 6f, centerY + sin * 6f,
                            iconX + cos * 7.7f, centerY + sin * 7.7f, paint);
                }
            } else {
                paint.setColor(0xffbccfff);
                canvas.drawCircle(iconX, centerY, 7.1f * scale, paint);
                // A black circle offset up and right over the pale disc cuts it into a crescent,
                // and a small dot is added beside it.
                paint.setColor(0xff000000);
                canvas.drawCircle(iconX + 3.45f * scale, centerY - 2.95f * scale,
                        6.45f * scale, paint);
                paint.setColor(0xffdee9ff);
                canvas.drawCircle(iconX + 5.4f * scale, centerY - 4.9f * scale,
                        1.05f * scale, paint);
            }
            paint.setColor(0xfff6f7fa);
            paint.setTextSize(12.1f * scale);
            // Offsetting by half of ascent plus descent centers the label's glyphs vertically on
            // the bar.
            float baseline = centerY - (paint.ascent() + paint.descent()) * .5f;
            canvas.drawText(night ? "深色" : "浅色", bounds.right - 22 * dp, baseline, paint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
