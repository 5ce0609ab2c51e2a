/*
 * Runs an input method that draws its own keyboard view tree, handles every key touch itself,
 * types into the focused field, and keeps a clipboard history and a learned-word list in shared
 * preferences. onCreate loads the saved pins, clips and learned words and hooks the preference and
 * clipboard listeners. onStartInputView classifies the field, restores the per-app language and
 * calls build, which refills the view tree from the settings and the shared mode, panel and shift
 * state. Each key carries a KeyHandler tag; the root view sends every touch to touchKeys, which
 * finds the key by geometry and calls its down and up callbacks. Typing goes through type, which
 * commits text, feeds the suggestion bar and learning, and clears one-shot shift. Nearly every
 * state change ends in rebuild, so any state that affects layout must be set before that call.
 */
package com.velsaza.foxkeyboard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

// ════════════════════════════════════════════════════════════════════
//  Keyboard service + adaptive UI: themes, photo, glow keys, ripples
// ════════════════════════════════════════════════════════════════════
public class KbService extends InputMethodService {

    /**
     * Mode values double as language values: mode holds any of the three, while lang only ever
     * holds LANG_EN or LANG_AR so that SYM has a letter layout to return to.
     */
    static final int LANG_EN = 0, LANG_AR = 1, SYM = 2;                 // keyboard modes
    /**
     * Sound groups passed to playSound; each group reads its own sound preference key.
     */
    static final int SND_LETTER = 0, SND_SPACE = 1, SND_SPECIAL = 2;    // key sound groups

    static final String LAT = "abcdefghijklmnopqrstuvwxyz";
    /**
     * English letter rows, top to bottom; keys() makes one key per character, and the shift key
     * and middle-row padding are added only in this mode.
     */
    static final String[] EN = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    /**
     * Arabic letter rows used when mode is LANG_AR; they get no shift key and no row padding.
     */
    static final String[] AR = {"\u0636\u0635\u062b\u0642\u0641\u063a\u0639\u0647\u062e\u062d\u062c",
            "\u0634\u0633\u064a\u0628\u0644\u0627\u062a\u0646\u0645\u0643\u0637",
            "\u0630\u0621\u0624\u0631\u0649\u0629\u0648\u0632\u0638\u062f"};
    /**
     * Symbol rows shown when mode is SYM; each string yields one key per character, so the escaped
     * quote and backslash each make a single key.
     */
    static final String[] SYMBOLS = {"@#$_&-+()/", "*\"':;!?%=", "<>[]{}\\^~|"};
    // emoji category tabs
    static final String[] EMOJI_TABS = {"\ud83d\ude00", "\ud83d\udc4b", "\u2764\ufe0f", "\ud83d\udc36", "\ud83c\udf54",
            "\u26bd", "\ud83d\ude97", "\ud83d\udca1", "\ud83c\udff3\ufe0f"};
    /**
     * Filled lazily by emList and kept for the life of the process across service instances; keyed
     * by the tab index in EMOJI_TABS.
     */
    static final HashMap<Integer, ArrayList<String>> EMOJI_CACHE = new HashMap<>();   // category → emoji the font can draw

    /**
     * Reloaded from prefs on every build; fill, key and the panels all read it, so it must be set
     * before any view is created.
     */
    Theme theme;
    /**
     * Editor info of the field being typed into; enter and setLang read it, and it stays null
     * until the first onStartInputView.
     */
    EditorInfo editorInfo;
    /**
     * Set in onStartInputView; checked by the clipboard capture, the suggestion bar and word
     * learning.
     */
    boolean passwordField;   // current field is a password — never learn/store from it
    /**
     * One root view reused across rebuilds; only its children are replaced.
     */
    FrameLayout root;
    /**
     * panel 0 shows the keys, 1 the emoji panel and 2 the clipboard panel; mode picks which rows
     * keys() draws.
     */
    int mode = LANG_EN, panel = 0;
    /**
     * shift upper-cases only the next English letter; caps keeps it on until shift is tapped
     * again.
     */
    boolean shift, caps;
    /**
     * Wall-clock time of the last shift tap, used by doShift's double-tap window.
     */
    long lastShift;
    /**
     * Index into EMOJI_TABS of the category shown; kept across rebuilds so the panel reopens on
     * the same tab.
     */
    int emojiCategory = 0;
    Bitmap photo;

    SharedPreferences prefs;
    /**
     * Display density for dp(); set in onCreate before any view is built.
     */
    float density;

