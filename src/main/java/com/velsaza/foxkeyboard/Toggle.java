/*
 * Draws a pill-shaped switch whose knob position and track colour both follow pos, a 0..1 float.
 * Each click flips on, runs cb once if set, and starts a ValueAnimator that walks pos toward 1 or
 * 0 over dur milliseconds. Every frame it stores the value and calls invalidate, so onDraw
 * repaints from pos alone.
 */
package com.velsaza.foxkeyboard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Animated on/off switch: translucent white track when off, red when on.
 *  Colors are derived per frame from one float, so a state change is a
 *  smooth cross-fade. */
class Toggle extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean on;
    float pos;                 // 0 = off .. 1 = on — also the fade parameter
    /**
     * Animation length in milliseconds. It is read at each click, so a new value takes effect from
     * the next tap.
     */
    long dur = 200;
    /**
     * Optional listener that runs on every click, right after the state flips. Null means nothing
     * runs.
     */
    Runnable cb;
    Toggle(Context c, boolean initial) {
        super(c);
        on = initial;
        pos = initial ? 1f : 0f;
        // The state flips and cb runs at the start of the animation, so the callback sees the new
        // value while the knob is still moving.
        setOnClickListener(v -> {
            on = !on;
            // Starting from the current pos lets a rapid second tap reverse smoothly mid-slide.
            ValueAnimator a = ValueAnimator.ofFloat(pos, on ? 1f : 0f);
            a.setDuration(dur);
            a.addUpdateListener(an -> {
                pos = (float) an.getAnimatedValue();
                invalidate();
            });
            a.start();
            if (cb != null) cb.run();
        });
    }
    @Override protected void onDraw(Canvas cv) {
        // r is half the height, so the rounded rectangle below has semicircular ends and forms a
        // full pill.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        // Track fades from translucent white (off) to opaque red (on).
        paint.setColor(Color.argb((int) (60 + 195 * pos),
                (int) (255 - 7 * pos), (int) (255 - 142 * pos), (int) (255 - 142 * pos)));
        // Below pos 1 this replaces the color above, starting from alpha 40. Both end at opaque
        // (248, 113, 113) when pos reaches 1.
        if (pos < 1) {
            paint.setColor(Color.argb((int) (40 + 215 * pos),
                    255 - (int) (7 * pos), 255 - (int) (142 * pos), 255 - (int) (142 * pos)));
        }
        cv.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        // 3dp is converted to pixels through density. At density 2, a view 40px tall gives r = 20
        // and knobR = 20 − 6 = 14.
        float knobR = r - 3 * getResources().getDisplayMetrics().density;
        // The knob centre travels from r to w − r and is inset 3dp from the track edge.
        cv.drawCircle(r + pos * (w - 2 * r), r, knobR, paint);
    }
}
