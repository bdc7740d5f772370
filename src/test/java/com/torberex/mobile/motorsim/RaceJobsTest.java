/*
 * Drives full races from the menu. Each test opens the menu, taps race and follows into the race
 * activity, then touches the race view's controls by fractions of its size while the main looper
 * advances in simulated milliseconds. Speed, gear and road position are read from the race view's
 * widgets, and engine sound from the last values sent to the Pd engine. Returning to the menu
 * checks the recorded shadow run and the interstitial ad.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.puredata.android.io.PdAudio;
import org.puredata.core.PdBase;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Races started from the menu: the drive itself, the shadow run and the ad on return. */
public class RaceJobsTest extends AppTestBase {

    // Race controls, as fractions of the race view.
    static final float[] FULL_THROTTLE = {0.96f, 0.20f};
    static final float[] BRAKE = {0.96f, 0.95f};
    static final float[] AUTO = {0.04f, 0.20f};
    static final float[] SHIFT_UP = {0.04f, 0.50f};
    static final float[] SHIFT_DOWN = {0.04f, 0.65f};
    static final float[] SAVE_SHADOW = {0.50f, 0.92f};

    ActivityController<RaceActivity> controller;
    RaceActivity race;
    /**
     * The race view that holds the gauges and touch controls; startRace looks it up after
     * following into the race.
     */
    RaceActivityUI ui;

    @Before
    public void giveTheHostAMediaEngine() {
        // Gives every media source a length of 60 s and no preparation delay, so the race's sound
        // players can prepare and play on the host.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    void startRace() {
        tapMenu(RACE);
        // follow checks that the menu asked for the race activity and builds it from the parcelled
        // intent.
        controller = follow(menu, RaceActivity.class);
        race = controller.get();
        ui = race.findViewById(R.id.carUI);
    }

    void tapRace(float[] control) {
        tap(ui, control[0], control[1]);
    }

