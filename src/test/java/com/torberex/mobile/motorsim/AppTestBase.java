/*
 * Base for the app-level tests. startMenu builds the menu through its whole start-up, and tap and
 * touch turn fractional positions into touch events on a view. follow and returnToMenu carry a
 * start request and its result between the menu and the next activity. The menu controller, the
 * menu and the last followed request are shared state, so a follow must come before the
 * returnToMenu that answers it.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user does: taps on the menu's drawn buttons, follows each started intent
 * into the next activity (parcelled, as the system passes it) and hands results back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torberex.mobile.motorsim")
public abstract class AppTestBase {

    // Centres of the menu's buttons, as fractions of the menu view.
    static final float[] LOAD = {0.30f, 0.28f};
    static final float[] CONFIGURE = {0.50f, 0.28f};
    static final float[] CREATE = {0.70f, 0.28f};
    static final float[] INSTALL_NEW_VERSION = {0.50f, 0.47f};
    static final float[] RACE = {0.50f, 0.71f};
    static final float[] PREFERENCES = {0.50f, 0.92f};
    static final float[] MORE_APPS = {0.07f, 0.93f};
    static final float[] SHARE = {0.95f, 0.93f};

    ActivityController<MainActivity> menuController;
    MainActivity menu;
    /**
     * Intent of the most recent follow; returnToMenu answers this request, so it stays null until
     * a follow has run.
     */
    private Intent lastRequest;

    MainActivity startMenu() {
        // setup() runs create, start, post-create, resume and visible, so the menu is resumed and
        // its views are attached before any tap.
        menuController = Robolectric.buildActivity(MainActivity.class).setup();
        menu = menuController.get();
        return menu;
    }

    void tapMenu(float[] button) {
        tap(menu.findViewById(R.id.drawingBackground), button[0], button[1]);
    }

    static void touch(View v, int action, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        // Positions are fractions of the view's current size; for example 0.5 on a view 640 pixels
        // wide gives x = 320. A view still at size 0 gets every touch at its corner. Down time and
        // event time are the same instant.
        MotionEvent event = MotionEvent.obtain(now, now, action, fx * v.getWidth(), fy * v.getHeight(), 0);
        v.dispatchTouchEvent(event);
        // The obtained event comes from the platform's pool and goes back to it once dispatched.
        event.recycle();
    }

    static void tap(View v, float fx, float fy) {
        // A tap is a down and then an up at the same spot, with no move between them and no looper
        // time passing.
        touch(v, MotionEvent.ACTION_DOWN, fx, fy);
        touch(v, MotionEvent.ACTION_UP, fx, fy);
    }

    static void press(Activity activity, int buttonId) {
        tap(activity.findViewById(buttonId), 0.5f, 0.5f);
    }

    static void clickButton(View root, String text) {
        Button button = findButton(root, text);
        // Fails with the missing text instead of a null pointer on the click.
        assertTrue("no button " + text, button != null);
        button.performClick();
    }

    private static Button findButton(View v, String text) {
        // Depth-first search in child order; the first Button whose text equals the given text
        // wins, and null comes back when none matches.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle(long millis) {
        // Moves the main looper forward by the given time and runs the posted and delayed tasks
        // that fall due; 0 runs only what is due now.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that {@code from} asked for, with the intent as the system hands it on. */
    <T extends Activity> ActivityController<T> follow(Activity from, Class<T> activityClass) {
        // Takes the oldest pending start that asked for a result and checks it against the
        // expected class.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity(); // the same start, from the list of all starts
        assertEquals(activityClass.getName(), started.intent.getComponent().getClassName());
        lastRequest = started.intent;
        // The new activity receives a copy that has been through a parcel, so only what survives
        // parcelling reaches it.
        return Robolectric.buildActivity(activityClass, parcelled(started.intent)).setup();
    }

    /** Hands the result of the finished activity back to the menu. */
    void returnToMenu(Activity finished) {
        // The activity must have called finish before its result is read.
        assertTrue(finished.isFinishing());
        ShadowActivity result = shadowOf(finished);
        // A missing result intent stays null instead of being parcelled.
        Intent data = result.getResultIntent() == null ? null : parcelled(result.getResultIntent());
        // Delivers the result code and data to the menu as the answer to the request stored by the
        // last follow.
        shadowOf(menu).receiveResult(lastRequest, result.getResultCode(), data);
    }

    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so the reader sees the bytes that were just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unmarshalled when first read; this class loader lets the copy rebuild
        // CarSetting parcelables found among them.
        copy.setExtrasClassLoader(CarSetting.class.getClassLoader());
        return copy;
    }
}
