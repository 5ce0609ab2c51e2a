/*
 * Robolectric tests that drive the keyboard service through a Ui helper on a 400×860dp xhdpi
 * screen with native graphics. Each test seeds the shared "p" preferences, builds a keyboard, then
 * taps keys or toolbar buttons and checks the typed text, the keyboard's view tree and the values
 * written back to the preferences. Keys and toolbar buttons are found by their labels or
 * drawables, never by ids. The first group checks whole user tasks. The second pins down the rules
 * those tasks rest on: touch slop, clipboard limits, suggestion ranking, sound codes, enter
 * actions, theme codes, text styling and the WAV format.
 */
package com.velsaza.foxkeyboard;

import static com.velsaza.foxkeyboard.Ui.idleFor;
import static com.velsaza.foxkeyboard.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class KbServiceTest {
    /**
     * The space-bar labels for each language. Tests find the key by this exact text, so they must
     * match what the keyboard shows. The second label is written in escapes.
     */
    static final String SPACE = "‹ English ›", SPACE_AR = "\u2039 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u203a";
    Application app;
    SharedPreferences prefs;
    ClipboardManager clipboard;

    @Before public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file the assertions read keyboard state from. Values
        // written here before new Ui() set the keyboard's starting configuration.
        prefs = app.getSharedPreferences("p", Context.MODE_PRIVATE);
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        Ui.resetSounds();
    }

    /** the toolbar button that shows this drawable */
    static View button(Ui u, int drawable) {
        // Takes root's child 1, then that view's child 0, as the toolbar. Returns the first
        // ImageView whose drawable was created from the given resource id, or null if none
        // matches.
        ViewGroup bar = (ViewGroup) ((ViewGroup) u.keyboard.root.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        }
        return null;
    }

    /**
     * Replaces the primary clip with plain text and an empty label. The tests below watch how the
     * keyboard's clips history reacts to this.
     */
    void copy(String s) { clipboard.setPrimaryClip(ClipData.newPlainText("", s)); }

    // ───────────── the jobs ─────────────

    @Test public void typesLettersNumbersAndSymbolsAndNumberFieldsOpenOnSymbols() {
        Ui u = new Ui();
        // ?123 switches to symbols for "@" and abc switches back. The comma and period are typed
        // from the letter layout.
        u.tap("h", "i", "1", "?123", "@", "abc", ",", ".");
        assertEquals("hi1@,.", u.typed());
        TextView q = text(u.keyboard.root, "q");
        // Child 1 of the q key's container holds its hint, which is the digit 1 here.
        assertEquals("1", ((TextView) ((ViewGroup) q.getParent()).getChildAt(1)).getText().toString());
        // A phone field rebound from another package must open on symbols: "@" is present and the
        // letter q is absent.
        u.field.setInputType(InputType.TYPE_CLASS_PHONE);
        u.bind("com.example.dialer");
        assertNotNull(text(u.keyboard.root, "@"));
        assertNull(text(u.keyboard.root, "q"));
    }

    @Test public void shiftShiftsOneLetterAndDoubleTapLocksCaps() {
        Ui u = new Ui();
        // One ⇧ capitalises only the next letter, so "a" comes out lower case. Two ⇧ in a row lock
        // caps, so both B's stay upper case and the key shows ⇪.
        u.tap("⇧", "A", "a", "⇧", "⇧", "B", "B");
        assertEquals("AaBB", u.typed());
        assertNotNull(text(u.keyboard.root, "⇪"));
    }

    @Test public void deleteRepeatsWhileHeldAndEnterTypesANewline() {
        Ui u = new Ui();
        u.tap("a", "b", "c", "d", "⌫");
        assertEquals("abc", u.typed());
        // Over 460 ms the delete fires at 0, 400 and 455 ms. That is three deletes, which clear
        // the remaining "abc".
        Ui.hold(text(u.keyboard.root, "⌫"), 460);   // at the press, after 400 ms, then every 55 ms
        assertEquals("", u.typed());
        u.tap("x", "↵");
        assertEquals("x\n", u.typed());
    }

    @Test public void arabicFromTheToolbarOrALongPressOnSpaceIsRememberedPerApp() {
        Ui u = new Ui();
        u.tap("ع", "ب");
        assertEquals("ب", u.typed());
        // No bind has run yet, so the starting field belongs to com.example.chat. The language is
        // stored under "lang_" plus that package name.
        assertEquals(KbService.LANG_AR, prefs.getInt("lang_com.example.chat", -1));
        u.bind("com.example.mail");
        // In mail the keyboard shows Arabic, which was the last language used. A 500 ms hold on
        // the Arabic space bar switches it back to English.
        Ui.hold(text(u.keyboard.root, SPACE_AR), 500);
        assertEquals("ب", u.typed());   // the long press types no space
        assertNotNull(text(u.keyboard.root, SPACE));
        // Chat still reopens in Arabic and mail in English, which shows the choice is stored per
        // app.
        u.bind("com.example.chat");
        assertNotNull(text(u.keyboard.root, SPACE_AR));
        u.bind("com.example.mail");
        assertNotNull(text(u.keyboard.root, "q"));
    }

    @Test public void emojiPanelHasTabsTypesAndGoesBack() {
        Ui u = new Ui();
        // ☺ opens the panel, 🐶 selects a tab, and 🐀 is typed from that tab.
        u.tap("☺", "🐶", "🐀");
        assertEquals("🐀", u.typed());
        u.tap("←");
        assertNotNull(text(u.keyboard.root, "q"));
        Ui.tap(button(u, R.drawable.ic_emoji));
        assertNotNull(text(u.keyboard.root, "🐶"));
        assertNull(text(u.keyboard.root, "q"));
    }

    @Test public void clipboardHistoryRecordsCopiesNewestFirstAndPastes() {
        Ui u = new Ui();
        copy("first");
        copy("second");
        Ui.tap(button(u, R.drawable.ic_clip));
        // A smaller y means higher on screen. The newest copy, "second", must sit above "first".
        assertTrue(Ui.centre(text(u.keyboard.root, "second"))[1] < Ui.centre(text(u.keyboard.root, "first"))[1]);
        u.tap("first");
        assertEquals("first", u.typed());
        u.tap("Select all", "Copy");
        idleFor(300);
        // Cursor 5 is the end of "first", so Paste appends the copied text and gives "firstfirst".
        u.field.setSelection(5);
        u.tap("Paste");
        assertEquals("firstfirst", u.typed());
        u.tap("📌");   // pins the top row
        assertEquals("[\"first\"]", prefs.getString("pins", ""));
    }

    @Test public void suggestionsOfferWordsAndLearnTheTypedOnes() {
        // Suggestions are switched on before the keyboard is built.
        prefs.edit().putBoolean("sugg", true).commit();
        Ui u = new Ui();
        u.tap("t", "h");
        assertEquals("the", u.keyboard.sugViews[0].getText().toString());
        // Tapping the second chip inserts "that" and a trailing space, which replaces the typed
        // "th".
        Ui.tap(u.keyboard.sugViews[1]);
        assertEquals("that ", u.typed());
        // The period ends "zoo". Typing "zo" afterwards must rank the freshly learned "zoo" first.
        u.tap("z", "o", "o", ".", "z", "o");
        assertEquals("zoo", u.keyboard.sugViews[0].getText().toString());
        // Learned words reach preferences only after 5 s of idle time. They are stored one per
        // line as word:count.
        idleFor(5000);
        assertTrue(prefs.getString("learn", "").contains("zoo:1\n"));
    }

    @Test public void keysPlayTheirGroupsSoundAtTheChosenVolumeAndVibrate() throws Exception {
        // Letter group 3 at volume 50, so the letter sound plays at leftVolume 0.5.
        prefs.edit().putInt("snd_l", 3).putInt("snd_vol", 50).commit();
        Ui u = new Ui();
        Ui.soundsLoaded();
        u.tap("a", SPACE, "⌫");
        assertEquals(0.5f, Ui.played(app, 3).get(0).leftVolume, 0f);
        assertEquals(1, Ui.played(app, 6).size());   // space: Wood
        assertEquals(1, Ui.played(app, 2).size());   // Delete and Enter: Tick
        View a = (View) text(u.keyboard.root, "a").getParent();
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(a).lastHapticFeedbackPerformed());
        // Vibration is switched off after the keyboard is built. The next tap leaves no haptic
        // record (-1), which shows the flag is read on each tap.
        prefs.edit().putBoolean("vib", false).commit();
        View b = (View) text(u.keyboard.root, "b").getParent();
        u.tap("b");
        assertEquals(-1, shadowOf(b).lastHapticFeedbackPerformed());
    }

    @Test public void lookFollowsTheSettingsAndAChangeRebuildsTheOpenKeyboard() {
        prefs.edit().putInt("theme", 1).putInt("ktrans", 50).putInt("kfont", 2).putInt("kar", 1)
                .putInt("kdeco", 1).putInt("kvis", 50).putBoolean("ripple", true).putInt("fx", 3).commit();
        Ui u = new Ui();
        int plate = ((ColorDrawable) u.keyboard.root.getChildAt(0).getBackground()).getColor();
        assertEquals(0x7705070D, plate);   // Midnight's plate at half transparency
        assertSame(Typeface.MONOSPACE, text(u.keyboard.root, "1").getTypeface());
        TextView q = text(u.keyboard.root, "q");
        assertTrue(q.getTypeface().isItalic());
        // kvis 50 gives letters an alpha of 127. The unsigned shift >>> 24 extracts the top byte
        // without sign extension.
        assertEquals(127, q.getCurrentTextColor() >>> 24);
        // The effects view is the last child, so it draws above the keys. Its style 3 comes from
        // "fx".
        View fx = u.keyboard.root.getChildAt(u.keyboard.root.getChildCount() - 1);
        assertEquals(3, ((KbService.Ripples) fx).style);
        u.tap("ع");
        // apply() with no commit. The 300 ms idle lets the change rebuild the open Arabic
        // keyboard, which then uses the cached font at index 1 because kar is 1.
        prefs.edit().putInt("kdeco", 0).apply();
        idleFor(300);
        Typeface arabic = text(u.keyboard.root, "ب").getTypeface();
        assertNotNull(arabic);
        assertSame(KbService.fontCache.get(1), arabic);
    }

    @Test public void touchNearAKeyPressesItAndSeveralFingersTypeAtOnce() {
        // ksens 100 is the widest sensitivity, so a touch 4dp left of the a key's edge still types
        // "a".
        prefs.edit().putInt("ksens", 100).commit();
        Ui u = new Ui();
        View a = (View) text(u.keyboard.root, "a").getParent();
        float[] c = Ui.centre(a);
        float left = c[0] - a.getWidth() / 2f - u.keyboard.dp(4);
        Ui.touch(a, MotionEvent.ACTION_DOWN, left, c[1]);
        Ui.touch(a, MotionEvent.ACTION_UP, left, c[1]);
        float[] s = Ui.centre(text(u.keyboard.root, "s")), d = Ui.centre(text(u.keyboard.root, "d"));
        MotionEvent.PointerCoords p0 = new MotionEvent.PointerCoords(), p1 = new MotionEvent.PointerCoords();
        p0.x = s[0]; p0.y = s[1]; p1.x = d[0]; p1.y = d[1];
        MotionEvent.PointerCoords[] both = {p0, p1};
        View root = u.keyboard.root.getRootView();
        // A second finger goes down on d (pointer index 1 packed into the action bits) while s is
        // still held. Lifting then yields s and d, so the text ends "asd".
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s[0], s[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, new int[]{0, 1}, both, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, s[0], s[1], 0));
        assertEquals("asd", u.typed());
    }

    @Test public void gearOpensTheSettingsApp() {
        Ui u = new Ui();
        Ui.tap(button(u, R.drawable.ic_gear));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        // The activity is started from the keyboard's context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ───────────── the rules the jobs rest on ─────────────

    @Test public void hitKeyTakesTheKeyUnderOrNearTheTouchButNotAButton() {
        Ui u = new Ui();
        KbService k = u.keyboard;
        View a = (View) text(k.root, "a").getParent();
        int[] at = new int[2];
        a.getLocationOnScreen(at);
        float y = at[1] + a.getHeight() / 2f;
        // at is the key's top-left corner on screen. One pixel inside the left edge hits the key
        // itself.
        assertSame(a.getTag(), k.hitKey(at[0] + 1, y));
        assertSame(a.getTag(), k.hitKey(at[0] - k.dp(3), y));   // default sensitivity: within 4.8 dp
        // 8dp outside is beyond the default reach, so no key is returned.
        assertNull(k.hitKey(at[0] - k.dp(8), y));
        // At sensitivity 0, one pixel outside already misses. hitKey reads ksens on each call, so
        // no rebuild is needed.
        prefs.edit().putInt("ksens", 0).commit();
        assertNull(k.hitKey(at[0] - 1, y));
        float[] clip = Ui.centre(button(u, R.drawable.ic_clip));
        // A point on a toolbar button is not a key.
        assertNull(k.hitKey(clip[0], clip[1]));
    }

    @Test public void clipboardHistoryRules() {
        Ui u = new Ui();
        // 22 copies with a cap of 20 keep c21 to c2 with the newest first. c0 and c1 are dropped.
        for (int i = 0; i < 22; i++) copy("c" + i);
        assertEquals(20, u.keyboard.clips.size());
        assertEquals("c21", u.keyboard.clips.get(0));
        assertFalse(u.keyboard.clips.contains("c1"));
        Ui.tap(button(u, R.drawable.ic_clip));
        // Child 1 of a history row is its pin button. Once c21 is pinned, copying it again does
        // not bring it back into clips.
        Ui.tap(((ViewGroup) text(u.keyboard.root, "c21").getParent()).getChildAt(1));   // 📌
        copy("c21");
        assertEquals("[\"c21\"]", prefs.getString("pins", ""));
        assertFalse(u.keyboard.clips.contains("c21"));
        copy("cur");
        u.keyboard.rebuild();
        // Child 2 of a history row is its remove button. The rebind that follows must not re-add
        // the removed text, even though it is still the current clip.
        Ui.tap(((ViewGroup) text(u.keyboard.root, "cur").getParent()).getChildAt(2));   // ✕
        u.bind("com.example.chat");   // the keyboard shows again and looks at the clipboard
        assertFalse(u.keyboard.clips.contains("cur"));
        // The same text copied afresh is recorded again, at the top.
        copy("cur");
        assertEquals("cur", u.keyboard.clips.get(0));
        // Setting panel to 2 and rebuilding opens the clipboard panel directly. Clear empties the
        // history and the system clipboard but keeps pins.
        u.keyboard.panel = 2;
        u.keyboard.rebuild();
        u.tap("Clear");
        assertTrue(u.keyboard.clips.isEmpty());
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals("[\"c21\"]", prefs.getString("pins", ""));
        // While a password field is bound, copies are not recorded.
        u.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        u.bind("com.example.bank");
        copy("secret");
        assertTrue(u.keyboard.clips.isEmpty());
        u.field.setInputType(InputType.TYPE_CLASS_TEXT);
        u.bind("com.example.chat");
        // After onDestroy the keyboard stops tracking clipboard changes.
        u.keyboard.onDestroy();   // the user picks another keyboard
        copy("later");
        assertFalse(u.keyboard.clips.contains("later"));
    }

    @Test public void suggestionRules() {
        prefs.edit().putBoolean("sugg", true).commit();
        Ui u = new Ui();
        // Commas end each word, which leaves counts thud 2 and thug 1. The one-letter "a" is not
        // learned.
        u.tap("t", "h", "u", "d", ",", "t", "h", "u", "d", ",", "t", "h", "u", "g", ",", "a", ",");
        // onFinishInput saves the learned words at once, without the 5 s wait.
        u.keyboard.onFinishInput();
        String saved = prefs.getString("learn", "");
        assertTrue(saved.contains("thud:2\n") && saved.contains("thug:1\n"));
        assertFalse(saved.contains("a:"));
        Ui again = new Ui();   // a new service reads the saved words back
        // A fresh service loads the saved words. With shift on, the chips are capitalised and
        // ordered Thud (count 2), Thug (count 1), The.
        again.tap("⇧", "T", "h");
        TextView[] chips = again.keyboard.sugViews;
        assertEquals("Thud Thug The", chips[0].getText() + " " + chips[1].getText() + " " + chips[2].getText());
    }

    @Test public void spaceCanFollowTheLettersSoundAndNoneOrSoundOffPlayNothing() throws Exception {
        // snd_s -1 makes space use the letter group, 4 here, so one tap plays group 4 once.
        prefs.edit().putInt("snd_l", 4).putInt("snd_s", -1).commit();
        Ui u = new Ui();
        Ui.soundsLoaded();
        u.tap(SPACE);
        assertEquals(1, Ui.played(app, 4).size());
        // -2 silences space, and snd_on false silences letters. The group 4 count stays at 1.
        prefs.edit().putInt("snd_s", -2).commit();
        u.tap(SPACE);
        prefs.edit().putBoolean("snd_on", false).commit();
        u.tap("a");
        assertEquals(1, Ui.played(app, 4).size());
    }

    @Test public void enterRunsTheFieldsActionUnlessItAsksForNone() {
        Ui u = new Ui();
        int[] action = {0};
        // The listener records the action id and consumes every action except IME_NULL.
        u.field.setOnEditorActionListener((v, id, e) -> { action[0] = id; return id != EditorInfo.IME_NULL; });
        // A single-line search field runs its action on enter and types no newline.
        u.field.setSingleLine(true);
        u.field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        u.bind("com.example.browser");
        u.tap("↵");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
        assertEquals("", u.typed());
        // IME_FLAG_NO_ENTER_ACTION on a multi-line field makes enter type "\n" without calling the
        // listener.
        u.field.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        u.field.setSingleLine(false);
        u.bind("com.example.browser");
        action[0] = 0;
        u.tap("↵");
        assertEquals("\n", u.typed());
        assertEquals(0, action[0]);
    }

    @Test public void themeCodeShowsADesignWithItsPhotoOrFallsBackToTheFirstTheme() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "d.jpg"))) {
            // A 40×30 JPEG stands in for the design's photo file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONObject d = new JSONObject().put("name", "Mine").put("file", "d.jpg").put("trans", 50)
                .put("blur", 0).put("dim", 0).put("shape", 2).put("color", 1);
        Designs.save(app, new JSONArray().put(d));
        // Theme code 100 selects the first saved design, which shows its photo behind the keys.
        prefs.edit().putInt("theme", 100).commit();
        Ui u = new Ui();
        assertNotNull(((PhotoView) u.keyboard.root.getChildAt(0)).bm);
        assertEquals("Mine", u.keyboard.theme.name);
        // Code 101 names a second design that does not exist, so the keyboard falls back to the
        // first built-in theme with no photo.
        prefs.edit().putInt("theme", 101).commit();
        u.bind("com.example.chat");
        assertSame(Theme.ALL[0], u.keyboard.theme);
        assertFalse(u.keyboard.root.getChildAt(0) instanceof PhotoView);

        // Arguments are name, trans, blur, dim, shape, color. At trans 50, k1 has alpha 0x73 (115)
        // and k2 has 0x39. Shape 2 gives radius 30 and colour 1 gives white text.
        Theme t = Designs.make("x", 50, 0, 0, 2, 1, null);
        assertEquals(0x739CA3AF, t.k1);   // alpha 115 at half transparency
        assertEquals(0x399CA3AF, t.k2);
        assertEquals(30, t.radius);
        assertEquals(0xFFFFFFFF, t.text);
        // Colour 0 at trans 0 gives white keys with alpha 0xC8 and dark text. Shape 0 gives radius
        // 4.
        Theme white = Designs.make("x", 0, 0, 0, 0, 0, null);
        assertEquals(0xC8FFFFFF, white.k1);
        assertEquals(4, white.radius);
        assertEquals(0xFF111827, white.text);
    }

    @Test public void fancyTurnsLettersIntoScriptAndJoinsArabicWithTatweels() {
        assertEquals("\uD835\uDCEA", KbService.fancy("a"));
        assertEquals("\uD835\uDCD0", KbService.fancy("A"));
        assertEquals("\u0640\u0628\u0640", KbService.fancy("\u0628"));
        assertEquals("\u0627", KbService.fancy("\u0627"));
        // A digit passes through unchanged.
        assertEquals("1", KbService.fancy("1"));
    }

    @Test public void soundsWriteAWavHeaderForSamplesInRange() throws Exception {
        // synth(3) returns 5512 samples, a quarter second at 22050 Hz. Every sample stays within
        // ±28000.
        short[] s = Sounds.synth(3);
        assertEquals(5512, s.length);
        for (short v : s) assertTrue(Math.abs(v) <= 28000);
        File f = File.createTempFile("clip", ".wav");
        Sounds.write(f, s);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 2 bytes for each 16-bit sample.
        assertEquals(44 + 2 * 5512, b.capacity());
        assertEquals("RIFF", new String(b.array(), 0, 4));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + 2 * 5512, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
        assertEquals(16, b.getInt(16));
        // PCM format 1, mono, 22050 Hz. The byte rate is 22050 × 2 = 44100, with a 2-byte block
        // and 16 bits per sample.
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(22050, b.getInt(24));
        assertEquals(44100, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4));
        assertEquals(2 * 5512, b.getInt(40));
        // Sample 100 sits 200 bytes into the data, just after the header, in little-endian order.
        assertEquals(s[100], b.getShort(44 + 200));
    }
}