    @Test
    public void raceAcceleratesThroughTheGearsBrakesAndShifts() {
        startMenu();
        startRace();
        assertTrue(new File(race.getFilesDir(), "engine_0.pd").isFile()); // the engine patch, unzipped
        assertTrue(PdAudio.isRunningAudio());
        idle(100);
        // The setting's toast appears within the first 100 ms; READY follows 2.6 s after the
        // start.
        assertEquals("Setting: 125hp Sedan Car", ShadowToast.getTextOfLatestToast());
        idle(2500);
        assertEquals("READY", ShadowToast.getTextOfLatestToast());
        assertTrue(race.mMediaPlayer_Ready.isPlaying());
        assertEquals(0, ui.mGearClock.mValue, 0);

        tapRace(FULL_THROTTLE);
        idle(2500);
        assertEquals("GO!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ui.mGearClock.mValue, 0); // the held throttle engages first gear at GO
        assertTrue(race.mMediaPlayer_Shift.isPlaying());

        idle(25000);
        // After 25 more seconds the car has reached at least fourth gear.
        assertTrue(ui.mGearClock.mValue >= 4);
        double fast = ui.mSpeedoMeter.mValue;
        assertEquals("mph", ui.mSpeedoMeter.mLabel); // the US units of the first start
        assertTrue(fast > 80);
        assertTrue(ui.mRoad0.mValue > 300);
        // The pitch sent to Pd is the shown RPM times 3/6000; for example 4000 rpm gives 2.0.
        assertEquals(ui.mRPMMeter.mValue * 3.0 / 6000.0, PdBase.lastFloat("osc_pitch"), 0.02);
        assertEquals(0.2f, PdBase.lastFloat("osc_volume"), 1e-6);

        tapRace(FULL_THROTTLE);
        // The brake is held for 1.5 s, with its down and up sent separately, and must cut the
        // shown speed by more than 20 units.
        touch(ui, MotionEvent.ACTION_DOWN, BRAKE[0], BRAKE[1]);
        idle(1500);
        touch(ui, MotionEvent.ACTION_UP, BRAKE[0], BRAKE[1]);
        assertTrue(ui.mSpeedoMeter.mValue < fast - 20);

        tapRace(AUTO);
        double gear = ui.mGearClock.mValue;
        tapRace(SHIFT_DOWN);
        idle(1000);
        // Each manual shift changes the gear by exactly one within a second.
        assertEquals(gear - 1, ui.mGearClock.mValue, 0);
        tapRace(SHIFT_UP);
        idle(1000);
        assertEquals(gear, ui.mGearClock.mValue, 0);

        // Pausing stops the Pd audio and resuming restarts it; after destroy no pitch value
        // remains recorded.
        controller.pause();
        assertFalse(PdAudio.isRunningAudio());
        controller.resume();
        assertTrue(PdAudio.isRunningAudio());
        controller.pause().stop().destroy();
        assertFalse(PdAudio.isRunningAudio());
        assertNull(PdBase.lastFloat("osc_pitch"));
    }

    @Test
    public void engineSoundFadesInAtTheStart() {
        startMenu();
        startRace();
        // The engine volume starts at 0, is about 0.1 after 250 ms and reaches its final 0.2 by
        // 750 ms.
        assertEquals(0f, PdBase.lastFloat("osc_volume"), 0);
        idle(250);
        assertEquals(0.1f, PdBase.lastFloat("osc_volume"), 0.01f);
        idle(500);
        assertEquals(0.2f, PdBase.lastFloat("osc_volume"), 1e-6);
    }

    @Test
    public void savedRunComesBackAsTheShadowOfTheNextRace() {
        startMenu();
        startRace();
        // Asks for this run to be recorded as a shadow before any throttle is given.
        tapRace(SAVE_SHADOW);
        tapRace(FULL_THROTTLE);
        idle(12000);
        float firstRun = ui.mRoad0.mValue; // 7 s after GO
        idle(3000);
        // Back finishes the race; returnToMenu passes its result to the menu, which then reports
        // that it holds a shadow.
        race.onBackPressed();
        returnToMenu(race);
        assertTrue(menu.mBHaveShadow);

        startRace();
        idle(100);
        // The next race's start toast names both the setting and the shadow's setting.
        assertEquals("Setting: 125hp Sedan Car\nShadow: 125hp Sedan Car", ShadowToast.getTextOfLatestToast());
        idle(11900); // no throttle this time: only the shadow moves
        assertEquals(0, ui.mRoad0.mValue, 0);
        // At the same 12 s mark, 7 s after GO, the shadow stands within 2 units of where the first
        // run was.
        assertEquals(firstRun, ui.mRoad1.mValue, 2);
        idle(5000); // past the end of the shadow run: it stays at its last place
        assertTrue(ui.mRoad1.mValue > firstRun);
    }

    static void twoFingers(View v, int action, float[] first, float[] second) {
        // Builds an event with two pointers, ids 0 and 1; both are sent on every event, as the
        // platform does.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        float[][] fingers = {first, second};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = fingers[i][0] * v.getWidth();
            at[i].y = fingers[i][1] * v.getHeight();
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void liftingTheThrottleFingerReleasesItWhileAShiftFingerStays() {
        startMenu();
        startRace();
        float[] throttle = {0.96f, 0.5f};
        touch(ui, MotionEvent.ACTION_DOWN, throttle[0], throttle[1]);
        // Pointer index 1 goes down on shift-up while pointer 0 still presses the throttle.
        twoFingers(ui, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), throttle, SHIFT_UP);
        assertEquals(1, ui.mShiftUp.mValue);
        assertTrue(ui.mThrottle.mValue > 0);
        // With no index bits, the up refers to pointer index 0, so the throttle drops to 0 while
        // the shift finger stays down.
        twoFingers(ui, MotionEvent.ACTION_POINTER_UP, throttle, SHIFT_UP); // the first finger lifts
        assertEquals(0, ui.mThrottle.mValue, 0);
    }

    @Test
    public void interstitialShowsOnReturnFromARaceAndReloads() {
        startMenu();
        // Lets the ad's load callback run.
        idle(0);
        assertTrue(menu.mInterstitialAd.isLoaded());
        startRace();
        idle(1000);
        race.onBackPressed();
        returnToMenu(race);
        assertFalse(menu.mInterstitialAd.isLoaded()); // shown and closed
        idle(0);
        assertTrue(menu.mInterstitialAd.isLoaded()); // the next one is ready
    }
}
