/*
 * Draws a scaled-down keyboard preview from a Theme. When built as a background, it first paints a
 * dark rounded plate, then either the theme's photo clipped to that plate or the theme's own plate
 * color. Over that go four rows of 10, 9, 7 and 3 keys. Each key gets a gradient, an optional
 * outline and an optional underline, except the last bottom key, which is filled with the accent
 * color. set() swaps the theme and redraws, but the photo stays the one taken from the
 * constructor's theme.
 */
package com.velsaza.foxkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Little keyboard preview: dark body, translucent keys, accent pills. */
class MiniKb extends View {
    Theme theme;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    PhotoView photo;
    boolean bg;
    MiniKb(Context c, Theme th, boolean isBackground) {
        super(c); theme = th;
        bg = isBackground;
        // The photo is made only for a background preview, and only from this first theme's path,
        // blur and dim.
        if (bg && th.photo != null) photo = new PhotoView(c, th.photo, th.blur, th.dim);
    }
    void set(Theme th) { theme = th; invalidate(); }
    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        if (bg) {
            paint.setColor(0xFF0F1117); paint.setShader(null);
            cv.drawRoundRect(0, 0, w, h, 10 * dp, 10 * dp, paint);
            if (photo != null) {
                // The PhotoView is never attached to a parent, so it is laid out to this view's
                // size before each draw; that way its center-crop and dim fill the rounded clip.
                photo.layout(0, 0, (int) w, (int) h);
                cv.save();
                Path p = new Path();
                p.addRoundRect(0, 0, w, h, 10 * dp, 10 * dp, Path.Direction.CW);
                cv.clipPath(p); photo.draw(cv); cv.restore();
            } else if ((theme.kb >>> 24) > 0) {
                paint.setColor(theme.kb);
                cv.drawRoundRect(0, 0, w, h, 10 * dp, 10 * dp, paint);
            }
        }
        int[] rows = {10, 9, 7, 3};
        float pad = 6 * dp, gap = 2.5f * dp;
        // With dp = 1 and h = 100: (100 − 12 − 7.5) / 4 = 20.125 px per row.
        float rowH = (h - pad * 2 - gap * 3) / 4f;
        // The radius is capped at 12 dp and scaled by 0.45, so theme radius 30 gives 5.4 dp.
        float rx = Math.min(theme.radius, 12) * dp * 0.45f;
        float[] wBot = {1.2f, 4f, 1.2f};
        for (int r = 0; r < rows.length; r++) {
            float y = pad + r * (rowH + gap);
            // Three rows of equal-width keys; the bottom row uses weighted widths.
            float[] widths;
            if (r < 3) {
                int n = rows[r];
                widths = new float[n];
                for (int j = 0; j < n; j++) widths[j] = 1f;
            } else {
                widths = wBot;
            }
            float total = 0;
            for (float wt : widths) total += wt;
            // For the bottom row the weights total 6.4, so with w = 300 and dp = 1 a unit is (300
            // − 12 − 5) / 6.4 ≈ 44.2 px, and the middle key is about 177 px wide.
            float unit = (w - pad * 2 - gap * (widths.length - 1)) / total;
            float x = pad;
            for (int i = 0; i < widths.length; i++) {
                float kw = widths[i] * unit;
                boolean accent = r == 3 && i == 2;
                if (accent) {
                    paint.setShader(null); paint.setStyle(Paint.Style.FILL);
                    paint.setColor(theme.a1);
                    cv.drawRoundRect(x, y, x + kw, y + rowH, rx, rx, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setShader(new LinearGradient(0, y, 0, y + rowH, theme.k1, theme.k2, Shader.TileMode.CLAMP));
                    cv.drawRoundRect(x, y, x + kw, y + rowH, rx, rx, paint);
                    // The shader is cleared so that the outline and underline use their solid
                    // colors instead of the gradient.
                    paint.setShader(null);
                    if ((theme.border >>> 24) > 0) {
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp);
                        paint.setColor(theme.border);
                        cv.drawRoundRect(x, y, x + kw, y + rowH, rx, rx, paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                    if (theme.under != 0) {
                        paint.setColor(theme.under);
                        cv.drawRect(x + 1, y + rowH - dp, x + kw - 1, y + rowH, paint);
                    }
                }
                x += kw + gap;
            }
        }
    }
}
