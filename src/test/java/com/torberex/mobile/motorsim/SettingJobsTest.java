/*
 * Drives the app from the menu's LOAD, CONFIGURE and CREATE entries and checks the values shown on
 * screen, the CarSetting objects the activities hold and the settings stored through
 * menu.mDataSource. Each test starts the menu, follows the launched activity, works its views or
 * dialogs, and then returns to the menu so the menu handles the result. Results are read after
 * idle(...) calls, because dialogs, page changes and held-button repeats are only checked once
 * those calls have run. The tests expect six preset settings with IDs 1 to 6, ID 1 as the current
 * one, and ID 7 for the first new setting.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Loading, deleting, configuring and creating car settings, started from the menu. */
public class SettingJobsTest extends AppTestBase {

    /**
     * The clone keeps a fixed snapshot even if the view later rewrites mPoints in place; without
     * it, a before-and-after check would compare the array with itself and never see a change.
     * Works on any activity whose layout has R.id.speedGraph, here the load and configure screens.
     */
    static float[] graph(Activity activity) {
        return ((SpeedGraph) activity.findViewById(R.id.speedGraph)).mPoints.clone();
    }

    @Test
    public void loadSelectsASettingThatTheMenuKeepsAfterARestart() {
        startMenu();
        tapMenu(LOAD);
        CarSettLoadActivity load = follow(menu, CarSettLoadActivity.class).get();
        ListView list = load.findViewById(R.id.carList);
        // The list starts with the six presets.
        assertEquals(6, list.getCount());
        float[] before = graph(load);

        // The click makes the third row the shown setting and redraws the graph; the check after
        // the restart expects that row to be setting 3.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals("344hp Sports Car", ((TextView) load.findViewById(R.id.curCarSettingName)).getText().toString());
        assertFalse(Arrays.equals(before, graph(load)));

        load.onBackPressed();
        returnToMenu(load);
        assertEquals("344hp Sports Car", menu.mCarSetting.mName);

        // A fresh menu after destroy shows that the choice was stored, not only held in the old
        // menu's mCarSetting.
        menuController.pause().stop().destroy();
        startMenu();
        assertEquals(3, menu.mCarSetting.mID);
    }

    @Test
    public void deleteRemovesAnotherSettingButNotTheCurrentOne() {
        startMenu();
        tapMenu(LOAD);
        CarSettLoadActivity load = follow(menu, CarSettLoadActivity.class).get();
        ListView list = load.findViewById(R.id.carList);

        // Row 1 is setting 2, as the null lookup below confirms; the long click opens a context
        // menu whose first item is Delete.
        list.getChildAt(1).performLongClick();
        ShadowAlertDialog contextMenu = latestDialog();
        assertEquals("Delete", ((MenuItem) contextMenu.getAdapter().getItem(0)).getTitle());
        contextMenu.clickOnItem(0);
        idle(0);
        assertEquals(5, list.getCount());
        assertNull(menu.mDataSource.getCarsetting(2, ""));

        // Row 0 is the current setting, so choosing Delete brings up a refusal dialog instead and
        // the count stays at five.
        list.getChildAt(0).performLongClick();
        latestDialog().clickOnItem(0);
        assertEquals(load.getString(R.string.CantDeleteCurSett_Title), latestDialog().getTitle());
        assertEquals(5, list.getCount());
    }

