/*
 * Converts internal values (m/s, N·m, kg, m²) into display units chosen by int codes, which are
 * matched against MainActivity preference constants; mass and area can also be converted back. A
 * code with no matching case leaves the value unchanged, except for speed, which falls to 0.
 */
package com.torberex.mobile.motorsim;

public class UnitsTranslator {
    int mSpeedUnits = 0;
    int mTorqueUnits = 0;
    int mMassUnits = 0;
    int mAreaUnits = 0;

    UnitsTranslator() {}

    void setSpeedUnits(int val)
    {
        mSpeedUnits = val;
    }

    void setTorqueUnits(int val)
    {
        mTorqueUnits = val;
    }

    void setMassUnits(int val)
    {
        mMassUnits = val;
    }

    void setAreaUnits(int val)
    {
        mAreaUnits = val;
    }

    double mpsToUnits(double mps)
    {
        // Starts at 0, so a speed code that matches neither case yields 0 rather than the input.
        double ret = 0;

        switch (mSpeedUnits)
        {
            case MainActivity.PREF_SPEEDUNITS_KPH:
                // 10 m/s gives 36 km/h here and about 22.37 mph below.
                ret = (mps*3.6);
                break;
            case MainActivity.PREF_SPEEDUNITS_MPH:
                ret = mps*2.236936292054402;
                break;
            default:
                break;
        }

        return ret;
    }

    double []torqueArrToUnits(double[] t)
    {
        // Fills a new array of the same length and leaves the input untouched; a null array throws
        // on t.length.
        double []ret = new double[t.length];
        for (int i=0; i<t.length; i++)
            ret[i] = torqueToUnits(t[i]);
        return ret;
    }

    double torqueToUnits(double t)
    {
        double ret=t;

        switch (mTorqueUnits)
        {
            case MainActivity.PREF_TORQUEUNITS_LBFT: // N.m to ft.lb
                ret = t/1.355818;
                break;
            default:
                break;
        }

        return ret;
    }

    double massToUnits(double m)
    {
        double ret=m;

        switch (mMassUnits)
        {
            case MainActivity.PREF_MASSUNITS_LB: // Kg to Lbs
                ret = m*2.20462262;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Inverse of massToUnits under the same code, so 10 kg becomes about 22.05 lb and converts
     * back to 10.
     */
    double unitsToKg(double u)
    {
        double ret=u;

        switch (mMassUnits)
        {
            case MainActivity.PREF_MASSUNITS_LB: // Lbs to Kg
                ret = u/2.20462262;
                break;
            default:
                break;
        }

        return ret;
    }

    double areaToUnits(double a)
    {
        double ret=a;

        switch (mAreaUnits)
        {
            case MainActivity.PREF_AREAUNITS_SQFT: // m2 to Ft2
                ret = a*10.7639104;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Inverse of areaToUnits: 1 m² shows as about 10.76 ft² and converts back to 1.
     */
    double unitsToM2(double u)
    {
        double ret=u;

        switch (mAreaUnits)
        {
            case MainActivity.PREF_AREAUNITS_SQFT: // Ft2 to m2
                ret = u/10.7639104;
                break;
            default:
                break;
        }

        return ret;
    }
}
