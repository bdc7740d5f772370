/*
 * Holds center coordinates, a radius, rim sizes, a current value with its min and max, a sweep
 * angle, step counts and a label. Each setter only assigns its field, with no range checks or
 * derived values, so keeping min, max and value consistent is up to the caller.
 */
package com.torberex.mobile.motorsim;

public class UIClock {
    float mCX;
    float mCY;
    float mRadius;
    float mRimCircle;
    float mRimShadow;
    double mValue = 0;
    int mMinValue;
    int mMaxValue;
    int mSweepAngle;
    /**
     * The step counts and mValue start at zero, and mLabel starts at null, until their setters
     * run.
     */
    int mStepTextDiv = 0;
    int mStepA = 0;
    int mStepB = 0;
    int mStepC = 0;
    String mLabel = null;

    UIClock() {}

    public void setCX(float cx)
    {
        mCX = cx;
    }
    public void setCY(float cy)
    {
        mCY = cy;
    }
    public void setRadius(float r)
    {
        mRadius = r;
    }
    public void setRimCircle(float rm)
    {
        mRimCircle = rm;
    }
    public void setRimShadow(float rs) { mRimShadow = rs; }
    public void setValue(double val) { mValue = val; }

    public void setMinValue(int mv)
    {
        mMinValue  = mv;
    }

    public void setMaxValue(int mv)
    {
        mMaxValue  = mv;
    }

    public void setSweepAngle(int sa)
    {
        mSweepAngle = sa;
    }

    public void setStepTextDiv(int val)
    {
        mStepTextDiv = val;
    }

    public void setStepA(int val)
    {
        mStepA = val;
    }

    public void setStepB(int val)
    {
        mStepB = val;
    }

    public void setStepC(int val)
    {
        mStepC = val;
    }

    public void setLabel(String label) {mLabel = label;}
}