    @Test
    public void configurePagesEditTheSettingAndTheSpeedGraph() {
        startMenu();
        tapMenu(CONFIGURE);
        CarSettConfigActivity config = follow(menu, CarSettConfigActivity.class).get();
        ViewPager pager = config.findViewById(R.id.viewPager);
        assertEquals("ENGINE", pager.getAdapter().getPageTitle(0));
        CarSetting setting = config.mCarSetting;

        float[] graph = graph(config);
        press(config, R.id.upBt); // point 0 selected: the whole curve grows by one hp at its peak
        assertEquals(126, setting.mCurvePower[6], 1e-9);
        press(config, R.id.shiftRPMUpBt);
        assertEquals(6610, setting.mShiftRPM, 1e-9);
        assertEquals("6610", ((TextView) config.findViewById(R.id.shiftRPM)).getText().toString());
        assertFalse(Arrays.equals(graph, graph(config)));

        graph = graph(config);
        press(config, R.id.gear2UpBt);
        // One press raises gear 2's ratio by 0.01, from the preset's 1.78 to 1.79.
        assertEquals(1.79, setting.mGearRatios[2], 1e-9);
        ((CheckBox) config.findViewById(R.id.gear5Check)).performClick();
        // Unticking gear 5 makes 4 the top gear, and gear 6 is left unticked as well.
        assertEquals(4, setting.mMaxGear);
        assertFalse(((CheckBox) config.findViewById(R.id.gear6Check)).isChecked());
        assertFalse(Arrays.equals(graph, graph(config)));

        showPage(pager, 2);
        press(config, R.id.cxUpBt);
        assertEquals(0.321, setting.mCx, 1e-9);
        press(config, R.id.cRoll2UpBt);
        assertEquals("0.011", ((TextView) config.findViewById(R.id.cRoll2)).getText().toString());
        assertEquals(0.011, setting.mCRoll2, 1e-9);
        assertEquals("sq ft", ((TextView) config.findViewById(R.id.areaUnitsLabel)).getText().toString());

        showPage(pager, 3);
        press(config, R.id.massUpBt); // one pound
        // Mass is kept in kilograms, so one pound adds 1/2.20462262, about 0.4536 kg, to 1500.
        assertEquals(1500 + 1 / 2.20462262, setting.mMass, 1e-9);
        press(config, R.id.wheelAUpBt);
        assertEquals(220, setting.mWheelA);
        assertEquals("  220/50 17", ((TextView) config.findViewById(R.id.tyreSize)).getText().toString());

        showPage(pager, 4);
        graph = graph(config);
        press(config, R.id.shiftNeededTimeDownBt);
        assertEquals(0.29, setting.mShiftNeededTime, 1e-9);
        press(config, R.id.transmissionEfficiencyDownBt);
        assertEquals(0.76, setting.mTransmissionEff, 1e-9);
        assertFalse(Arrays.equals(graph, graph(config)));
    }

    static void showPage(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        // Idling lets the pager attach the new page's views before the caller looks them up by id.
        idle(0);
    }

    @Test
    public void heldButtonRepeatsWithGrowingSteps() {
        startMenu();
        tapMenu(CONFIGURE);
        CarSettConfigActivity config = follow(menu, CarSettConfigActivity.class).get();
        View button = config.findViewById(R.id.maxRPMDownBt);
        touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        idle(1950); // the press, 9 small repeats, 10 larger ones
        touch(button, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        idle(500);
        // From 7200 this is 7200 - 10 - 90 - 1000 = 6100; the idle after the release adds nothing
        // only if the repeat stopped with the UP.
        assertEquals(7200 - 10 - 9 * 10 - 10 * 100, config.mCarSetting.mMaxRPM, 1e-9);
    }

    // One repeating button of each page, in page order, and the value it steps
    static final int[] REPEATING = {R.id.maxRPMDownBt, R.id.gear2UpBt, R.id.cxUpBt, R.id.massUpBt, R.id.shiftNeededTimeDownBt};
    /**
     * Entry i reads the value that REPEATING[i] steps, and the test pairs both lists by page
     * number, so they must stay the same length and in page order.
     */
    static final List<ToDoubleFunction<CarSetting>> STEPPED = List.of(s -> s.mMaxRPM, s -> s.mGearRatios[2], s -> s.mCx,
            s -> s.mMass, s -> s.mShiftNeededTime);

    @Test
    public void cancelledOrRepeatedPressesRepeatOnceOnEveryPage() {
        startMenu();
        tapMenu(CONFIGURE);
        CarSettConfigActivity config = follow(menu, CarSettConfigActivity.class).get();
        ViewPager pager = config.findViewById(R.id.viewPager);
        for (int page = 0; page < REPEATING.length; page++) {
            showPage(pager, page);
            View button = config.findViewById(REPEATING[page]);
            ToDoubleFunction<CarSetting> value = STEPPED.get(page);
            double start = value.applyAsDouble(config.mCarSetting);
            touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            touch(button, MotionEvent.ACTION_CANCEL, 0.5f, 0.5f); // the pager took the gesture
            idle(500);
            // step is the change left by a press the pager cancelled, read after 500 ms so that a
            // repeat which outlived the cancel would show up; it is negative for Down buttons.
            double step = value.applyAsDouble(config.mCarSetting) - start;

            touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            touch(button, MotionEvent.ACTION_UP, 0.5f, 0.5f);
            touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f); // pressed again at once
            idle(350);
            touch(button, MotionEvent.ACTION_UP, 0.5f, 0.5f);
            idle(500);
            // Six steps: the cancelled press plus five from the tap and the 350 ms hold; repeats
            // still running after either release would move the value further during the idle.
            assertEquals("page " + page, start + 6 * step, value.applyAsDouble(config.mCarSetting), 1e-9);
        }
    }

