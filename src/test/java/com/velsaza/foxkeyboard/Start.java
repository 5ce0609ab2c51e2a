/*
 * Launches SettingsActivity through a launcher intent, lets the main looper run three seconds of
 * posted work, then draws its window into a PNG under target/. It then builds a Ui screen, where a
 * text field has focus and the keyboard is bound and laid out beneath it, and saves that window as
 * a second picture. Both pictures go through picture, which needs the window already laid out.
 */
package com.velsaza.foxkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: Android's part only. The launcher opens the app; a text field gets focus and the
 *  keyboard shows under it. Each screen is written as a picture under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velsaza.foxkeyboard", SettingsActivity.class.getName());
        Activity app = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        // idleFor advances the paused clock, so delayed messages posted during setup run before
        // the first picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // past the splash
        picture(app, "home.png");
        picture(new Ui().activity, "keyboard.png");
    }

    static void picture(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        // The size comes from the laid-out decor view; Bitmap.createBitmap rejects a zero width or
        // height, so an unlaid window fails here.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File f = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote " + f.getAbsolutePath());
    }
}
