/*
 * Checks the app's rules without starting activities: unit conversions, parsing a CarSetting from
 * a row and its parcel round trip, the data source's insert, update and delete, the press and
 * toggle logic of the touch controls, and the shadow-track sampling. Setting rows are built in
 * memory with a MatrixCursor whose columns follow the stored table, and the data source tests use
 * a separate test preferences file.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Units, setting parsing and storage, touch controls and the shadow track. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void unitConversionsAndTheirInverses() {
        UnitsTranslator metric = new UnitsTranslator();
        // A new translator is metric in every quantity; setting 1 switches that quantity to
        // imperial.
        UnitsTranslator imperial = new UnitsTranslator();
        imperial.setSpeedUnits(1);
        imperial.setTorqueUnits(1);
        imperial.setMassUnits(1);
        imperial.setAreaUnits(1);

        // 10 m/s is 36 km/h in metric and about 22.369 mph in imperial.
        assertEquals(36, metric.mpsToUnits(10), 1e-9);
        assertEquals(22.369, imperial.mpsToUnits(10), 1e-3);
        UnitsTranslator unknown = new UnitsTranslator();
        unknown.setSpeedUnits(2);
        // An unknown speed setting converts every speed to 0.
        assertEquals(0, unknown.mpsToUnits(10), 0);
        // Imperial torque divides newton-metres by 1.355818, which gives pound-feet.
        assertEquals(100 / 1.355818, imperial.torqueToUnits(100), 1e-9);
        assertArrayEquals(new double[] {0, 100 / 1.355818}, imperial.torqueArrToUnits(new double[] {0, 100}), 1e-9);
        for (UnitsTranslator units : new UnitsTranslator[] {metric, imperial}) {
            // Mass and area come back within 1e-9 after converting to units and back, in both
            // systems.
            assertEquals(1500, units.unitsToKg(units.massToUnits(1500)), 1e-9);
            assertEquals(2.2, units.unitsToM2(units.areaToUnits(2.2)), 1e-9);
        }
        // 1500 kg shows as about 3306.93 lb, and 2.2 m² as about 23.68 ft².
        assertEquals(3306.93, imperial.massToUnits(1500), 1e-2);
        assertEquals(23.68, imperial.areaToUnits(2.2), 1e-2);
    }

    /**
     * Column order of the settings table as CarSetting reads it; fromRow fills one row in this
     * order.
     */
    static final String[] COLUMNS = {"_id", "owner", "name", "name_es", "description", "description_es", "mass",
            "curve", "shiftRPM", "maxRPM", "shiftTime", "gearRatios", "maxGear", "diffRatio", "cx", "frontalArea",
            "transmEff", "wheelA", "wheelB", "wheelC", "cRoll0", "cRoll1", "cRoll2"};

    static CarSetting fromRow(String curve, String gears) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Only the curve and gear strings vary between calls; every other value in the row is
        // fixed.
        cursor.addRow(new Object[] {9, 1, "Car", "Coche", "Desc", "Desc es", 1200.0, curve, 5000, 6000, 0.3,
                gears, 4, 4.1, 0.3, 2.0, 0.8, 205, 55, 16, 1.0, 0.1, 0.01});
        cursor.moveToFirst();
        // The _es suffix makes the setting take name_es and description_es.
        return new CarSetting(cursor, "_es");
    }

    @Test
    public void curveAndGearsAreParsedFromTheRow() {
        // The curve string is read as RPM,power pairs.
        CarSetting car = fromRow("1000,50,2000,0.5,7", "0,3.5,2.1");
        assertEquals("Coche", car.mName);
        assertEquals("Desc es", car.mDescription);
        assertEquals(2, car.mCurveLength); // the unpaired 7 is dropped
        assertArrayEquals(new double[] {1000, 2000}, car.mCurveRPM, 0);
        // Power becomes torque: 50 × 0.7457 × 1000 W / (2π × 1000 / 60 rad/s) ≈ 356 N·m.
        assertEquals(50 * 0.7457 * 60 * 1000 / (1000 * 2 * Math.PI), car.mCurveTorque[0], 1e-9);
        assertEquals(0, car.mCurveTorque[1], 0); // power below 1
        // The gear array always has ten slots, and missing ratios stay 0.
        assertArrayEquals(new double[] {0, 3.5, 2.1, 0, 0, 0, 0, 0, 0, 0}, car.mGearRatios, 0);

        car = fromRow("1000,50,x,80", "0,1,2,3,4,5,6,7,8,9,10");
        assertEquals(0, car.mCurveRPM[1], 0); // parsing stops at the bad value
        assertEquals(0, car.mCurvePower[1], 0);
        // Only the first ten of eleven ratios are kept.
        assertArrayEquals(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, car.mGearRatios, 0);
    }

    @Test
    public void settingSurvivesAParcel() {
        CarSetting car = fromRow("0,0,1000,50,2000,80", "0,3.5,2.1,1.4,1,0.8,0,0,0,0");
        Parcel parcel = Parcel.obtain();
        // Written and then rewound before it is read back.
        car.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CarSetting copy = (CarSetting) CarSetting.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(car.mID, copy.mID);
        assertEquals(car.mOwner, copy.mOwner);
        assertEquals(car.mName, copy.mName);
        assertEquals(car.mDescription, copy.mDescription);
        assertArrayEquals(car.mCurveTorque, copy.mCurveTorque, 0);
        MotorSimDataSource values = new MotorSimDataSource(RuntimeEnvironment.getApplication(), prefs());
        // Comparing the stored column values checks every physics field at once, beyond those
        // asserted above.
        assertEquals(values.getContentValuesForVehicleConfig(car), values.getContentValuesForVehicleConfig(copy));
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @Test
    public void dataSourceInsertsUpdatesAndDeletes() {
        MotorSimDataSource data = new MotorSimDataSource(RuntimeEnvironment.getApplication(), prefs());
        // Creating the data source stores 1 as the current setting id when none has been saved.
        assertEquals(1, prefs().getInt("curCarSettingID", 0));
        CarSetting car = data.getCarsetting(1, "");
        car.mOwner = 1;

        long id = data.insertCarSetting(car, "Mine", "My car");
        // The six presets take ids 1 to 6, so the first user row gets 7.
        assertEquals(7, id);
        // Read back with the _es suffix, the row still shows the name and description given at
        // insert, so the insert fills the Spanish columns too.
        CarSetting stored = data.getCarsetting(7, "_es");
        assertEquals("Mine", stored.mName);
        assertEquals("My car", stored.mDescription);
        assertEquals(1, stored.mOwner);
        assertArrayEquals(car.mCurveRPM, stored.mCurveRPM, 1e-3);

        ContentValues values = data.getContentValuesForVehicleConfig(car);
        // The curve column stores RPM,power pairs with three decimals, and the gear ratios with
        // two.
        assertTrue(values.getAsString("curve").startsWith("0.000,0.000,1090.000,21.000,2180.000,47.000"));
        assertEquals("0.00,2.66,1.78,1.30,1.00,0.74,0.60,0.50,0.43,0.39", values.getAsString("gearRatios"));

        stored.mMass = 999;
        stored.mName = "Renamed";
        stored.mOwner = 0;
        assertEquals(1, data.updateCarSetting(stored));
        CarSetting updated = data.getCarsetting(7, "");
        assertEquals(999, updated.mMass, 0);
        assertEquals("Mine", updated.mName); // update rewrites the physics only
        // The owner is kept as well; the 0 set above is not written.
        assertEquals(1, updated.mOwner);

        assertEquals(1, data.deleteCarSetting(7));
        // Deleting a row that is already gone affects none, and reading it back gives null.
        assertEquals(0, data.deleteCarSetting(7));
        assertNull(data.getCarsetting(7, ""));
        // Updating a missing row changes 0 rows.
        assertEquals(0, data.updateCarSetting(stored));
    }

    @Test
    public void buttonsPressInsideTheirBoundsAndTogglesFlip() {
        UIButton button = new UIButton();
        button.setTop(0.2f);
        button.setBottom(0.4f);
        button.setLeft(0.1f);
        button.setRight(0.3f);
        // 0.31 lies just right of the right edge, and an up inside the button does not press it.
        assertFalse(button.checkTouch(MotionEvent.ACTION_DOWN, 0.31f, 0.3f));
        assertFalse(button.checkTouch(MotionEvent.ACTION_UP, 0.2f, 0.3f));
        assertEquals(0, button.mValue);
        assertTrue(button.checkTouch(MotionEvent.ACTION_POINTER_DOWN, 0.3f, 0.2f)); // edges count
        assertEquals(1, button.mValue);

        button.setMode(UIButton.MODE_TOGGLE);
        // In toggle mode each down flips the value, and the call returns false when the flip turns
        // the button off.
        assertFalse(button.checkTouch(MotionEvent.ACTION_DOWN, 0.2f, 0.3f));
        assertEquals(0, button.mValue);
        assertTrue(button.checkTouch(MotionEvent.ACTION_DOWN, 0.2f, 0.3f));
        assertEquals(1, button.mValue);
    }

    static UIAnalogic pedal(int mode) {
        UIAnalogic pedal = new UIAnalogic();
        pedal.setMode(mode);
        pedal.setTop(0.2f);
        pedal.setBottom(0.6f);
        pedal.setLeft(0.9f);
        // The pedal spans y from 0.2 to 0.6 at the right edge of the screen.
        pedal.setRight(1f);
        return pedal;
    }

    @Test
    public void pedalsFollowTheFingerAndReleaseToZero() {
        UIAnalogic throttle = pedal(UIAnalogic.MODE_UP);
        throttle.checkTouch(MotionEvent.ACTION_DOWN, 0.95f, 0.5f);
        // MODE_UP measures from the bottom edge: (0.6 − 0.5) / 0.4 = 0.25.
        assertEquals(0.25f, throttle.mValue, 1e-6);
        throttle.checkTouch(MotionEvent.ACTION_MOVE, 0.95f, 0.1f);
        // A move above the top still counts and clamps the value at 1.
        assertEquals(1f, throttle.mValue, 0);
        throttle.checkTouch(MotionEvent.ACTION_UP, 0.5f, 0.5f); // outside: ignored
        assertEquals(1f, throttle.mValue, 0);
        throttle.checkTouch(MotionEvent.ACTION_MOVE, 0.95f, 0.7f);
        // A move below the bottom clamps the value at 0.
        assertEquals(0f, throttle.mValue, 0);

        UIAnalogic brake = pedal(UIAnalogic.MODE_DOWN);
        brake.checkTouch(MotionEvent.ACTION_DOWN, 0.95f, 0.5f);
        // MODE_DOWN measures from the top edge: (0.5 − 0.2) / 0.4 = 0.75.
        assertEquals(0.75f, brake.mValue, 1e-6);
        brake.checkTouch(MotionEvent.ACTION_POINTER_UP, 0.95f, 0.5f);
        // A pointer lifting inside the pedal releases it to 0.
        assertEquals(0f, brake.mValue, 0);
    }

    @Test
    public void shadowTrackIsInterpolatedAndSavedInOrder() {
        // Constructed directly, without a lifecycle, only to use its track arrays.
        RaceActivity race = new RaceActivity();
        race.mBHaveShadow = true;
        race.mTrackLen = 4;
        // Row 1 holds the shadow run, with times in ms and distances paired by index.
        race.mTrackT = new long[][] {new long[4], {0, 100, 200, 300}};
        race.mTrackS = new float[][] {new float[4], {0, 10, 30, 60}};
        assertEquals(0, race.getTrackValue(1, 0), 0);
        // 150 ms is halfway between 100 and 200, so the distance is halfway between 10 and 30.
        assertEquals(20, race.getTrackValue(1, 150), 1e-6);
        assertEquals(45, race.getTrackValue(1, 250), 1e-6);
        assertEquals(60, race.getTrackValue(1, 400), 0); // past the end: the last sample

        // Resets the read position before the out-of-order times are installed.
        race.mTrackPos[1] = 0;
        race.mTrackT[1] = new long[] {0, 100, 50, 300};
        assertEquals(-1, race.getTrackValue(1, 120), 0); // times out of order

        for (int i = 0; i < 5; i++) {
            // Saves samples to row 0 at 0, 10, 20, 30 and 40 ms with distances 0 to 4, into arrays
            // that hold mTrackLen = 4.
            race.saveTrackValue(0, i * 10, i);
        }
        assertArrayEquals(new long[] {0, 10, 20, 30}, race.mTrackT[0]); // the fifth is dropped
        assertArrayEquals(new float[] {0, 1, 2, 3}, race.mTrackS[0], 0);
    }
}