    @Test
    public void editsSurviveARotation() {
        startMenu();
        tapMenu(CONFIGURE);
        ActivityController<CarSettConfigActivity> config = follow(menu, CarSettConfigActivity.class);
        press(config.get(), R.id.differentialRatioUpBt);
        String ratio = ((TextView) config.get().findViewById(R.id.differentialRatio)).getText().toString();
        // recreate() rebuilds the activity as a rotation does; the edited ratio must come back,
        // and the save question afterwards shows the edit still counts as unsaved.
        config.recreate();
        assertEquals(ratio, ((TextView) config.get().findViewById(R.id.differentialRatio)).getText().toString());
        config.get().onBackPressed();
        returnToMenu(config.get());
        assertEquals(menu.getString(R.string.SaveSettingChangesQuest), latestDialog().getTitle());
    }

    @Test
    public void enginePointsAreInsertedAndDeleted() {
        startMenu();
        tapMenu(CONFIGURE);
        CarSettConfigActivity config = follow(menu, CarSettConfigActivity.class).get();
        CarSetting setting = config.mCarSetting;
        press(config, R.id.selRightBt); // the gap between points 0 and 1
        press(config, R.id.selRightBt);
        press(config, R.id.selRightBt); // the gap between points 1 and 2
        // With a gap selected there is no point to raise, so the up button is disabled.
        assertFalse(config.findViewById(R.id.upBt).isEnabled());

        // On a gap, plus inserts a point: the curve goes from 10 to 11 points, and the new one
        // sits at (1090 + 2180) / 2 = 1635 rpm with the mean of its neighbours' torques.
        press(config, R.id.plusBt);
        assertEquals(11, setting.mCurveLength);
        assertEquals((1090 + 2180) / 2.0, setting.mCurveRPM[2], 1e-9);
        assertEquals((setting.mCurveTorque[1] + setting.mCurveTorque[3]) / 2, setting.mCurveTorque[2], 1e-9);
        // The new point's power must convert back to its torque at 1635 rpm, so the power and
        // torque arrays agree.
        assertEquals(setting.mCurveTorque[2], new ConfigPowerFragment().powerToTorque(1635, setting.mCurvePower[2]), 1e-9);
        assertTrue(config.findViewById(R.id.upBt).isEnabled()); // the new point is selected

        press(config, R.id.plusBt); // deletes the selected point
        assertEquals(10, setting.mCurveLength);
        assertEquals(2180, setting.mCurveRPM[2], 1e-9);
    }

    /** Back from the configure screen with the given setting, edited or not. */
    ActivityController<CarSettConfigActivity> configure(boolean edit) {
        // The edit is one press raising gear 2 from 1.78 to 1.79, the value later tests look for
        // on the menu and in storage.
        tapMenu(CONFIGURE);
        ActivityController<CarSettConfigActivity> config = follow(menu, CarSettConfigActivity.class);
        if (edit) {
            press(config.get(), R.id.gear2UpBt);
        }
        config.get().onBackPressed();
        returnToMenu(config.get());
        return config;
    }

