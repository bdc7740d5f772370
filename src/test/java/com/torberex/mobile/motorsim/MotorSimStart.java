/*
 * Runs the menu in Robolectric with native graphics and a fixed landscape screen, so the drawing
 * code produces real pixels. After three seconds of simulated main-looper time, it draws the menu
 * view into a bitmap and writes it as a PNG file.
 */
package com.torberex.mobile.motorsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the launcher does, with Robolectric as its host: opens the menu, lets its
 * timer run, prints the current setting and saves a picture of the menu to target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class MotorSimStart {

    @Test
    public void start() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the menu's timed tasks that fall due within three simulated seconds before anything
        // is read or drawn.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("Current setting: " + menu.mCarSetting.mName);

        View view = menu.findViewById(R.id.drawingBackground);
        // Uses the view's laid-out size, which depends on the screen fixed by the qualifiers.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Menu picture: target/menu.png");
    }
}
