/*
 * Lets the user edit one car setting across paged fragments, and redraws a speed graph after every
 * edit. The setting comes from the intent extra, or from saved state after recreation. The unit
 * choices come from default shared preferences, and both feed the page adapter and the CarSim that
 * draws the graph. Each fragment reports its values through one of the listener callbacks. The
 * callback copies them into the shared mCarSetting, sets bConfigChanged and redraws. Pressing back
 * returns the edited setting and the changed flag to the caller as RESULT_OK.
 */
package com.torberex.mobile.motorsim;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

public class CarSettConfigActivity extends FragmentActivity
        implements ConfigPowerFragment.OnFragmentInteractionListener,
        ConfigGearsFragment.OnFragmentInteractionListener,
        ConfigMeasFragment.OnFragmentInteractionListener,
        ConfigResistFragment.OnFragmentInteractionListener,
        ConfigOtherFragment.OnFragmentInteractionListener {

    CarSim mCarSim;

    TextView titleTextView;

    SpeedGraph speedGraph;

    Resources mResources;

    /**
     * Unit indexes read from preferences. Each stays 0 when its preference is missing or when
     * parsing stops before it, and mSpeedUnits also indexes the speed label array in onCreate.
     */
    int mSpeedUnits = 0, mTorqueUnits = 0, mMassUnits = 0, mAreaUnits = 0;

    /**
     * Set by every fragment callback and carried through saved state, so the caller learns whether
     * anything was edited.
     */
    boolean bConfigChanged = false;

    /**
     * The one setting object all callbacks write into; the adapter's fragments are seeded from it
     * and the CarSim is built over it.
     */
    CarSetting mCarSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carsetting_config);

        mResources = this.getResources();

        // Runs before the adapter and CarSim are built, since both take the unit indexes it fills.
        initPreferenceFields();
        Intent intent = getIntent();
        mCarSetting = intent.getExtras().getParcelable(CarSettLoadActivity.
                                                    EXTRA_CARSETTING);
        // A recreated screen goes on with the edits made so far.
        if (savedInstanceState != null) {
            mCarSetting = savedInstanceState.getParcelable(CarSettLoadActivity.EXTRA_CARSETTING);
            // Restoring the flag keeps an earlier edit reported after recreation, even if nothing
            // more is changed.
            bConfigChanged = savedInstanceState.getBoolean(CarSettLoadActivity.EXTRA_CARSETTING_BCHANGED);
        }
        titleTextView = (TextView) findViewById(R.id.curCarSettingName);
        titleTextView.setText(mCarSetting.mName);

        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager mPager = (ViewPager) findViewById(R.id.viewPager);
        CarSettConfigPageAdapt  mCarSettConfigPageAdapt =
                new CarSettConfigPageAdapt(this, getSupportFragmentManager(),
                                        mTorqueUnits, mMassUnits, mAreaUnits,
                                        mCarSetting, mPager);
        mPager.setAdapter(mCarSettConfigPageAdapt);

        // Built from the speed unit index and the same mCarSetting object the callbacks mutate;
        // drawSpeedGraph is called on it again after each edit.
        mCarSim = new CarSim(mCarSetting, mSpeedUnits);

        speedGraph = (SpeedGraph) findViewById(R.id.speedGraph);
        speedGraph.setSpeedUnits(mSpeedUnits);
        // The stored speed unit index must lie within R.array.pref_speedUnits_units, since it
        // indexes that array directly.
        speedGraph.setSpeedUnitsLabel(mResources.getStringArray(R.array.pref_speedUnits_units)[mSpeedUnits]);
        mCarSim.drawSpeedGraph(speedGraph);
    }

    void initPreferenceFields() {
        String strSpeed, strTorque, strArea, strMass;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        strSpeed = sp.getString("speedUnits", "0");
        strTorque = sp.getString("torqueUnits", "0");
        strMass = sp.getString("massUnits", "0");
        strArea = sp.getString("areaUnits", "0");

        // Parsing stops at the first bad value. Fields parsed before it take their new value,
        // while the failing one and any after it keep 0.
        try {
            mSpeedUnits = Integer.parseInt(strSpeed);
            mTorqueUnits = Integer.parseInt(strTorque);
            mMassUnits = Integer.parseInt(strMass);
            mAreaUnits = Integer.parseInt(strArea);
        }
        catch(Exception e) {
        }
    }

    /**
     * Takes the engine page's values; the arrays are stored by reference, with curveLength kept as
     * given alongside them, and the graph is redrawn afterwards.
     */
    @Override
    public void configPowerFragmentInteraction(double shiftRPM,
                                               double maxRPM,
                                              double[] curveRPM,
                                              double[] curvePower,
                                              double[] curveTorque,
                                              int curveLength) {
        mCarSetting.mShiftRPM = shiftRPM;
        mCarSetting.mMaxRPM = maxRPM;
        mCarSetting.mCurveRPM = curveRPM;
        mCarSetting.mCurvePower = curvePower;
        mCarSetting.mCurveTorque = curveTorque;
        mCarSetting.mCurveLength = curveLength;
        bConfigChanged = true;
        mCarSim.drawSpeedGraph(speedGraph);
    }

    /**
     * Takes the gears page's values, stores the ratio array reference as passed, marks the setting
     * changed and redraws.
     */
    @Override
    public void configGearsFragmentInteraction(double differentialRatio,
                                               double[] gearRatios,
                                               int maxGear) {
        mCarSetting.mDifferentialRatio = differentialRatio;
        mCarSetting.mGearRatios = gearRatios;
        mCarSetting.mMaxGear = maxGear;
        bConfigChanged = true;
        mCarSim.drawSpeedGraph(speedGraph);
    }

    /**
     * Takes the air and rolling resistance coefficients from the resistance page, marks the
     * setting changed and redraws.
     */
    @Override
    public void configResistFragmentInteraction(double cx,
                                     double frontalArea,
                                     double           cRoll0,
                                     double           cRoll1,
                                     double           cRoll2) {
        mCarSetting.mCx = cx;
        mCarSetting.mFrontalArea = frontalArea;
        mCarSetting.mCRoll0 = cRoll0;
        mCarSetting.mCRoll1 = cRoll1;
        mCarSetting.mCRoll2 = cRoll2;
        bConfigChanged = true;
        mCarSim.drawSpeedGraph(speedGraph);
    }

    /**
     * Takes mass and the three wheel integers from the measurements page, marks the setting
     * changed and redraws.
     */
    @Override
    public void configMeasFragmentInteraction(double mass,
                                   int    wheelA,
                                   int    wheelB,
                                   int    wheelC) {
        mCarSetting.mMass = mass;
        mCarSetting.mWheelA = wheelA;
        mCarSetting.mWheelB = wheelB;
        mCarSetting.mWheelC = wheelC;
        bConfigChanged = true;
        mCarSim.drawSpeedGraph(speedGraph);
    }

    /**
     * Takes shift time and transmission efficiency from the last page, marks the setting changed
     * and redraws.
     */
    @Override
    public void configOtherFragmentInteraction(double shiftNeededTime,
                                    double transmissionEfficiency) {
        mCarSetting.mShiftNeededTime = shiftNeededTime;
        mCarSetting.mTransmissionEff = transmissionEfficiency;
        bConfigChanged = true;
        mCarSim.drawSpeedGraph(speedGraph);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited setting and flag so onCreate restores them in place of the intent
        // extra.
        outState.putParcelable(CarSettLoadActivity.EXTRA_CARSETTING, mCarSetting);
        outState.putBoolean(CarSettLoadActivity.EXTRA_CARSETTING_BCHANGED, bConfigChanged);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(CarSettLoadActivity.EXTRA_CARSETTING, mCarSetting);
        data.putExtra(CarSettLoadActivity.EXTRA_CARSETTING_BCHANGED, bConfigChanged);
        // Back always reports RESULT_OK, even with no edits; the caller reads
        // EXTRA_CARSETTING_BCHANGED to tell the two apart.
        setResult(RESULT_OK, data);
        finish();
    }
}
