/*
 * Builds a plain Activity whose content is a vertical LinearLayout holding one EditText, and a
 * KbService created through Robolectric. bind hands the field's input connection to the service
 * through startInput and onStartInputView, and adds the service's input view under the field the
 * first time. The static helpers find views by exact text, depth first; they touch a view by
 * dispatching synthetic events at its window centre through the root view, and they drive the main
 * looper. The Sounds helpers poll that class's static pool and id table between tests.
 */
package com.velsaza.foxkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/** Test helper: finds views by what they show and touches them the way a finger does, through
 *  their window; and a screen with one text field that the keyboard is bound to, as Android binds
 *  an input method when a field gets focus. */
class Ui {
    /**
     * Fields initialise in order: the activity must exist before the views that take it as their
     * context.
     */
    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    final Activity activity = controller.get();
    final EditText field = new EditText(activity);
    final KbService keyboard = Robolectric.buildService(KbService.class).create().get();
    final LinearLayout screen = new LinearLayout(activity);

    Ui() {
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(field);
        activity.setContentView(screen);
        field.requestFocus();
        bind("com.example.chat");
        // Window focus is given after binding, in the order a focused field and a shown keyboard
        // would reach the app.
        controller.windowFocusChanged(true);
        idle();
    }

    /** the field, as it is set up now, gets focus in the app with this package */
    void bind(String pkg) {
        EditorInfo info = new EditorInfo();
        // The field fills info from its own attributes; packageName is set afterwards so it is not
        // overwritten.
        InputConnection ic = field.onCreateInputConnection(info);
        info.packageName = pkg;
        ((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(ic, info);
        // The input view is added only while keyboard.root is null, so later calls to bind keep
        // the one view already on screen.
        if (keyboard.root == null) screen.addView(keyboard.onCreateInputView());
        keyboard.onStartInputView(info, false);
        idle();
    }

    String typed() { return field.getText().toString(); }

    /**
     * Each label is looked up again from keyboard.root after the previous tap, so keys relabelled
     * by a tap are found by their new text. A label that matches nothing yields null, and hold
     * then fails on it.
     */
    void tap(String... labels) { for (String l : labels) tap(text(keyboard.root, l)); }

    /** what SoundPool played of one sound style */
    static List<ShadowSoundPool.Playback> played(Context c, int style) {
        // The path must match the one Sounds loaded, for example style 2 gives
        // filesDir/snd_v1_2.wav.
        return shadowOf(Sounds.soundPool).getPathPlaybacks(new File(c.getFilesDir(), "snd_v1_" + style + ".wav").getPath());
    }

    /** waits for the loader thread of Sounds to load every clip */
    static void soundsLoaded() throws InterruptedException {
        // Polls at most 500 times, 20 ms apart, for about ten seconds. A nonzero id in the last
        // slot is taken as the sign that loading is done, and the method returns quietly when the
        // limit runs out.
        for (int i = 0; i < 500 && Sounds.ids[Sounds.NAMES.length - 1] == 0; i++) Thread.sleep(20);
    }

    /** a pool from an earlier test points at clips in a files dir that is gone: once its loader
     *  thread is done, the next Sounds.init makes a new one */
    static void resetSounds() throws InterruptedException {
        // When ids is set, the loader is waited for before the pool is dropped.
        if (Sounds.ids != null) soundsLoaded();
        Sounds.soundPool = null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Unlike idle, this also moves the clock forward, so delayed callbacks that fall due within ms
     * run.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** the first view under root that shows exactly this text, or null */
    static TextView text(View root, String s) {
        // The text must match in full; children are searched in index order, so the first match in
        // that order wins.
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = text(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Example: a view at (40, 100) in its window, sized 80×60, gives (80, 130).
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    static void touch(View any, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and metaState is 0; each event gets a fresh down time, even
        // the UP that ends a hold.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sent through the root view, the event is hit-tested by position, as a finger's is. It
        // reaches whatever view is on top at that point, not necessarily any.
        any.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** a finger down on v (scrolled into view first), held for ms, then lifted */
    static void hold(View v, long ms) {
        idle();   // lays out what was just built
        reveal(v);
        float[] c = centre(v);
        touch(v, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // While the finger is down, the clock moves ms forward so long-press style callbacks can
        // fire; tap passes 0, so only tasks already due run.
        idleFor(ms);
        touch(v, MotionEvent.ACTION_UP, c[0], c[1]);
        idle();
    }

    static void tap(View v) { hold(v, 0); }

    /** scroll the enclosing scroll view so v sits a third of the way down it */
    static void reveal(View v) {
        // Every ScrollView among the ancestors is scrolled, innermost first.
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (!(p instanceof ScrollView)) continue;
            // An empty rect at (0, 0) mapped into the scroll view gives v's top in its content. A
            // top of 900 in a 600-high view scrolls to 700.
            Rect r = new Rect();
            ((ScrollView) p).offsetDescendantRectToMyCoords(v, r);
            ((ScrollView) p).scrollTo(0, r.top - ((ScrollView) p).getHeight() / 3);
        }
    }
}
