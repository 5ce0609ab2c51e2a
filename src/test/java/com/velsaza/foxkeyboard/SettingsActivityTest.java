/*
 * Robolectric tests for the settings app, which opens on a splash before Home and has Home,
 * Themes, Settings and Contact pages behind a bottom bar. The tests launch it as the launcher
 * would and move between tabs through nav, which waits out the bar's tap guard. They find controls
 * by their visible labels and then check what each control writes to the shared "p" preferences,
 * which the keyboard tests read from the same keys. Own designs are seeded as JSON plus JPEG files
 * in the files directory. The tests then cover listing, selecting, deleting, picking a photo and
 * saving.
 */
package com.velsaza.foxkeyboard;

import static com.velsaza.foxkeyboard.Ui.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class SettingsActivityTest {
    Application app;
    SharedPreferences prefs;
    ActivityController<SettingsActivity> controller;

    @Before public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the keyboard reads, so the asserted keys are the ones it uses.
        prefs = app.getSharedPreferences("p", Context.MODE_PRIVATE);
        Ui.resetSounds();
    }

    /** as the launcher starts it: the splash, then Home */
    SettingsActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SettingsActivity.class);
        // setup() runs the full create-to-visible lifecycle. The 3 s idle lets the splash give way
        // to Home.
        controller = Robolectric.buildActivity(SettingsActivity.class, i).setup();
        idleFor(3000);
        return controller.get();
    }

    static TextView text(SettingsActivity a, String s) { return Ui.text(a.root, s); }

    /** a tap on the bottom bar; the bar ignores taps within 300 ms (wall clock) of its last switch */
    static void nav(SettingsActivity a, String tab) throws InterruptedException {
        // 310 ms of real sleep clears the bar's 300 ms wall-clock guard. The 400 ms idle lets the
        // page switch finish.
        Thread.sleep(310);
        Ui.tap(Ui.text(a.navRow, tab));
        idleFor(400);
    }

    /** the control at the right of a settings row */
    static View right(SettingsActivity a, String title) {
        // The title's grandparent is the row, and the row's child 2 is its switch or slider.
        return ((ViewGroup) text(a, title).getParent().getParent()).getChildAt(2);
    }

    /** a chip of the chip box that follows a section label */
    static View chip(SettingsActivity a, String label, String chip) {
        TextView l = text(a, label);
        ViewGroup page = (ViewGroup) l.getParent();
        // The chip box is the sibling that directly follows the label on the same page.
        return Ui.text(page.getChildAt(page.indexOfChild(l) + 1), chip);
    }

    File jpeg(File f, int w, int h) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    void seedDesigns(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Files are named design_0.jpg and up, and names count from "My design 1".
            jpeg(new File(app.getFilesDir(), "design_" + i + ".jpg"), 40, 30);
            a.put(new JSONObject().put("name", "My design " + (i + 1)).put("file", "design_" + i + ".jpg")
                    .put("trans", 40).put("blur", 30).put("dim", 30).put("shape", 1).put("color", 0));
        }
        Designs.save(app, a);
    }

    static int previews(View v) {
        // Counts MiniKb previews anywhere under v, recursing through every group.
        int n = v instanceof MiniKb ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += previews(((ViewGroup) v).getChildAt(i));
        return n;
    }

    // ───────────── the jobs ─────────────

    @Test public void splashGivesWayToHomeWhoseLinksTilesAndBarWork() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SettingsActivity.class);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, i).create();
        SettingsActivity a = c.get();
        // The splash text is present right after create and gone after the 3 s idle.
        assertNotNull(text(a, "Powered by: Alex Doe"));
        c.start().postCreate(null).resume().visible();
        idleFor(3000);
        assertNull(text(a, "Powered by: Alex Doe"));
        assertNotNull(text(a, "Theme: 1 Clear Glass"));
        Ui.tap(text(a, "Enable keyboard"));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Ui.tap(text(a, "Switch to Cap Keyboard"));
        // The Themes tile on Home opens the same page as the bar.
        Ui.tap(text(a, "Themes"));   // the tile
        idleFor(400);
        assertNotNull(text(a, "Tap one to use it."));
        nav(a, "Settings");
        assertNotNull(text(a, "Offline. No internet. No permissions."));
        nav(a, "Contact");
        assertNotNull(text(a, "Questions or ideas? Message me."));
        nav(a, "Home");
        // Child 5 of Home's content column is the try-typing field.
        assertEquals("Tap here to try typing...", ((TextView) ((ViewGroup) text(a, "Enable keyboard")
                .getParent().getParent().getParent().getParent()).getChildAt(5)).getHint().toString());
    }

    @Test public void themesShowPreviewsSelectOnTapAndDeleteAnOwnDesignOnLongPress() throws Exception {
        seedDesigns(1);
        SettingsActivity a = launch();
        nav(a, "Themes");
        // 11 previews are the built-in themes plus the one seeded design.
        assertEquals(11, previews(a.content));
        Ui.tap(text(a, "3 Frost"));
        idleFor(400);
        // "3 Frost" is stored as 2, the index of the built-in theme.
        assertEquals(2, prefs.getInt("theme", -1));
        assertEquals("✓", ((TextView) ((ViewGroup) text(a, "3 Frost").getParent()).getChildAt(1)).getText().toString());
        // A 700 ms hold on the design's card asks for confirmation. The positive button removes
        // the entry and its photo.
        Ui.hold((View) text(a, "My design 1").getParent().getParent(), 700);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(400);
        assertEquals(0, Designs.list(app).length());
        assertFalse(new File(app.getFilesDir(), "design_0.jpg").exists());
        // The selected built-in theme is unaffected, and one preview is gone.
        assertEquals(2, prefs.getInt("theme", -1));
        assertEquals(10, previews(a.content));
    }

    @Test public void designYourOwnFromAPickedPhotoPreviewsSavesAndSelectsIt() throws Exception {
        SettingsActivity a = launch();
        nav(a, "Themes");
        Ui.tap(text(a, "Design your own"));
        idleFor(400);
        Ui.tap(text(a, "Choose photo from gallery"));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker uses request code 7. The started intent wraps an image GET_CONTENT in
        // EXTRA_INTENT.
        assertEquals(7, pick.requestCode);
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        File photo = jpeg(new File(app.getCacheDir(), "picked.jpg"), 200, 100);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(a.dPhoto.bm);
        int before = a.dKb.theme.k1;
        SeekBar trans = (SeekBar) ((ViewGroup) Ui.text(a.designer, "Transparency").getParent()).getChildAt(1);
        // Tapping the seek bar changes its progress, and the live preview's key colour follows.
        Ui.tap(trans);
        assertTrue(before != a.dKb.theme.k1);
        Ui.tap(Ui.text(a.designer, "Round"));
        assertEquals(30, a.dKb.theme.radius);
        TextView colours = Ui.text(a.designer, "KEY COLOR");
        ViewGroup in = (ViewGroup) colours.getParent();
        // The colour row follows the "KEY COLOR" label, and child 3 is COLORS[3]. Only RGB is
        // compared, because alpha comes from transparency.
        Ui.tap(((ViewGroup) in.getChildAt(in.indexOfChild(colours) + 1)).getChildAt(3));
        assertEquals(Designs.COLORS[3] & 0xFFFFFF, a.dKb.theme.k1 & 0xFFFFFF);
        Ui.tap(Ui.text(a.designer, "Save"));
        assertEquals("Saved and selected", ShadowToast.getTextOfLatestToast());
        JSONObject d = Designs.list(app).getJSONObject(0);
        assertEquals(trans.getProgress(), d.getInt("trans"));
        assertEquals(2, d.getInt("shape"));
        assertEquals(3, d.getInt("color"));
        assertTrue(new File(app.getFilesDir(), d.getString("file")).exists());
        // The new design is the first one, so its code is 100. The designer is closed after
        // saving.
        assertEquals(100, prefs.getInt("theme", -1));
        assertNull(a.designer);
        Ui.tap(text(a, "Design your own"));
        // Back closes a designer that is open, leaving no "KEY COLOR" on screen.
        a.onBackPressed();
        idleFor(400);
        assertNull(a.designer);
        assertNull(text(a, "KEY COLOR"));
    }

    @Test public void settingsAreStoredUnderTheKeysTheKeyboardReads() throws Exception {
        SettingsActivity a = launch();
        Ui.soundsLoaded();
        nav(a, "Settings");
        Ui.tap(right(a, "Tap sound"));
        assertFalse(prefs.getBoolean("snd_on", true));
        SeekBar volume = (SeekBar) right(a, "Volume");
        Ui.tap(volume);
        assertEquals(volume.getProgress(), prefs.getInt("snd_vol", -1));
        // The volume is stored as progress. A preview of sound 0 plays at progress / 100.
        assertEquals(volume.getProgress() / 100f, Ui.played(app, 0).get(0).leftVolume, 0f);
        Ui.tap(chip(a, "LETTER KEYS", "Typewriter"));
        Ui.tap(chip(a, "SPACEBAR", "Bubble"));
        Ui.tap(chip(a, "DELETE AND ENTER", "Glass"));
        assertEquals(3, prefs.getInt("snd_l", -1));
        assertEquals(4, prefs.getInt("snd_s", -1));
        assertEquals(5, prefs.getInt("snd_d", -1));
        // Choosing Glass plays a single preview of group 5.
        assertEquals(1, Ui.played(app, 5).size());
        Ui.tap(right(a, "Key vibration"));
        assertFalse(prefs.getBoolean("vib", true));
        SeekBar sensitivity = (SeekBar) right(a, "Sensitivity");
        Ui.tap(sensitivity);
        assertEquals(sensitivity.getProgress(), prefs.getInt("ksens", -1));
        Ui.tap(chip(a, "KEYBOARD LOOK", "Mono"));
        Ui.tap(chip(a, "ARABIC FONT", "Amiri"));
        assertEquals(2, prefs.getInt("kfont", -1));
        assertEquals(2, prefs.getInt("kar", -1));
        SeekBar transparency = (SeekBar) right(a, "Transparency");
        Ui.tap(transparency);
        assertEquals(transparency.getProgress(), prefs.getInt("ktrans", -1));
        Ui.tap(chip(a, "KEY LETTER STYLE", "Glow"));
        assertEquals(3, prefs.getInt("kdeco", -1));
        Ui.tap(right(a, "Word suggestions"));
        Ui.tap(right(a, "Key effect"));
        Ui.tap(chip(a, "EFFECT STYLE", "Bubbles"));
        // "Fast" stores anim 1.
        Ui.tap(text(a, "Fast"));
        assertTrue(prefs.getBoolean("sugg", false));
        assertTrue(prefs.getBoolean("ripple", false));
        assertEquals(3, prefs.getInt("fx", -1));
        assertEquals(1, prefs.getInt("anim", -1));
        // Pausing the activity clears the text typed into the test field.
        a.tests.get(0).setText("typed");
        controller.pause();
        assertEquals("", a.tests.get(0).getText().toString());
    }

    @Test public void contactCardsOpenTheirLinks() throws Exception {
        SettingsActivity a = launch();
        nav(a, "Contact");
        Ui.tap(text(a, "WhatsApp"));
        // Each contact card starts a VIEW intent for its link.
        assertEquals(Uri.parse("https://wa.me/15550100000"), shadowOf(a).getNextStartedActivity().getData());
        Ui.tap(text(a, "Telegram"));
        Intent tg = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tg.getAction());
        assertEquals(Uri.parse("https://t.me/example_user"), tg.getData());
    }

    // ───────────── the rules the jobs rest on ─────────────

    @Test public void deletingADesignKeepsTheSelectionRightAndDeletesItsPhoto() throws Exception {
        seedDesigns(3);
        prefs.edit().putInt("theme", 102).commit();
        SettingsActivity a = launch();
        // Code 102 selects the third design. Deleting index 0 moves it to index 1, so the code
        // drops to 101.
        a.deleteDesign(0);
        assertEquals(101, prefs.getInt("theme", -1));
        assertFalse(new File(app.getFilesDir(), "design_0.jpg").exists());
        assertEquals("My design 2", Designs.list(app).getJSONObject(0).getString("name"));
        // Deleting the selected design resets the selection to built-in theme 0.
        a.deleteDesign(1);
        assertEquals(0, prefs.getInt("theme", -1));
        assertEquals(1, Designs.list(app).length());
    }

    @Test public void aPickedPhotoIsShrunkByPowersOfTwoAndTakenOnlyForThePickerWithTheDesignerOpen() throws Exception {
        SettingsActivity a = launch();
        Intent data = new Intent().setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "big.jpg"), 3000, 2000)));
        File tmp = new File(app.getFilesDir(), "design_tmp.jpg");
        // Before the designer opens, a result is ignored and no temp photo is written. Request
        // code 8 is also ignored.
        a.onActivityResult(7, Activity.RESULT_OK, data);
        assertFalse(tmp.exists());
        a.openDesigner();
        a.onActivityResult(8, Activity.RESULT_OK, data);
        assertFalse(tmp.exists());
        // A 3000×2000 photo is halved twice, a factor of 4, to 750×500 before it is stored in
        // design_tmp.jpg.
        a.onActivityResult(7, Activity.RESULT_OK, data);
        Bitmap stored = BitmapFactory.decodeFile(tmp.getPath());
        assertEquals(750, stored.getWidth());
        assertEquals(500, stored.getHeight());
    }

    @Test public void saveNeedsAPhotoThenStoresTheDesignAndSelectsIt() throws Exception {
        seedDesigns(1);
        SettingsActivity a = launch();
        a.openDesigner();
        // Saving without a photo only shows a toast. The design list and the selection stay
        // unchanged.
        a.saveDesign();
        assertEquals("Choose a photo first", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Designs.list(app).length());
        assertEquals(0, prefs.getInt("theme", 0));
        a.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "p.jpg"), 20, 20))));
        a.dTrans = 70; a.dBlur = 10; a.dDim = 20; a.dShape = 0; a.dColor = 4;
        a.saveDesign();
        // The second design is named from the count ("My design 2") and selected as 100 + 1 = 101.
        JSONObject d = Designs.list(app).getJSONObject(1);
        assertEquals("My design 2", d.getString("name"));
        assertEquals("70 10 20 0 4", d.getInt("trans") + " " + d.getInt("blur") + " " + d.getInt("dim") + " "
                + d.getInt("shape") + " " + d.getInt("color"));
        assertEquals(101, prefs.getInt("theme", -1));
    }

    @Test public void soundChipsStoreTheirCodesAndVisibilityStoresItsValuePlusTwenty() throws Exception {
        SettingsActivity a = launch();
        nav(a, "Settings");
        Ui.tap(chip(a, "SPACEBAR", "Same as letters"));
        // Sound chips store -1 for "Same as letters", -2 for "None", and a group number otherwise.
        assertEquals(-1, prefs.getInt("snd_s", 0));
        Ui.tap(chip(a, "SPACEBAR", "None"));
        assertEquals(-2, prefs.getInt("snd_s", 0));
        Ui.tap(chip(a, "SPACEBAR", "Tick"));
        assertEquals(2, prefs.getInt("snd_s", 0));
        Ui.tap(chip(a, "LETTER KEYS", "None"));
        assertEquals(-2, prefs.getInt("snd_l", 0));
        SeekBar visibility = (SeekBar) right(a, "Visibility");
        Ui.tap(visibility);
        // The visibility slider stores its progress plus 20 under kvis.
        assertEquals(visibility.getProgress() + 20, prefs.getInt("kvis", -1));
    }

    @Test public void homeBadgeNamesTheSelectedOwnDesign() throws Exception {
        seedDesigns(2);
        prefs.edit().putInt("theme", 101).commit();
        // Code 101 is the second seeded design, so the badge shows its name.
        assertNotNull(text(launch(), "Theme: My design 2"));
    }

    @Test public void aContactLinkWithNoAppToOpenItSaysSo() throws Exception {
        SettingsActivity a = launch();
        nav(a, "Contact");
        // With activity checking on, a link that no app can resolve fails to start, and the app
        // shows a toast instead.
        shadowOf(app).checkActivities(true);
        Ui.tap(text(a, "Telegram"));
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());
    }
}