    static ShadowAlertDialog latestDialog() {
        // Idling first lets a dialog posted by the last action appear before the latest one is
        // read.
        idle(0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** CREATE from the menu, saving the current setting under a new name. */
    void createSetting(String name) {
        tapMenu(CREATE);
        CarSettCreateActivity create = follow(menu, CarSettCreateActivity.class).get();
        ((EditText) create.findViewById(R.id.settingName)).setText(name);
        ((EditText) create.findViewById(R.id.settingDescription)).setText("Mine");
        clickButton(create.getWindow().getDecorView(), "Save");
        returnToMenu(create);
    }

    @Test
    public void backAfterEditsAsksHowToSave() {
        startMenu();
        // Clearing the recorded dialogs means the null check shows that an unedited return asked
        // nothing.
        ShadowAlertDialog.reset();
        configure(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        configure(true);
        ShadowAlertDialog question = latestDialog();
        assertEquals(menu.getString(R.string.SaveSettingChangesQuest), question.getTitle());
        assertEquals(2, question.getItems().length); // presets: No and Create only
        // Item 0 (No) drops the edit: the menu's setting and stored setting 1 both keep 1.78.
        question.clickOnItem(0);
        assertEquals(1.78, menu.mCarSetting.mGearRatios[2], 1e-9);
        assertEquals(1.78, menu.mDataSource.getCarsetting(1, "").mGearRatios[2], 1e-9);

        // Once a user setting is current, the question has a third item that updates it; item 2
        // writes 1.79 into setting 7 and keeps its name.
        createSetting("My sedan");
        configure(true);
        question = latestDialog();
        assertEquals(menu.getString(R.string.YES_UPDATE_SETT), question.getItems()[2]);
        question.clickOnItem(2);
        assertEquals(1.79, menu.mCarSetting.mGearRatios[2], 1e-9);
        CarSetting stored = menu.mDataSource.getCarsetting(7, "");
        assertEquals(1.79, stored.mGearRatios[2], 1e-9);
        assertEquals("My sedan", stored.mName);
        assertEquals(menu.getString(R.string.UpdateSettOK_Title), latestDialog().getTitle());
    }

    @Test
    public void createMakesANewCurrentUserSetting() {
        startMenu();
        tapMenu(CREATE);
        CarSettCreateActivity create = follow(menu, CarSettCreateActivity.class).get();
        clickButton(create.getWindow().getDecorView(), "Save"); // no name: nothing is saved
        assertFalse(create.isFinishing());
        create.onBackPressed();
        returnToMenu(create);

        createSetting("My sedan");
        // The new setting takes ID 7 after the six presets and owner 1, and its ID is also saved
        // under curCarSettingID.
        assertEquals(7, menu.mCarSetting.mID);
        assertEquals("My sedan", menu.mCarSetting.mName);
        assertEquals(1, menu.mCarSetting.mOwner);
        CarSetting stored = menu.mDataSource.getCarsetting(7, "_es");
        assertEquals("My sedan", stored.mName);
        assertEquals("Mine", stored.mDescription);
        assertEquals(1, stored.mOwner);
        assertEquals(menu.getString(R.string.CreateSettOK_Title), latestDialog().getTitle());
        assertEquals(7, menu.mSharedPref.getInt("curCarSettingID", 0));
    }

    @Test
    public void cancelledCreateLeavesThePresetAPreset() {
        startMenu();
        tapMenu(CREATE);
        CarSettCreateActivity create = follow(menu, CarSettCreateActivity.class).get();
        create.onBackPressed();
        returnToMenu(create);
        // Backing out of create leaves the current setting a preset with owner 0 and stores
        // nothing, so an edit still gets the two-item question.
        assertEquals(0, menu.mCarSetting.mOwner);
        assertEquals(6, menu.mDataSource.getCarsettings().getCount());

        configure(true);
        assertEquals(2, latestDialog().getItems().length);
    }

    @Test
    public void createFromEditedConfigKeepsThePresetUnchanged() {
        startMenu();
        configure(true);
        latestDialog().clickOnItem(1); // Create
        CarSettCreateActivity create = follow(menu, CarSettCreateActivity.class).get();
        // The create screen holds the edited copy, while the menu keeps the unedited 1.78 until
        // Save.
        assertEquals(1.79, create.mCarSetting.mGearRatios[2], 1e-9);
        assertEquals(1.78, menu.mCarSetting.mGearRatios[2], 1e-9);
        ((EditText) create.findViewById(R.id.settingName)).setText("Short second");
        clickButton(create.getWindow().getDecorView(), "Save");
        returnToMenu(create);

        // After Save the menu has the edited gears, preset 1 in storage is unchanged, and the new
        // setting 7 has the menu's gears and a nonzero owner.
        assertEquals(1.79, menu.mCarSetting.mGearRatios[2], 1e-9);
        assertEquals(1.78, menu.mDataSource.getCarsetting(1, "").mGearRatios[2], 1e-9);
        assertArrayEquals(menu.mCarSetting.mGearRatios, menu.mDataSource.getCarsetting(7, "").mGearRatios, 1e-9);
        assertNotEquals(0, menu.mDataSource.getCarsetting(7, "").mOwner);
    }
}