    /**
     * Loads persisted state before any view exists: learned words are stored as lines of
     * word:count, pins and clips as JSON arrays, and a parse failure leaves that list partly or
     * wholly empty.
     */
    @Override public void onCreate() {
        super.onCreate();
        Sounds.init(this);
        density = getResources().getDisplayMetrics().density;
        // Settings, history, pins and learned words all live in this one private preferences file.
        prefs = getSharedPreferences("p", MODE_PRIVATE);
        clipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Global language fallback; onStartInputView replaces it with the per-app value.
        lang = prefs.getInt("lang", LANG_EN);
        // Text the user chose to keep out of the history; grabClip skips it until a different clip
        // arrives.
        disabledClip = prefs.getString("clipdis", "");
        try { JSONArray ja = new JSONArray(prefs.getString("pins", "[]"));
            for (int i = 0; i < ja.length(); i++) pins.add(ja.getString(i)); } catch (Exception ignored) {}
        try { String[] lines = prefs.getString("learn", "").split("\n");
            // Splitting at the last colon lets a word itself contain colons: "a:b:3" gives word
            // "a:b" with count 3. A line with no colon or a colon at index 0 is skipped, and a
            // non-numeric count throws into the outer catch so the lines after it are not read.
            for (String ln : lines) { int c = ln.lastIndexOf(':'); if (c > 0) learn.put(ln.substring(0, c), Integer.parseInt(ln.substring(c+1))); } } catch (Exception ignored) {}
        try { JSONArray ja2 = new JSONArray(prefs.getString("clips", "[]"));
            // At most 20 saved clips are restored, matching the history cap.
            for (int i = 0; i < ja2.length() && i < 20; i++) clips.add(ja2.getString(i)); } catch (Exception ignored) {}
        // Changes made in the settings screen reach the keyboard through prefL.
        prefs.registerOnSharedPreferenceChangeListener(prefL);
        // record every new clipboard entry into the history
        clipMgr.addPrimaryClipChangedListener(clipL = () -> {
            // Only the first clip item is read, coerced to text; missing or empty text is ignored.
            try {
                // Password fields never feed the history, even when the copy happens while one is
                // focused.
                if (passwordField || !clipMgr.hasPrimaryClip()) return;
                CharSequence cs = clipMgr.getPrimaryClip().getItemAt(0).coerceToText(this);
                if (cs == null || cs.length() == 0) return;
                String s = cs.toString();
                // A real new copy lifts any earlier disable, in memory and in prefs, before the
                // pin check runs.
                disabledClip = ""; prefs.edit().putString("clipdis", "").apply();
                if (pins.contains(s)) return;   // pinned entries stay where they are
                // Removing first and then inserting at index 0 moves an existing entry to the top
                // instead of duplicating it; the loop below drops entries past the twentieth.
                clips.remove(s); clips.add(0, s);
                while (clips.size() > 20) clips.remove(20);
                saveClips();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Persists the whole history as a JSON array of strings, newest first; apply writes in the
     * background.
     */
    void saveClips() {
        JSONArray ja = new JSONArray(); for (String c : clips) ja.put(c);
        prefs.edit().putString("clips", ja.toString()).apply();
    }

    /** pull whatever is currently on the clipboard into history  (not in password fields,
        and not if the user disabled the current clip) */
    void grabClip() {
        // Unlike the clipboard listener, this path honours disabledClip and never clears it, so a
        // cleared or removed clip is not re-added just because the keyboard reopens.
        try {
            if (passwordField || !clipMgr.hasPrimaryClip()) return;
            CharSequence cs = clipMgr.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (cs == null || cs.length() == 0) return;
            String s = cs.toString();
            if (pins.contains(s) || s.equals(disabledClip)) return;
            // Already at the top: nothing moves and nothing is written.
            if (!clips.isEmpty() && clips.get(0).equals(s)) return;
            clips.remove(s); clips.add(0, s);
            while (clips.size() > 20) clips.remove(20);
            saveClips();
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels, rounding to nearest: 44 dp at density 2.75 is 121 + 0.5 = 121.5,
     * truncated to 121.
     */
    int dp(float v) { return (int) (v * density + 0.5f); }

    /**
     * The same root is returned on each call, since build reuses it.
     */
    @Override public View onCreateInputView() { return build(); }
    /**
     * Keeps the keyboard out of fullscreen extract mode so the app's own field stays visible above
     * it.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        editorInfo = info;
        // The class and variation masks split inputType; a text password field, for example, has
        // class TEXT and variation PASSWORD.
        int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        int var = info.inputType & InputType.TYPE_MASK_VARIATION;
        // Any of the three text password variations, or a numeric password, marks the field as a
        // password.
        passwordField = (cls == InputType.TYPE_CLASS_TEXT &&
                (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (cls == InputType.TYPE_CLASS_NUMBER && var == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Each new field starts on the key panel with shift and caps off.
        panel = 0; shift = false; caps = false;
        grabClip();   // pick up anything the user just copied
        // restore this app's language (per-app remembered)
        String pkg = info.packageName == null ? "" : info.packageName;
        // Looks up the per-app key first, then the global key, then English; a field with no
        // package uses the key "lang_" with nothing after it.
        lang = prefs.getInt("lang_" + pkg, prefs.getInt("lang", LANG_EN));
        // Guards against a stored SYM or stray value, since lang must name a letter layout.
        if (lang != LANG_EN && lang != LANG_AR) lang = LANG_EN;
        // Number and phone fields open on the symbol layout, which still has the number row; lang
        // stays as loaded so "abc" returns to it.
        if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE) mode = SYM;
        else mode = lang;
        // Rebuilds so the new mode, panel and password state show at once.
        build();
    }

    // ── sound + haptic ──
    void playSound(int which) {
        // All sound is off when snd_on is false, whatever the group settings say.
        if (!prefs.getBoolean("snd_on", true)) return;
        // Letters default to sound 0, space to 6 and other keys to 2. A stored -1 for space means
        // follow the letter sound, and any other negative value means silence; e.g. snd_s = -1
        // with snd_l = 3 plays sound 3.
        int s = which == SND_LETTER ? prefs.getInt("snd_l", 0)
              : which == SND_SPACE ? prefs.getInt("snd_s", 6) : prefs.getInt("snd_d", 2);
        if (which == SND_SPACE && s == -1) s = prefs.getInt("snd_l", 0);   // follow the letters sound
        if (s < 0) return;
        // Volume is stored as a percent, so the default 60 becomes 0.6.
        float vol = prefs.getInt("snd_vol", 60) / 100f;
        Sounds.play(this, s, vol);
    }
    void vibrate(View v) {
        if (prefs.getBoolean("vib", true)) {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); }
    }

    // ─────────────────────────── build ui ───────────────────────────
    View build() {
        // Theme indexes from 100 up select a user design (100 gives design 0); lower values index
        // the built-in list, clamped to its last entry.
        int tidx = prefs.getInt("theme", 0);
        theme = null;
        if (tidx >= 100) theme = Designs.get(this, tidx - 100);
        // Falls back to the first built-in theme when a design cannot be loaded; e.g. index 103
        // with no design 3 yields Theme.ALL[0].
        if (theme == null) theme = Theme.ALL[Math.min(tidx >= 100 ? 0 : tidx, Theme.ALL.length - 1)];
        // Every look setting is re-read here, so a rebuild is what applies a preference change.
        ripplesOn = prefs.getBoolean("ripple", false);
        sugOn = prefs.getBoolean("sugg", false);
        // ktrans is a percent: 40 becomes 0.4 for applyAlpha.
        keyTrans = prefs.getInt("ktrans", 0) / 100f;
        keyFont = fontOf(prefs.getInt("kfont", 0));
        rippleStyle = prefs.getInt("fx", 0);
        arabicFont = arFont(prefs.getInt("kar", 0));
        kdeco = prefs.getInt("kdeco", 0);
        kvis = prefs.getInt("kvis", 100);

        // touches on keys are handled by touchKeys() before normal dispatch
        if (root == null) root = new FrameLayout(this) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                // A false return hands the touch to normal dispatch, so toolbar, panel and
                // suggestion views still receive it.
                if (touchKeys(ev)) return true;   // a key press is in progress — we own it
                return super.dispatchTouchEvent(ev);
            }
            // fixed height: taller when the suggestion bar is on
            @Override protected void onMeasure(int ws, int hs) {
                // Height is forced to 342 dp with suggestions and 306 dp without, whatever the
                // parent offers; width follows the parent's spec.
                super.onMeasure(ws, View.MeasureSpec.makeMeasureSpec(dp(sugOn ? 342 : 306), View.MeasureSpec.EXACTLY));
            }
        };
        // Clearing first keeps repeated builds from stacking layers on top of old ones.
        root.removeAllViews();
        // Opaque base colour under the optional photo and the keyboard surface.
        root.setBackgroundColor(0xFF0B0C10);
        // ── photo background (with blur) + keyboard-over-photo frosted surface ──
        if (theme.photo != null) {
            root.addView(new PhotoView(this, theme.photo, theme.blur, theme.dim),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        View kbBg = new View(this);
        // The theme's keyboard colour, faded by the transparency setting, lets a photo behind it
        // show through.
        kbBg.setBackgroundColor(applyAlpha(theme.kb));
        root.addView(kbBg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(4), dp(6), dp(4), dp(8));
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Children stack top to bottom: toolbar, then the suggestion bar on the key panel only,
        // then the keys or a panel.
        col.addView(toolbar());
        // Reset so updateSuggestions does nothing unless sugBar makes fresh chips in this build.
        sugViews = null;
        if (sugOn && panel == 0) col.addView(sugBar());
        if (panel == 1) col.addView(emojiPanel());
        else if (panel == 2) col.addView(clipPanel());
        else keys(col);
        // The ripple overlay is added last so it draws above the keys; it stays null when ripples
        // are off, which key handlers check.
        ripples = null;
        if (ripplesOn) {
            ripples = new Ripples(this, rippleStyle);
            root.addView(ripples, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Fills the fresh chips from the text before the cursor.
        if (sugOn) updateSuggestions();
        return root;
    }

    void rebuild() { build(); }

    // ─────────────────────────── keys ───────────────────────────
    void setLang(int l) {
        // Sets both the shown mode and the remembered language; the caller must still rebuild.
        mode = l; lang = l;
        String pkg = editorInfo != null && editorInfo.packageName != null ? editorInfo.packageName : "";
        // Writes the global default and the per-app key in one edit, so an app with no saved
        // choice inherits the last one used.
        prefs.edit().putInt("lang", l).putInt("lang_" + pkg, l).apply();   // remembered per app
    }
    /**
     * Scales the colour's own alpha by 1 - 0.9 × keyTrans, so full transparency still leaves a
     * tenth. Example: alpha 0xFF with keyTrans 0.5 gives (1 - 0.45) × 255 = 140.25, stored as 140.
     */
    int applyAlpha(int color) {   // keyboard transparency setting blended in
        if (keyTrans <= 0f) return color;
        int base = color >>> 24, drop = (int) ((1f - keyTrans * 0.9f) * base);
        return (drop << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Styling values loaded by build; every key reads them, so they must be set before keys()
     * runs.
     */
    Typeface keyFont;   Typeface arabicFont;   int kdeco; float keyTrans;
    int kvis = 100;              // key label visibility %
    /**
     * Pointer ids currently pressing a key; touchKeys adds on down, and pointer-up or releaseAll
     * removes them.
     */
    SparseArray<KeyHandler> held = new SparseArray<>();   // pointer id → held key

    /** Arabic key fonts from the assets; some of them are variable fonts loaded at a fixed weight. */
    static final HashMap<Integer, Typeface> fontCache = new HashMap<>();
    /**
     * Entry i holds the variation for font setting i + 1, and null loads the file as it is;
     * setting 2, for example, uses entry 1.
     */
    static final String[] arabicFontVariations = { null, "'wght' 300", null, null, null, "'wght' 400", "'wght' 400", null };
    /**
     * Setting 0 or out of range means no Arabic font. fonts/f<idx>.ttf is loaded once and cached;
     * a failed load returns null without caching, so the next build tries again.
     */
    Typeface arFont(int idx) {
        if (idx < 1 || idx > 8) return null;
        Typeface f = fontCache.get(idx);
        if (f == null) {
            try {
                String variation = arabicFontVariations[idx - 1];
                if (variation == null) f = Typeface.createFromAsset(getAssets(), "fonts/f" + idx + ".ttf");
                else f = new Typeface.Builder(getAssets(), "fonts/f" + idx + ".ttf")
                            .setFontVariationSettings(variation).build();
                if (f != null) fontCache.put(idx, f);
            } catch (Exception e) { return null; }
        }
        return f;
    }
    /**
     * Tests only the first char against 0x600 to 0x6FF; an empty label is never treated as Arabic.
     */
    static boolean isArabic(String s) {
        return s.length() > 0 && s.charAt(0) >= 0x600 && s.charAt(0) <= 0x6ff;
    }

    /** Latin key font chosen in the settings (null = system default) */
    static Typeface fontOf(int idx) {
        // null tells key() to keep the TextView's default typeface; settings 3 to 5 request a
        // named system family.
        switch (idx) {
            case 1: return Typeface.SERIF;
            case 2: return Typeface.MONOSPACE;
            case 3: return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 4: return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 5: return Typeface.create("casual", Typeface.NORMAL);
            case 6: return Typeface.DEFAULT_BOLD;
            default: return null;
        }
    }

    /** key background: vertical gradient, optional border and underline, darker when pressed */
    Drawable fill(int top, int bottom, boolean special, boolean accent) {
        // Accent keys take the accent pair unfaded by transparency; special keys swap in the
        // theme's special pair in place of top and bottom.
        int c1 = accent ? theme.a1 : applyAlpha(special ? theme.f1 : top);
        int c2 = accent ? theme.a2 : applyAlpha(special ? theme.f2 : bottom);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c1, c2});
        Drawable normal = g;
        // Corners are capped at 14 dp whatever radius the theme asks for.
        g.setCornerRadius(dp(Math.min(theme.radius, 14)));
        // A border is drawn only when its colour has non-zero alpha.
        if (theme.border >>> 24 > 0) g.setStroke(dp(1), applyAlpha(theme.border));
        // The underline is a second layer inset 4 dp at the sides and 42 dp from the top, so on a
        // 44 dp key it is a 2 dp strip along the bottom; accent keys never get it.
        if (theme.under != 0 && !accent) {
            GradientDrawable under = new GradientDrawable();
            under.setColor(special ? 0x33FFFFFF : theme.under);
            under.setCornerRadius(dp(2));
            LayerDrawable ld = new LayerDrawable(new Drawable[]{normal, under});
            ld.setLayerInset(1, dp(4), dp(42), dp(4), 0);
            normal = ld;
        }
        GradientDrawable pressed = new GradientDrawable();
        // Pressed state keeps the accent hue but forces alpha 0xAA.
        pressed.setColor((theme.a1 & 0x00FFFFFF) | 0xAA000000);
        pressed.setCornerRadius(dp(Math.min(theme.radius, 14)));
        StateListDrawable states = new StateListDrawable();
        // The pressed entry must come before the empty state set, because a StateListDrawable
        // takes the first match and the empty set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);
        return states;
    }

    // ── touch ripple styles for the keys, picked by the "fx" setting ──
    static class Ripples extends View {
        /**
         * seed is a random angle in radians that rotates or varies each effect.
         */
        static class Ring { float x, y, seed; long t; }
        ArrayList<Ring> rings = new ArrayList<>();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); int style; float den; Random rnd = new Random();
        Ripples(Context c, int style) { super(c); this.style = style; den = c.getResources().getDisplayMetrics().density; }
        /**
         * Touch points arrive in screen coordinates, so the overlay's own screen position is
         * subtracted; only the five newest rings are kept.
         */
        void add(float x, float y) {
            int[] loc = new int[2]; getLocationOnScreen(loc);
            Ring r = new Ring(); r.x = x - loc[0]; r.y = y - loc[1];
            r.t = SystemClock.uptimeMillis(); r.seed = rnd.nextFloat() * 6.28f;
            if (rings.size() >= 5) rings.remove(0);
            // Starts the frame loop; onDraw keeps it running while rings remain.
            rings.add(r); postInvalidateOnAnimation();
        }
        @Override protected void onDraw(Canvas c) {
            long now = SystemClock.uptimeMillis();
            // Walking backwards lets finished rings be removed without skipping the next one.
            for (int i = rings.size() - 1; i >= 0; i--) {
                // t runs from 0 to 1 over 520 ms, so 260 ms after the touch it is 0.5.
                Ring r = rings.get(i); float t = (now - r.t) / 520f;
                if (t >= 1f) { rings.remove(i); continue; }
                // At t = 0.5 this gives e = 0.75: growth is fast at first and slows near the end.
                float e = 1f - (1f - t) * (1f - t);   // ease-out
                switch (style) {
                case 1: // radial line burst
                    p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeWidth(den * 2.2f); p.setColor(Color.argb((int) (230 * (1f - t)), 255, 255, 255));
                    for (int s = 0; s < 8; s++) {
                        // Eight spokes 45 degrees apart, turned by the ring's seed.
                        double a = r.seed + s * Math.PI / 4;
                        // As e goes from 0 to 1, spoke inner ends move from 8 to 22 dp and outer
                        // ends from 14 to 44 dp.
                        float r1 = den * (8 + 14 * e), r2 = den * (14 + 30 * e);
                        c.drawLine(r.x + (float) Math.cos(a) * r1, r.y + (float) Math.sin(a) * r1,
                                   r.x + (float) Math.cos(a) * r2, r.y + (float) Math.sin(a) * r2, p);
                    } break;
                case 2: // layered glow shrinking as it fades
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(Color.argb((int) (40 * (1f - t)), 255, 255, 255));
                    // The three layers shrink from 46, 32 and 18 dp as t grows, while their alpha
                    // falls to zero.
                    c.drawCircle(r.x, r.y, den * (46 - 10 * t), p);
                    p.setColor(Color.argb((int) (70 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (32 - 8 * t), p);
                    p.setColor(Color.argb((int) (110 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (18 - 6 * t), p);
                    break;
                case 3: // rising bubbles
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(den * 1.5f);
                    p.setColor(Color.argb((int) (200 * (1f - t)), 255, 255, 255));
                    for (int s = 0; s < 5; s++) {
                        // Each bubble drifts sideways by up to 18 dp, with direction and amount
                        // fixed by the seed.
                        float off = (float) Math.sin(r.seed + s * 1.9f) * 18f * den;
                        // Later bubbles rise further: s = 4 rises at the full base height, s = 0
                        // at 0.6 of it.
                        float drop = (10 + 50 * e) * den * (0.6f + s * 0.1f);
                        // s * 7 % 3 gives 0, 1, 2, 0, 1 for s = 0 to 4, so the radii are 3, 6, 9,
                        // 3 and 6 dp.
                        c.drawCircle(r.x + off * e, r.y - drop, den * (3 + (s * 7 % 3) * 3), p);
                    } break;
                case 4: // confetti ring
                    p.setStyle(Paint.Style.FILL);
                    for (int s = 0; s < 9; s++) {
                        // 0.698 rad is about 40 degrees, so nine dots cover the full circle.
                        double a = r.seed + s * 0.698;
                        // s * 5 % 3 cycles 0, 2, 1, so each dot sits at 0.7, 1.0 or 0.85 of the
                        // travel distance.
                        float dist = den * (10 + 48 * e) * (0.7f + (s * 5 % 3) * 0.3f / 2);
                        // Keeps the palette hue and replaces its alpha with a value fading from
                        // 240 to 0; & binds tighter than |, so the mask applies before the alpha
                        // is joined.
                        p.setColor(CONF[s % CONF.length] & 0x00FFFFFF | ((int) (240 * (1f - t)) << 24));
                        // Dots also fall by up to 14 dp, accelerating with t squared, and shrink
                        // from 3.2 to 1.8 dp.
                        c.drawCircle(r.x + (float) Math.cos(a) * dist,
                                     r.y + (float) Math.sin(a) * dist + den * 14 * t * t, den * (3.2f - 1.4f * t), p);
                    } break;
                case 5: // expanding dual rings
                    // The outer ring thins from 8 dp to 1 dp while its radius grows from 4 to 68
                    // dp.
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(den * (1 + 7 * (1f - t)));
                    p.setColor(Color.argb((int) (190 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (4 + 64 * e), p);
                    p.setStrokeWidth(den * 2);
                    p.setColor(Color.argb((int) (120 * (1f - t)), 125, 211, 252));
                    c.drawCircle(r.x, r.y, den * (2 + 40 * e), p);
                    break;
                // Covers style 0 and any value outside 1 to 5.
                default: // glow + two rings
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(Color.argb((int) (45 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (6 + 40 * e), p);
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(den * 2);
                    p.setColor(Color.argb((int) (170 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (6 + 46 * e), p);
                    p.setStrokeWidth(den * 1.2f);
                    p.setColor(Color.argb((int) (110 * (1f - t)), 255, 255, 255));
                    c.drawCircle(r.x, r.y, den * (3 + 28 * e), p);
                }
            }
            // Requests another frame only while rings remain, so the overlay stops redrawing when
            // idle.
            if (!rings.isEmpty()) postInvalidateOnAnimation();
        }
        /**
         * Palette for the confetti style, cycled by dot index.
         */
        static final int[] CONF = { 0xFFFFFFFF, 0xFF7DD3FC, 0xFFFDE68A, 0xFFBFDBFE, 0xFFE5E7EB };
    }
    /**
     * null when ripples are off; key handlers check this before adding a ring.
     */
    Ripples ripples;

    // ── key styling ──
    /** decorative form of a single letter: math-script Latin, or an Arabic letter
        between tatweels where it joins on both sides */
    static String fancy(String ch) {
        // Labels longer than one char pass through unchanged.
        if (ch.length() != 1) return ch;
        char c = ch.charAt(0);
        // Lowercase maps to a run starting at 0x1D4EA, so 'c' becomes 0x1D4EA + 2 = 0x1D4EC;
        // toChars returns the surrogate pair for it.
        if (c >= 'a' && c <= 'z') return new String(Character.toChars(0x1D4EA + (c - 'a')));
        if (c >= 'A' && c <= 'Z') return new String(Character.toChars(0x1D4D0 + (c - 'A')));
        if (c >= '\u0621' && c <= '\u064a') {
            // These letters are returned plain; every other letter in the range gets a tatweel on
            // each side.
            if (c == '\u0621' || c == '\u0623' || c == '\u0624' || c == '\u0625' || c == '\u0627' ||
                c == '\u062f' || c == '\u0630' || c == '\u0631' || c == '\u0632' || c == '\u0648' ||
                c == '\u0649' || c == '\u0629') return ch;
            return "\u0640" + c + "\u0640";
        }
        return ch;
    }

    /**
     * Scales alpha by kvis percent; opaque white at kvis 50 gets alpha 127.
     */
    int applyVisibility(int color) {
        if (kvis >= 100) return color;
        int a = color >>> 24;
        return (((int) (a * kvis / 100f)) << 24) | (color & 0x00FFFFFF);
    }

    void styleKey(TextView tv, String label, boolean special) {
        // Decoration 0 leaves the key exactly as key() styled it.
        if (kdeco == 0) return;
        // Only single-letter keys are decorated, so digits, symbols and labels such as "abc" stay
        // plain.
        if (special || label.length() != 1 || !Character.isLetter(label.charAt(0))) return;
        // Builds on the same font key() chose: the Arabic font for Arabic letters, else the Latin
        // font, else the system default.
        Typeface base = (arabicFont != null && isArabic(label)) ? arabicFont : keyFont;
        if (base == null) base = Typeface.DEFAULT;
        switch (kdeco) {
            case 1: tv.setTypeface(Typeface.create(base, Typeface.ITALIC)); break;
            case 2: tv.setTypeface(Typeface.create(base, Typeface.BOLD_ITALIC)); break;
            case 3: tv.setTypeface(Typeface.create(base, Typeface.BOLD));
                    // A white shadow with no offset draws a glow around the letter.
                    tv.setShadowLayer(dp(7), 0, 0, 0xFFFFFFFF); break;
            case 4: tv.setTypeface(Typeface.create(base, Typeface.BOLD));
                    // A dark shadow offset down and to the right gives a drop-shadow look.
                    tv.setShadowLayer(dp(2), dp(1.5f), dp(1.5f), 0xCC000000); break;
            // Replaces the label with its fancy form; shift has already chosen the case.
            case 5: tv.setText(fancy(label)); tv.setTypeface(Typeface.create(base, Typeface.BOLD)); break;
        }
    }

    /** key with multi-pointer support. With alt the action fires on release and alt on a long press;
        otherwise the action fires on press (and keeps repeating when repeat is set).
        sublabel = small hint char shown at the top corner (QWERTY-row numbers). */
    View key(String label, float weight, boolean special, boolean accent, Runnable action, boolean repeat) {
        // Uses the special-key sound, with no corner hint and no long-press action.
        return key(label, weight, special, accent, action, repeat, SND_SPECIAL, null, null);
    }
    /**
     * Same as the full form with no corner hint and no long-press action.
     */
    View key(String label, float weight, boolean special, boolean accent, Runnable action, boolean repeat, int snd) {
        return key(label, weight, special, accent, action, repeat, snd, null, null);
    }
    View key(String label, float weight, boolean special, boolean accent, Runnable action, boolean repeat, int snd, String sublabel, Runnable alt) {
        FrameLayout fl = new FrameLayout(this);
        TextView tv = new TextView(this);
        tv.setText(label); tv.setGravity(Gravity.CENTER);
        // Special keys use 14 sp text so labels such as "Select all" fit.
        tv.setTextSize(special ? 14 : 20);
        tv.setTextColor(applyVisibility(accent ? theme.aText : theme.text));
        tv.setSingleLine(true);
        if (keyFont != null) tv.setTypeface(keyFont);
        if (arabicFont != null && isArabic(label)) tv.setTypeface(arabicFont); // Arabic font only for Arabic labels
        // Runs after the fonts are set so decoration builds on them; it may also replace the text.
        styleKey(tv, label, special);
        fl.addView(tv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (sublabel != null) {
            TextView hint = new TextView(this);
            hint.setText(sublabel); hint.setTextSize(9);
            hint.setTextColor(applyVisibility((theme.text & 0x00FFFFFF) | 0x99000000));
            // The hint sits in the top end corner with a 5 dp end margin; END follows the layout
            // direction.
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
            hp.setMargins(0, dp(2), dp(5), 0);
            fl.addView(hint, hp);
        }
        fl.setBackground(fill(theme.k1, theme.k2, special, accent));
        // Width 0 with a weight splits the row by weight: the bottom row weighs 11.2 in total, so
        // the 5.2 space key gets about 46% of it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), weight);
        lp.setMargins(dp(2.5f), dp(3), dp(2.5f), dp(3));
        fl.setLayoutParams(lp);
        // Single-element arrays let the handler's callbacks share mutable per-key state.
        Runnable[] rep = new Runnable[1];
        Runnable[] longRun = new Runnable[1];
        boolean[] longFired = {false};
        // The tag is how collect and hitKey recognise a key; touchKeys calls these callbacks, and
        // no click listener is involved.
        fl.setTag(new KeyHandler() {
            @Override public void down(float x, float y) {
                fl.setPressed(true);
                // The pressed state shows the dark drawable while the key shrinks to 94%.
                fl.animate().scaleX(0.94f).scaleY(0.94f).setDuration(60);
                vibrate(fl); playSound(snd);
                longFired[0] = false;
                if (ripples != null) ripples.add(x, y);   // glowing ripple from the touch point
                // With a long-press action nothing fires yet: after 450 ms alt runs and sets
                // longFired, and up decides whether the tap action runs.
                if (alt != null) {
                    longRun[0] = () -> { longFired[0] = true; alt.run(); };
                    handler.postDelayed(longRun[0], 450);
                } else {
                    // Without alt the action fires at once; with repeat it fires again after 400
                    // ms and then every 55 ms until release, so a held delete removes about 18
                    // chars a second.
                    action.run();
                    if (repeat) {
                        rep[0] = new Runnable() { public void run() { action.run(); handler.postDelayed(this, 55); } };
                        handler.postDelayed(rep[0], 400);
                    }
                }
            }
            @Override public void up(boolean cancelled) {
                fl.setPressed(false);
                fl.animate().scaleX(1f).scaleY(1f).setDuration(100);
                // The repeat is stopped on every release, cancelled or not.
                if (rep[0] != null) handler.removeCallbacks(rep[0]);
                if (alt != null) {
                    if (longRun[0] != null) handler.removeCallbacks(longRun[0]);
                    // A short press that was not cancelled runs the tap action; a press that
                    // already ran alt runs nothing more.
                    if (!longFired[0] && !cancelled) action.run();
                }
            }
        });
        return fl;
    }

    /** tap-friendly listener: lets the parent ScrollView scroll, fires on tap-release */
    void setTapListener(View v, Runnable action) {
        // Clickable matters: collect stops at clickable views and collectButtons lists them, so
        // touchKeys leaves these views to normal dispatch.
        v.setClickable(true);
        v.setOnTouchListener((view, ev) -> {
            switch (ev.getActionMasked()) {
                // Returning true on down keeps the rest of the gesture coming to this listener.
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    view.animate().scaleX(0.86f).scaleY(0.86f).setDuration(70).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    view.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
                    // Fires only if the finger lifts inside the view, so sliding off cancels the
                    // tap.
                    boolean in = ev.getX() >= 0 && ev.getX() <= view.getWidth()
                            && ev.getY() >= 0 && ev.getY() <= view.getHeight();
                    if (in) { vibrate(view); action.run(); }
                    return true;
                // A ScrollView that takes over the drag sends cancel, which undoes the press
                // without firing.
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    view.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
                    return true;
                default: return true;   // hold the gesture so the ScrollView handles a drag
            }
        });
    }

    /** flat icon button (toolbar) */
    View iconBtn(int drawableRes, Runnable action) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(drawableRes);
        // A theme whose text colour is exactly 0xFF111827 gets dark icons; every other theme gets
        // white ones.
        iv.setColorFilter(theme.text == 0xFF111827 ? 0xFF111827 : 0xFFFFFFFF);
        iv.setPadding(dp(10), dp(6), dp(10), dp(6));
        iv.setBackground(fill(theme.k1, theme.k2, true, false));
        // Toolbar buttons share the row equally, each with 8 dp side margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1);
        lp.setMargins(dp(8), dp(2), dp(8), dp(4));
        iv.setLayoutParams(lp);
        setTapListener(iv, action);
        return iv;
    }

    /** top toolbar: clipboard + emoji + lang toggle + gear */
    View toolbar() {
        LinearLayout row = new LinearLayout(this);
        // Each panel button toggles between its panel and the keys: clipboard is panel 2, emoji
        // panel 1.
        row.addView(iconBtn(R.drawable.ic_clip, () -> { panel = panel == 2 ? 0 : 2; rebuild(); }));
        row.addView(iconBtn(R.drawable.ic_emoji, () -> { panel = panel == 1 ? 0 : 1; rebuild(); }));
        TextView langBtn = new TextView(this);
        // The label names the language a tap switches to.
        langBtn.setText(mode == LANG_AR ? "EN" : "ع");
        langBtn.setGravity(Gravity.CENTER); langBtn.setTextSize(15);
        langBtn.setTextColor(theme.text == 0xFF111827 ? 0xFF111827 : 0xFFFFFFFF);
        langBtn.setTypeface(Typeface.DEFAULT_BOLD);
        langBtn.setBackground(fill(theme.k1, theme.k2, true, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1);
        lp.setMargins(dp(8), dp(2), dp(8), dp(4)); langBtn.setLayoutParams(lp);
        // From SYM this also lands on Arabic, since every mode other than LANG_AR flips to it.
        setTapListener(langBtn, () -> { setLang(mode == LANG_AR ? LANG_EN : LANG_AR); rebuild(); });
        row.addView(langBtn);
        row.addView(iconBtn(R.drawable.ic_gear, () -> {   // opens the full settings screen
            Intent i = new Intent(this, SettingsActivity.class);
            // A service has no task of its own, so the activity needs the new-task flag to start.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
        }));
        return row;
    }

    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }

    void keys(LinearLayout col) {
        String[] rows = mode == LANG_EN ? EN : mode == LANG_AR ? AR : SYMBOLS;
        // number row
        LinearLayout r0 = row();
        // The number row appears in every mode and plays the letter sound.
        for (char n : "1234567890".toCharArray()) {
            String ns = String.valueOf(n);
            r0.addView(key(ns, 1, false, false, () -> type(ns), false, SND_LETTER));
        }
        col.addView(r0);
        // letter rows
        for (int r = 0; r < 3; r++) {
            LinearLayout line = row();
            // The English middle row is inset 14 dp on each side so its nine keys sit between
            // those of the ten-key row above.
            if (r == 1 && mode == LANG_EN) line.setPadding(dp(14), 0, dp(14), 0);
            if (r == 2 && mode == LANG_EN) {
                // Shift appears only in English; its label shows the lock symbol while caps is on.
                line.addView(key(caps ? "⇪" : "⇧", 1.5f, true, false, this::doShift, false));
            }
            String rowKeys = rows[r];
            for (int i = 0; i < rowKeys.length(); i++) {
                String k = String.valueOf(rowKeys.charAt(i));
                // Only English letters change case; Arabic and symbol keys ignore shift.
                if (mode == LANG_EN && shift) k = k.toUpperCase();
                final String fk = k;
                // QWERTY row: small number hint on the corner (not in symbols)
                String hint = (r == 0 && mode != SYM && i < 10)
                        ? String.valueOf("1234567890".charAt(i)) : null;
                // The hint comes from the column index, so 'q' shows 1 and 'p' shows 0; the Arabic
                // top row has 11 letters, and the i < 10 test leaves its last key without a hint.
                line.addView(key(fk, 1, false, false, () -> type(fk), false, SND_LETTER, hint, null));
            }
            // Delete repeats while held and refreshes the chips after each removal.
            if (r == 2) line.addView(key("⌫", 1.5f, true, false, () -> {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                if (sugOn) updateSuggestions();
            }, true));
            col.addView(line);
        }
        // bottom row
        LinearLayout bot = row();
        // Toggles between symbols and the remembered letter layout, which is not always English.
        bot.addView(key(mode == SYM ? "abc" : "?123", 1.5f, true, false,
                () -> { mode = mode == SYM ? lang : SYM; rebuild(); }, false));
        // The Arabic layout types the Arabic comma, the others the Latin one.
        bot.addView(key(mode == LANG_AR ? "،" : ",", 1, true, false, () -> type(mode == LANG_AR ? "،" : ","), false, SND_LETTER));
        // Opens the emoji panel directly instead of toggling.
        bot.addView(key("☺", 1, true, false, () -> { panel = 1; rebuild(); }, false));
        // Space has a long-press action, so it types on release; holding it for 450 ms flips the
        // language and types nothing.
        bot.addView(key(mode == LANG_AR ? "\u2039 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u203a" : "‹ English ›", 5.2f, false, false,
                () -> type(" "), false, SND_SPACE,
                null, () -> { setLang(mode == LANG_AR ? LANG_EN : LANG_AR); rebuild(); }));   // long-press space to flip language
        bot.addView(key(".", 1, true, false, () -> type("."), false, SND_LETTER));
        // Enter is the only accent key here, so it takes the accent colours and skips the
        // underline.
        bot.addView(key("↵", 1.5f, true, true, this::enter, false));
        col.addView(bot);
    }

    void type(String s) {
        InputConnection ic = getCurrentInputConnection();
        // With no connection nothing is typed and shift stays as it was.
        if (ic == null) return;
        // a non-letter ends the word before the cursor → learn it
        if (sugOn && !passwordField && !Character.isLetter(s.charAt(0))) learnPrev(ic);
        ic.commitText(s, 1);
        if (sugOn) updateSuggestions();
        if (shift && !caps) { shift = false; rebuild(); }   // one-shot shift
    }

    /** shift toggles; a second tap within 400 ms locks caps */
    void doShift() {
        long now = System.currentTimeMillis();
        if (shift && now - lastShift < 400) caps = true;
        else { shift = !shift; caps = false; }
        lastShift = now;
        rebuild();
    }

    /** editor action (search, send…) when the field has one, otherwise a plain newline */
    void enter() {
        if (editorInfo != null) {
            int action = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
            // The field's own action is used only when it names one and the no-enter-action flag
            // is clear; otherwise a real Enter key event is sent.
            if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                    && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
                sendDefaultEditorAction(true);
                return;
            }
        }
        sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        if (sugOn) updateSuggestions();
    }

    /** panel header: back key, title and an optional action key */
    View backBar(String title, Runnable action, String actionLabel) {
        // Without an action, a blank view of the same 1.4 weight keeps the title centred.
        LinearLayout bar = row();
        // Back always returns to the key panel.
        bar.addView(key("\u2190", 1, true, false, () -> { panel = 0; rebuild(); }, false));
        TextView tv = new TextView(this);
        tv.setText(title); tv.setTextColor(theme.text); tv.setGravity(Gravity.CENTER); tv.setTextSize(16);
        bar.addView(tv, new LinearLayout.LayoutParams(0, dp(46), 3));
        if (action != null) bar.addView(key(actionLabel, 1.4f, true, false, action, false));
        else bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.4f));
        return bar;
    }

    // ─── emoji panel ───

    /** add every code point in [from, to] that the system font can draw */
    static void addRange(ArrayList<String> out, Paint paint, int from, int to) {
        // Walks code points rather than chars, so supplementary emoji come out as surrogate pairs;
        // hasGlyph drops those the default font cannot draw, and contains avoids duplicates from
        // overlapping ranges.
        for (; from <= to; from++) {
            String s = new String(Character.toChars(from));
            if (paint.hasGlyph(s) && !out.contains(s)) out.add(s);
        }
    }

    /** emoji of one category tab (cached) */
    ArrayList<String> emList(int cat) {
        // Each category is built once and then served from EMOJI_CACHE for the life of the
        // process.
        ArrayList<String> cached = EMOJI_CACHE.get(cat);
        if (cached != null) return cached;
        ArrayList<String> out = new ArrayList<>();
        Paint paint = new Paint();
        switch (cat) {
            case 0:
                addRange(out, paint, 128512, 128591); addRange(out, paint, 129296, 129338);
                addRange(out, paint, 129392, 129402); addRange(out, paint, 129488, 129488);
                addRange(out, paint, 128123, 128127); addRange(out, paint, 128169, 128169);
                addRange(out, paint, 128128, 128128); addRange(out, paint, 128584, 128586);
                break;
            case 1:
                addRange(out, paint, 128070, 128080); addRange(out, paint, 129304, 129311);
                addRange(out, paint, 9994, 9997); addRange(out, paint, 128588, 128588);
                addRange(out, paint, 128591, 128591); addRange(out, paint, 128170, 128170);
                addRange(out, paint, 128064, 128069); addRange(out, paint, 128102, 128120);
                addRange(out, paint, 128131, 128131); addRange(out, paint, 128378, 128378);
                addRange(out, paint, 129460, 129463);
                break;
            case 2:
                // Fixed strings with a variation selector are added as they are, with no glyph
                // check.
                out.add("\u2764\ufe0f");
                addRange(out, paint, 129505, 129505); addRange(out, paint, 128155, 128156);
                addRange(out, paint, 129293, 129294); addRange(out, paint, 128147, 128159);
                addRange(out, paint, 128420, 128420);
                out.add("\u2763\ufe0f");
                addRange(out, paint, 128175, 128175); addRange(out, paint, 128162, 128171);
                addRange(out, paint, 128293, 128293); addRange(out, paint, 127775, 127775);
                out.add("\u2728"); out.add("\u2b50"); out.add("\u2705"); out.add("\u274c");
                out.add("\u26a0\ufe0f"); out.add("\u2753"); out.add("\u2757");
                addRange(out, paint, 127881, 127882); addRange(out, paint, 128285, 128285);
                addRange(out, paint, 127381, 127386);
                break;
            case 3:
                addRange(out, paint, 128000, 128062); addRange(out, paint, 129408, 129454);
                addRange(out, paint, 127792, 127812); addRange(out, paint, 128144, 128144);
                addRange(out, paint, 127799, 127804); addRange(out, paint, 9728, 9731);
                addRange(out, paint, 127752, 127756);
                break;
            case 4:
                addRange(out, paint, 127813, 127871); addRange(out, paint, 129360, 129387);
                addRange(out, paint, 127789, 127791); addRange(out, paint, 129472, 129472);
                addRange(out, paint, 9749, 9749);
                break;
            case 5:
                addRange(out, paint, 9917, 9918); addRange(out, paint, 127904, 127937);
                addRange(out, paint, 127941, 127942); addRange(out, paint, 127951, 127955);
                addRange(out, paint, 129354, 129359); addRange(out, paint, 127918, 127920);
                addRange(out, paint, 127922, 127924); addRange(out, paint, 127908, 127932);
                break;
            case 6:
                addRange(out, paint, 128640, 128676); addRange(out, paint, 128690, 128690);
                addRange(out, paint, 128650, 128674); addRange(out, paint, 127968, 127984);
                addRange(out, paint, 127757, 127776); addRange(out, paint, 128507, 128511);
                addRange(out, paint, 128331, 128333); addRange(out, paint, 128720, 128722);
                break;
            case 7:
                addRange(out, paint, 128161, 128161); addRange(out, paint, 128176, 128252);
                addRange(out, paint, 128267, 128299); addRange(out, paint, 128273, 128274);
                addRange(out, paint, 8986, 8987); addRange(out, paint, 128218, 128218);
                break;
            // Covers the last tab and any index past it.
            default:
                // flags: country codes as regional-indicator pairs
                for (String cc : "EG SA AE KW QA BH OM JO LB SY IQ PS YE LY TN DZ MA SD SO MR US GB CA FR DE IT ES PT NL BE CH SE NO DK FI PL GR TR RU UA CN JP KR IN PK BD ID MY SG TH VN PH AU NZ BR AR MX CO CL ZA NG KE ET"
                        .split(" ")) {
                    // Each letter maps to its regional indicator: 'E' is 69, so 69 + 127462 - 65 =
                    // 127466.
                    String flag = new String(Character.toChars(cc.charAt(0) + 127462 - 65))
                            + new String(Character.toChars(cc.charAt(1) + 127462 - 65));
                    // Only flags the font can draw are kept.
                    if (paint.hasGlyph(flag)) out.add(flag);
                }
                break;
        }
        EMOJI_CACHE.put(cat, out);
        return out;
    }

    /** fill the grid with the current category, 8 per row; dim the other tabs */
    void fillEm(LinearLayout grid, TextView[] tabs) {
        grid.removeAllViews();
        // The selected tab is drawn at full opacity, the others at 45%.
        for (int i = 0; i < tabs.length; i++) tabs[i].setAlpha(i == emojiCategory ? 1f : 0.45f);
        ArrayList<String> list = emList(emojiCategory);
        LinearLayout line = null;
        for (int i = 0; i < list.size(); i++) {
            // Every eighth emoji starts a new row, so 19 emoji give rows of 8, 8 and 3.
            if (i % 8 == 0) { line = row(); grid.addView(line); }
            String em = list.get(i);
            TextView tv = new TextView(this);
            tv.setText(em); tv.setTextSize(24); tv.setGravity(Gravity.CENTER);
            // Emoji cells use the tap listener so a drag scrolls the grid instead of typing.
            setTapListener(tv, () -> type(em));
            line.addView(tv, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        // A last row of 3 gets 5 empty cells; an empty list makes no rows at all.
        if (line != null) {   // pad the last row so cells keep their width
            for (int n = line.getChildCount(); n < 8; n++)
                line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(44), 1));
        }
    }

    View emojiPanel() {
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL);
        lay.addView(backBar("\ud83d\ude00", null, null));
        ScrollView sv = new ScrollView(this);
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        sv.addView(grid);
        LinearLayout tabRow = row();
        TextView[] tabs = new TextView[EMOJI_TABS.length];
        for (int i = 0; i < EMOJI_TABS.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(EMOJI_TABS[i]); tab.setTextSize(18); tab.setGravity(Gravity.CENTER);
            int cat = i;
            // The tab refills the grid in place without a full rebuild and scrolls back to the
            // top.
            setTapListener(tab, () -> { emojiCategory = cat; fillEm(grid, tabs); sv.scrollTo(0, 0); });
            tabs[i] = tab;
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, dp(34), 1));
        }
        lay.addView(tabRow);
        fillEm(grid, tabs);
        // The grid has a fixed 164 dp height and scrolls inside it.
        lay.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(164)));
        return lay;
    }

    // ═══ CLIPBOARD HISTORY ═══
    ClipboardManager clipMgr;
    /**
     * Kept so onDestroy can remove the same listener it added.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipL;
    ArrayList<String> clips = new ArrayList<>();   // newest first (capped at 20)
    ArrayList<String> pins = new ArrayList<>();    // pinned — kept until unpinned or removed
    String disabledClip = "";                      // the current clip, once user disables it
    /**
     * Returns the first item's text, or an empty string when there is none or reading fails.
     */
    String curClip() {
        try { if (clipMgr.hasPrimaryClip()) {
            CharSequence cs = clipMgr.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (cs != null) return cs.toString(); } } catch (Exception ignored) { }
        return "";
    }
    /** keep the current clipboard text out of the history until something new is copied
        (persisted in prefs) */
    void disableCurrentClip() {
        // The disable is stored in prefs too, so it holds after the service restarts.
        String c = curClip();
        disabledClip = c;
        prefs.edit().putString("clipdis", c).apply();
    }
    View ctxRow() {
        // select all / copy / paste, performed by the target app
        LinearLayout row = row();
        row.addView(key("Select all", 1, true, false, () -> {
            InputConnection ic = getCurrentInputConnection();
            // These run as context menu actions inside the target app, so that app decides what
            // they do.
            if (ic != null) ic.performContextMenuAction(android.R.id.selectAll);
        }, false));
        // Copy waits 250 ms, then pulls the clipboard into history and redraws if the clipboard
        // panel is still open.
        row.addView(key("Copy", 1, true, false, () -> {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.performContextMenuAction(android.R.id.copy);
            // pick up the copied text shortly after
            handler.postDelayed(() -> { grabClip(); if (panel == 2) rebuild(); }, 250);
        }, false));
        row.addView(key("Paste", 1, true, false, () -> {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.performContextMenuAction(android.R.id.paste);
        }, false));
        return row;
    }
    /**
     * Picks up a copy made while the keyboard was hidden.
     */
    @Override public void onWindowShown() { super.onWindowShown(); grabClip(); }   // keyboard became visible — check for a copy

    /**
     * Persists pins as a JSON array, in the order shown.
     */
    void savePins() {
        JSONArray ja = new JSONArray(); for (String p : pins) ja.put(p);
        prefs.edit().putString("pins", ja.toString()).apply();
    }
    // pinned entries first, then the history (newest first)
    View clipPanel() {
        // Pinned entries come first, then history; pinning and unpinning move a string between the
        // lists, so it is never in both.
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL);
        // header: back, title and Clear (wipes the unpinned history)
        lay.addView(backBar("Clipboard", () -> {
            // Clear empties only the unpinned history; pins stay.
            clips.clear(); saveClips();
            disableCurrentClip();   // an empty history shouldn't re-show the leftover clipboard
            try { clipMgr.clearPrimaryClip(); } catch (Exception ignored) {}   // the real OS clipboard is emptied too
            rebuild();
        }, "Clear"));
        lay.addView(ctxRow());
        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Pulls in any fresh copy before listing, so the panel shows it at once.
        grabClip();
        if (clips.isEmpty() && pins.isEmpty()) {
            TextView e = new TextView(this); e.setText("Nothing copied yet");
            e.setTextColor(theme.text); e.setPadding(dp(16), dp(16), dp(16), dp(16)); list.addView(e);
        }
        ArrayList<String> shown = new ArrayList<>(pins); shown.addAll(clips);
        for (final String c : shown) {
            boolean isPin = pins.contains(c);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(fill(theme.k1, theme.k2, false, false));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42));
            rlp.setMargins(dp(3), dp(3), dp(3), dp(3)); row.setLayoutParams(rlp);
            // tap the text to paste
            TextView tv = new TextView(this);
            // Long clips show their first 80 chars plus an ellipsis; tapping still types the full
            // text.
            tv.setText(c.length() > 80 ? c.substring(0, 80) + "…" : c);
            tv.setTextColor(theme.text); tv.setTextSize(15);
            if (keyFont != null) tv.setTypeface(keyFont);
            tv.setSingleLine(true); tv.setPadding(dp(14), 0, dp(6), 0); tv.setGravity(Gravity.CENTER_VERTICAL);
            // setOnClickListener makes the view clickable, so touchKeys leaves it to normal
            // dispatch; typing through type() also refreshes the chips and ends one-shot shift.
            tv.setOnClickListener(v -> { vibrate(v); type(c); });
            row.addView(tv, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            // pin
            TextView pn = new TextView(this); pn.setText("📌"); pn.setTextSize(16); pn.setGravity(Gravity.CENTER);
            pn.setAlpha(isPin ? 1f : 0.35f);
            pn.setOnClickListener(v -> { vibrate(v);
                // Unpinning puts the entry back at the top of history; pinning takes it out of
                // history and puts it first among the pins.
                if (isPin) { pins.remove(c); clips.add(0, c); } else { clips.remove(c); pins.add(0, c); }
                // Both lists are saved because the entry moved between them.
                savePins(); saveClips(); rebuild(); });
            row.addView(pn, new LinearLayout.LayoutParams(dp(40), MATCH_PARENT));
            // remove — pinned entries get removed from the pin list here
            TextView rmv = new TextView(this); rmv.setText("✕"); rmv.setTextSize(15); rmv.setTextColor(theme.text);
            rmv.setGravity(Gravity.CENTER); rmv.setAlpha(0.7f);
            rmv.setOnClickListener(v -> { vibrate(v);
                // A pin is not in history, so removing it deletes the text entirely.
                if (isPin) { pins.remove(c); savePins(); }
                else {
                    clips.remove(c); saveClips();
                    // If the removed entry is still what the system clipboard holds, it is marked
                    // disabled so grabClip does not add it back.
                    if (c.equals(curClip())) { disabledClip = c; prefs.edit().putString("clipdis", c).apply(); }
                }
                rebuild(); });
            row.addView(rmv, new LinearLayout.LayoutParams(dp(40), MATCH_PARENT));
            list.addView(row);
        }
        // The list has a fixed 148 dp height and scrolls.
        lay.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(148)));
        return lay;
    }

    // ripple effects
    boolean ripplesOn; int rippleStyle;

    // ═══ TYPING ENGINE ═══
    // built-in word lists for the suggestion bar
    static final String EN_W = "the be to of and a in that have I it for not on with he as you do at this but his by from they we say her she or an will my one all would there their what so up out if about who get which go me when make can like time no just him know take people into year your good some could them see other than then now look only come its over think also back after use two how our work first well way even new want because any these give day most us is was are were has had been am did does said made going thank thanks please hello hi okay yes love friend phone message call send tomorrow tonight today happy sorry welcome where why here there very much really right great nice sure maybe never always again still more little long need feel life world home school family night morning later soon want wanted don't didn't can't won't I'm it's that's let's I'll I've";
    /**
     * Arabic word list used when mode is LANG_AR, also taken in list order.
     */
    static final String AR_W = "\u0641\u064a \u0645\u0646 \u0639\u0644\u0649 \u0625\u0644\u0649 \u0623\u0646 \u0647\u0630\u0627 \u0647\u0630\u0647 \u0630\u0644\u0643 \u0627\u0644\u062a\u064a \u0627\u0644\u0630\u064a \u0643\u0627\u0646 \u0643\u0627\u0646\u062a \u0644\u0627 \u0645\u0627 \u0646\u0639\u0645 \u0623\u0646\u0627 \u0623\u0646\u062a \u0647\u0648 \u0647\u064a \u0646\u062d\u0646 \u0647\u0645 \u0643\u064a\u0641 \u0644\u0645\u0627\u0630\u0627 \u0645\u062a\u0649 \u0623\u064a\u0646 \u0645\u0627\u0630\u0627 \u0645\u0639 \u0639\u0646 \u0628\u0639\u062f \u0642\u0628\u0644 \u0643\u0644 \u0628\u064a\u0646 \u062d\u062a\u0649 \u0625\u0630\u0627 \u0644\u0643\u0646 \u0623\u0648 \u062b\u0645 \u0642\u062f \u0644\u0642\u062f \u0633\u0648\u0641 \u064a\u0627 \u0634\u0643\u0631\u0627 \u0634\u0643\u0631\u0627\u064b \u0645\u0631\u062d\u0628\u0627 \u0623\u0647\u0644\u0627 \u0627\u0647\u0644\u0627 \u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u0643\u0645 \u0648\u0631\u062d\u0645\u0629 \u0627\u0644\u0644\u0647 \u0648\u0628\u0631\u0643\u0627\u062a\u0647 \u0635\u0628\u0627\u062d \u0627\u0644\u062e\u064a\u0631 \u0645\u0633\u0627\u0621 \u0627\u0644\u0646\u0648\u0631 \u062a\u0645\u0627\u0645 \u0627\u0632\u064a\u0643 \u0639\u0627\u0645\u0644 \u0627\u064a\u0647 \u0643\u0648\u064a\u0633 \u0627\u0644\u062d\u0645\u062f \u0644\u0644\u0647 \u0627\u0646\u0634\u0627\u0621 \u0625\u0646 \u0634\u0627\u0621 \u0645\u0645\u0643\u0646 \u0639\u0627\u064a\u0632 \u0639\u0627\u0648\u0632 \u0645\u0634 \u062f\u0647 \u062f\u064a \u062f\u0627 \u0644\u064a\u0647 \u0641\u064a\u0646 \u0627\u0645\u062a\u0649 \u0643\u062f\u0647 \u062e\u0644\u0627\u0635 \u0637\u064a\u0628 \u062d\u0627\u0636\u0631 \u0627\u0648\u0643\u064a \u0645\u0639\u0644\u0634 \u064a\u0639\u0646\u064a \u0628\u0633 \u0644\u0633\u0647 \u062f\u0644\u0648\u0642\u062a\u064a \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0629 \u0628\u0643\u0631\u0629 \u0627\u0645\u0628\u0627\u0631\u062d \u062a\u0639\u0627\u0644 \u0631\u0648\u062d \u0647\u0631\u0648\u062d \u062c\u0627\u064a \u0631\u0627\u064a\u062d \u0645\u0648\u062c\u0648\u062f \u0645\u0634\u063a\u0648\u0644 \u0641\u0627\u0636\u064a \u0634\u063a\u0644 \u0628\u064a\u062a \u0627\u0643\u0644 \u0634\u0631\u0628 \u0646\u0648\u0645 \u0635\u062d\u064a\u062d \u063a\u0644\u0637 \u0643\u062a\u064a\u0631 \u0642\u0644\u064a\u0644 \u062c\u062f\u0627 \u062c\u062f\u0627\u064b \u062d\u0644\u0648 \u0648\u062d\u0634 \u0643\u0628\u064a\u0631 \u0635\u063a\u064a\u0631 \u062c\u062f\u064a\u062f \u0642\u062f\u064a\u0645 \u0627\u0633\u0645 \u0631\u0642\u0645 \u062a\u0644\u064a\u0641\u0648\u0646 \u0645\u0648\u0628\u0627\u064a\u0644 \u0631\u0633\u0627\u0644\u0629 \u0635\u0648\u0631\u0629 \u0641\u064a\u062f\u064a\u0648 \u0635\u0627\u062d\u0628\u064a \u062d\u0628\u064a\u0628\u064a \u0648\u062d\u0634\u062a\u0646\u064a \u0628\u062d\u0628\u0643 \u0631\u0628\u0646\u0627 \u064a\u062e\u0644\u064a\u0643 \u064a\u0627\u0631\u0628 \u0627\u0644\u0644\u0647 \u064a\u0628\u0627\u0631\u0643 \u0641\u064a\u0643 \u0639\u0644\u064a\u0643\u0645 \u0623\u0647\u0644\u0627 \u0648\u0633\u0647\u0644\u0627";
    /**
     * Split once when the class loads.
     */
    static final String[] ENL = EN_W.split(" ");
    static final String[] ARL = AR_W.split(" ");
    /**
     * Word to times used; saved as word:count lines by saveLearn and read back in onCreate.
     */
    HashMap<String, Integer> learn = new HashMap<>();  // user's own words, freq-weighted
    /**
     * Bound to the thread that creates the service; carries key repeat, long press, delayed saves
     * and delayed rebuilds.
     */
    Handler handler = new Handler();
    /**
     * Last chosen letter layout, LANG_EN or LANG_AR; SYM mode returns to it.
     */
    int lang = LANG_EN;
    final Runnable rebuildRunnable = () -> {   // several prefs changes arrive in a burst;
        // Skips when the keyboard is not on screen, since the next onStartInputView builds afresh
        // anyway.
        if (root != null && root.isAttachedToWindow()) rebuild();  // rebuild once after they settle
    };
    /**
     * Only the look settings listed schedule a rebuild; the theme is read at the next build, and
     * sound settings are read on every key press.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener prefL = (sp, key) -> {
        // A null key carries no setting to check and is ignored.
        if (key == null) return;
        if (key.equals("ktrans") || key.equals("kfont") || key.equals("kar")
            || key.equals("kdeco") || key.equals("kvis")
            || key.equals("ripple") || key.equals("fx") || key.equals("sugg")) {
            handler.removeCallbacks(rebuildRunnable);
            handler.postDelayed(rebuildRunnable, 250);   // coalesce the burst into one rebuild
        }
    };

    // ── guarded keys: a touch inside a key hits that key; a touch on another button belongs
    // to that button; otherwise the nearest key within the slide distance (scaled by the
    // "ksens" setting) is taken, and with none in reach the touch is not a key press.
    static final float GLIDE_DP = 12f;   // max fingertip slide that still counts as the same key

    /**
     * down gets raw screen coordinates for the ripple; up says whether the gesture was cancelled,
     * which decides whether a deferred tap action fires.
     */
    interface KeyHandler { void down(float rawX, float rawY); void up(boolean cancelled); }

    /** every visible key view in the tree */
    void collect(View v, ArrayList<View> out) {
        // Walks the tree depth-first; a key is added without looking inside it, and a clickable
        // non-key view hides all its children from the key search.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getTag() instanceof KeyHandler) { out.add(v); return; }
        if (v.isClickable()) return;   // panel/bar buttons handle themselves
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** distance (px) from a screen point to a view's rect — 0 when inside, reduced by glide */
    float distTo(View v, float x, float y, int[] loc, float glide) {
        v.getLocationOnScreen(loc);
        // dx is how far the point lies left or right of the rect, zero when between its edges: a
        // view spanning x 100 to 200 with x = 210 gives dx = 10.
        float dx = Math.max(Math.max(loc[0] - x, x - (loc[0] + v.getWidth())), 0);
        float dy = Math.max(Math.max(loc[1] - y, y - (loc[1] + v.getHeight())), 0);
        // Subtracting glide makes any result at or below zero mean within reach; hitKey always
        // passes 0 and compares against its own glide value.
        return (float) Math.sqrt(dx * dx + dy * dy) - glide;
    }

    /** hit-test: strict inside first (no glide needed), else the nearest key within GLIDE,
        else null = press belongs to a panel button (emoji cell, chip…) or nothing at all */
    KeyHandler hitKey(float x, float y) {
        ArrayList<View> keys = new ArrayList<>();
        collect(root, keys);
        int[] loc = new int[2];
        // A touch inside a key wins at once, in tree order.
        for (View v : keys) if (distTo(v, x, y, loc, 0) <= 0) return (KeyHandler) v.getTag();
        // a non-key button under the point takes the touch
        ArrayList<View> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        // A non-key button under the point blocks snapping, so a tap on a panel button never
        // presses a nearby key.
        for (View v : buttons) if (distTo(v, x, y, loc, 0) <= 0) return null;
        // ksens is a percent of 12 dp: the default 40 gives 4.8 dp, about 13 px at density 2.75.
        float glide = dp(prefs.getInt("ksens", 40) / 100f * GLIDE_DP);
        if (glide <= 0) return null;   // sensitivity 0 → never snap to a nearby key
        View best = null; float bestD = 1e9f;
        for (View v : keys) {
            float d = distTo(v, x, y, loc, 0);
            // Takes the key whose edge is closest and within glide; on a tie the earlier key in
            // tree order is kept.
            if (d <= glide && d < bestD) { bestD = d; best = v; }
        }
        return best == null ? null : (KeyHandler) best.getTag();
    }

    /** every visible clickable view that is not a key */
    void collectButtons(View v, ArrayList<View> out) {
        // Mirror of collect: keys and invisible views are skipped, and the first clickable view on
        // each branch is taken.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getTag() instanceof KeyHandler) return;
        if (v.isClickable()) { out.add(v); return; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectButtons(g.getChildAt(i), out);
        }
    }

    /** true while a keyboard KEY press is in progress and must keep getting the gesture */
    boolean keyMode;

    /**
     * Sends up to every held key, then forgets them; when cancelled is true, deferred tap actions
     * are skipped.
     */
    void releaseAll(boolean cancelled) {
        for (int i = 0; i < held.size(); i++) held.valueAt(i).up(cancelled);
        held.clear();
    }

    /** called for EVERY root touch event; returns true only once it has taken over
        (a key was hit). Anything that is not on a key lets the event flow as before. */
    boolean touchKeys(MotionEvent ev) {
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // A new gesture first releases anything still held from the last one, as cancelled.
            releaseAll(true); keyMode = false;
            KeyHandler h = hitKey(ev.getRawX(), ev.getRawY());
            if (h == null) return false;   // not a keyboard key → normal dispatch
            keyMode = true;
            // The first pointer's id maps to its key so the later up finds it.
            held.put(ev.getPointerId(0), h);
            h.down(ev.getRawX(), ev.getRawY());
            return true;
        }
        // Gestures that began off a key pass through untouched until the next down.
        if (!keyMode) return false;   // gesture did not start on a key
        int idx = ev.getActionIndex(), id = ev.getPointerId(idx);
        switch (act) {
            case MotionEvent.ACTION_POINTER_DOWN: {   // multi-touch typing
                // getX and getY are window-relative for each pointer, while getRawX gives the
                // screen point of the primary pointer only, so their difference converts the new
                // pointer to screen space: raw 300 with x 290 gives an offset of 10.
                float ox = ev.getRawX() - ev.getX(), oy = ev.getRawY() - ev.getY();   // window→raw
                float rx = ev.getX(idx) + ox, ry = ev.getY(idx) + oy;
                KeyHandler h = hitKey(rx, ry);
                // A second finger that misses every key is ignored, but the event is still
                // consumed.
                if (h != null) { held.put(id, h); h.down(rx, ry); }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of several fingers releases only its own key, as a normal press.
                KeyHandler h = held.get(id);
                if (h != null) { held.remove(id); h.up(false); }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                KeyHandler h = held.get(id);
                if (h != null) { held.remove(id); h.up(false); }
                // The last finger up ends the gesture; any key still held is released as a normal
                // up too.
                releaseAll(false); keyMode = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel releases every key without running deferred tap actions.
                releaseAll(true); keyMode = false;
                return true;
        }
        return true;   // moves of held pointers are swallowed
    }

    // ─────────────────────────── suggestions + learning ───────────────────────────
    boolean sugOn;
    /**
     * null whenever the bar is not shown, in which case updateSuggestions and pickSug return at
     * once.
     */
    TextView[] sugViews;

    /** three suggestion chips above the keys */
    View sugBar() {
        LinearLayout bar = row();
        sugViews = new TextView[3];
        for (int i = 0; i < 3; i++) {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER); tv.setTextSize(15); tv.setTextColor(theme.text);
            tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
            if (keyFont != null) tv.setTypeface(keyFont);
            tv.setBackground(fill(theme.k1, theme.k2, true, false));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(32), 1);
            lp.setMargins(dp(3), dp(2), dp(3), dp(2));
            tv.setLayoutParams(lp);
            int pos = i;
            // Only the chip position is captured; the word is read from its tag at tap time.
            tv.setOnClickListener(v -> pickSug(pos));
            sugViews[i] = tv;
            bar.addView(tv);
        }
        return bar;
    }

    /** text before cursor, last word only (up to 24 chars is plenty for a word) */
    String curWord(InputConnection ic) {
        CharSequence before = ic.getTextBeforeCursor(24, 0);
        if (before == null) return "";
        int e = before.length(), s = e;
        while (s > 0 && (Character.isLetter(before.charAt(s - 1)) || before.charAt(s - 1) == '\'')) s--;
        return before.subSequence(s, e).toString();
    }

    void updateSuggestions() {
        if (sugViews == null) return;
        InputConnection ic = getCurrentInputConnection();
        // Password fields always show empty chips.
        String word = (ic == null || passwordField) ? "" : curWord(ic);
        String[] s = new String[3];
        if (word.length() > 0) {
            String lw = word.toLowerCase();
            // If the typed word starts with a capital, every suggestion is capitalised at the end.
            boolean cap = Character.isUpperCase(word.charAt(0));
            int n = 0;
            // user's own frequent words first
            ArrayList<String> ls = new ArrayList<>(); ArrayList<Integer> lf = new ArrayList<>();
            for (java.util.Map.Entry<String, Integer> en : learn.entrySet()) {
                String ww = en.getKey();
                // A learned word must be strictly longer than what is typed and start with it,
                // ignoring case.
                if (ww.length() > lw.length() && ww.regionMatches(true, 0, lw, 0, lw.length())) {
                    // Insertion keeps ls sorted by count, highest first, and trimming after each
                    // insert keeps the top three; counts 5, 2, 9, 3 arriving in that order leave
                    // 9, 5, 3.
                    int pos = 0; while (pos < ls.size() && lf.get(pos) >= en.getValue()) pos++;
                    ls.add(pos, ww); lf.add(pos, en.getValue());
                    if (ls.size() > 3) { ls.remove(3); lf.remove(3); }
                }
            }
            for (String w : ls) { if (n < 3) s[n++] = w; }
            // The dictionary follows the current mode; SYM mode uses the English list.
            String[] dict = mode == LANG_AR ? ARL : ENL;
            for (String w : dict) {
                if (n >= 3) break;
                if (w.length() > lw.length() && w.regionMatches(true, 0, lw, 0, lw.length())) {
                    boolean dup = false;
                    // Skips a dictionary word already suggested from the learned list, ignoring
                    // case.
                    for (int i = 0; i < n; i++) if (s[i].equalsIgnoreCase(w)) dup = true;
                    if (!dup) s[n++] = w;
                }
            }
            if (cap) for (int i = 0; i < n; i++)
                s[i] = Character.toUpperCase(s[i].charAt(0)) + s[i].substring(1);
        }
        // The tag holds the exact suggestion for pickSug; empty chips get a null tag so taps on
        // them do nothing.
        for (int i = 0; i < 3; i++) { sugViews[i].setText(s[i] == null ? "" : s[i]);
            sugViews[i].setTag(s[i]); }
    }

    void pickSug(int pos) {
        if (sugViews == null) return;
        Object tag = sugViews[pos].getTag();
        if (tag == null) return;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        String chosen = (String) tag;
        // Replaces the partial word: with "hel" typed and "hello" chosen, 3 chars are deleted and
        // "hello " is committed with a trailing space.
        int wlen = curWord(ic).length();
        ic.deleteSurroundingText(wlen, 0);
        ic.commitText(chosen + " ", 1);
        // A picked suggestion counts as one use of that word.
        noteWord(chosen);
        vibrate(sugViews[pos]);
        updateSuggestions();
    }

    /** remember the word before the cursor (cursor is right after a word char) */
    void learnPrev(InputConnection ic) {
        // Single-letter words are not learned.
        String w = curWord(ic);
        if (w.length() >= 2) noteWord(w);
    }

    void noteWord(String w) {
        if (passwordField || w.length() < 2) return;
        Integer c = learn.get(w);
        learn.put(w, c == null ? 1 : c + 1);
        // Past 1500 words, scans the first 100 entries in map iteration order and drops those seen
        // once; if all of them were used more, the map stays above 1500.
        if (learn.size() > 1500) {   // trim: drop one-off words among the first 100 entries
            java.util.Iterator<java.util.Map.Entry<String, Integer>> it = learn.entrySet().iterator();
            int n = 100;
            while (it.hasNext() && n-- > 0) { if (it.next().getValue() <= 1) it.remove(); }
        }
        learnDirty = true;
        // Each new word pushes the save back 5 s, so a burst of typing ends in a single write.
        handler.removeCallbacks(saveLearn);
        handler.postDelayed(saveLearn, 5000);   // batch disk writes
    }
    boolean learnDirty;
    /**
     * Writes the whole map as word:count lines, the format onCreate reads back; the dirty flag
     * makes extra runs return at once.
     */
    final Runnable saveLearn = () -> {
        if (!learnDirty) return;
        learnDirty = false;
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> en : learn.entrySet())
            sb.append(en.getKey()).append(':').append(en.getValue()).append('\n');
        prefs.edit().putString("learn", sb.toString()).apply();
    };

    /**
     * Cursor moves or edits made by the app refresh the chips.
     */
    @Override public void onUpdateSelection(int os, int oe, int ns, int ne, int cos, int coe) {
        super.onUpdateSelection(os, oe, ns, ne, cos, coe);
        if (sugOn) updateSuggestions();
    }
    /**
     * Saves learned words at once when a field closes, instead of waiting out the delay.
     */
    @Override public void onFinishInput() { super.onFinishInput(); saveLearn.run(); }
    @Override public void onDestroy() {
        // Removes the listeners added in onCreate so the preferences and clipboard service stop
        // holding this service.
        prefs.unregisterOnSharedPreferenceChangeListener(prefL);
        clipMgr.removePrimaryClipChangedListener(clipL);
        super.onDestroy();
    }
}
