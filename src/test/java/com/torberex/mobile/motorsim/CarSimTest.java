/*
 * Runs the car simulator on its own, with no activity. The before-step loads preset 1 through the
 * data source and starts a simulation on it. Each test feeds throttle, brake and shift inputs
 * through simStep in 0.1-second steps and checks the output's gear, clutch state, RPM and speed.
 * The input and output objects are reused across steps, so a shift request has to be cleared after
 * the step that reads it.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The simulator's shift states, limits and torque curve, on the 125hp preset. */
@RunWith(RobolectricTestRunner.class)
public class CarSimTest {

    CarSetting sedan;
    CarSim sim;
    CarSimInput in = new CarSimInput();
    CarSimOutput out = new CarSimOutput();

    @Before
    public void startSedan() {
        Context app = RuntimeEnvironment.getApplication();
        // Preset 1 is the sedan the whole class is written against; its shift RPM, rev limit, gear
        // count and curve come from the stored row.
        sedan = new MotorSimDataSource(app, app.getSharedPreferences("test", 0)).getCarsetting(1, "");
        sim = new CarSim(sedan, 0);
        sim.startSim();
        // Each step advances the simulation by 0.1 s, so 100 steps cover 10 s.
        in.deltaTime = 0.1;
    }

    void steps(int n) {
        for (int i = 0; i < n; i++) {
            sim.simStep(in, out);
            // Shift requests last one step; clearing them keeps a leftover value from asking for
            // another gear.
            in.shiftValue = 0;
        }
    }

    @Test
    public void shiftsRunThroughTheClutchStates() {
        in.throttleValue = 1;
        in.autoShift = 1;
        in.shiftValue = 1; // the first gear is always asked for by hand
        List<Integer> states = new ArrayList<>();
        List<Integer> gears = new ArrayList<>();
        // Stops once seven state changes are recorded, with 200 steps (20 s) as the cap.
        for (int i = 0; i < 200 && states.size() < 7; i++) {
            sim.simStep(in, out);
            in.shiftValue = 0;
            // Records a state only when it differs from the last one, together with the gear at
            // that moment.
            if (states.isEmpty() || states.get(states.size() - 1) != out.state) {
                states.add(out.state);
                gears.add(out.nGear);
            }
        }
        assertEquals(List.of(CarSim.STATE_UNCLUTCHED, CarSim.STATE_SHIFT_START, CarSim.STATE_CLUTCHED,
                CarSim.STATE_SHIFT_OUT, CarSim.STATE_SHIFT_NONE, CarSim.STATE_SHIFT_IN, CarSim.STATE_CLUTCHED), states);
        assertEquals(List.of(0, 1, 1, 1, 1, 2, 2), gears); // the gear changes only at the end of SHIFT_NONE
    }

    @Test
    public void autoShiftUpshiftsAtShiftRpmAndStopsAtTheTopGear() {
        in.throttleValue = 1;
        in.autoShift = 1;
        in.shiftValue = 1;
        int topGear = 0;
        double maxRpm = 0;
        for (int i = 0; i < 1500; i++) {
            sim.simStep(in, out);
            in.shiftValue = 0;
            // Only upshifts from a driving gear below the top are checked; each must start at or
            // above 200 rpm under the shift RPM.
            if (out.mBShift && out.nGear > 0 && out.nGear < sedan.mMaxGear) {
                assertTrue(out.RPM >= sedan.mShiftRPM - 200);
            }
            topGear = Math.max(topGear, out.nGear);
            maxRpm = Math.max(maxRpm, out.RPM);
        }
        assertEquals(sedan.mMaxGear, topGear);
        // At the top gear no further upshift request is accepted.
        assertFalse(sim.shiftUpRequest());
        assertTrue(maxRpm <= sedan.mMaxRPM);
    }

    @Test
    public void revLimiterHoldsFirstGearAtMaxRpm() {
        in.throttleValue = 1;
        in.shiftValue = 1;
        // autoShift stays 0 here, so after 10 s at full throttle the car is still in first gear
        // and the engine sits exactly at the rev limit.
        steps(100);
        assertEquals(1, out.nGear);
        assertEquals(sedan.mMaxRPM, out.RPM, 1e-6);
    }

    @Test
    public void downshiftIsRefusedWhenItWouldOverRev() {
        in.throttleValue = 1;
        in.shiftValue = 1;
        steps(1);
        assertFalse(sim.shiftDownRequest()); // not while first gear engages
        steps(99); // first gear at the limiter
        in.shiftValue = 1;
        steps(30); // second gear
        assertEquals(2, out.nGear);
        // Dropping to first at this speed would push the RPM over the limit, so the request is
        // refused.
        assertFalse(sim.shiftDownRequest());

        in.throttleValue = 0;
        // Light braking with no throttle lowers the speed until first gear fits under the limit
        // again; one second after the request, first gear is engaged.
        in.brakeValue = 0.3;
        steps(10);
        assertTrue(sim.shiftDownRequest());
        steps(10);
        assertEquals(1, out.nGear);
    }

    @Test
    public void stoppingInGearFallsBackToNeutral() {
        in.throttleValue = 1;
        in.shiftValue = 1;
        steps(30);
        in.throttleValue = 0;
        in.brakeValue = 1;
        // Five seconds of full braking after three seconds of driving bring the car to rest, and
        // the simulator then leaves gear and opens the clutch.
        steps(50);
        assertEquals(0, out.vel, 0);
        assertEquals(0, out.nGear);
        assertEquals(CarSim.STATE_UNCLUTCHED, out.state);
    }

    double torque(double rpm) {
        // Calls the private torque method by reflection with its single double argument.
        return ReflectionHelpers.callInstanceMethod(sim, "getTorqEngine", ClassParameter.from(double.class, rpm));
    }

    @Test
    public void torqueInterpolatesTheCurve() {
        // At 0 rpm, at or below the first curve point, the first torque value comes back
        // unchanged.
        assertEquals(sedan.mCurveTorque[0], torque(0), 0);
        // 1635 rpm lies halfway between the second and third curve points and gives the mean of
        // their torques, so the curve is linear between points.
        assertEquals((sedan.mCurveTorque[1] + sedan.mCurveTorque[2]) / 2, torque((1090 + 2180) / 2.0), 1e-9);
        assertEquals(sedan.mCurveTorque[3], torque(3270), 1e-9);
        // Beyond the last point the last torque value holds.
        assertEquals(sedan.mCurveTorque[9], torque(9000), 0);
    }
}
