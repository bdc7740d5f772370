/*
 * Holds a band's edges as fractions of a maxX by maxY area, and measure turns them into pixel
 * coordinates plus derived sizes. It must run after the edge setters and again whenever the area
 * changes.
 */
package com.torberex.mobile.motorsim;

public class UIRoad {
    float mTop;
    float mBottom;
    float mLeft;
    float mRight;
    float mSx;
    float mSy;
    float m4m;
    float m1m;
    float mEx;
    float mEy;
    float mCy;
    float mMySizeY;
    float mBorderSizeY;
    float mValue = 0;
    int mColor;

    UIRoad() {}

    void setValue(float val) { mValue = val;}

    void setTop(float top) { mTop = top;}
    void setBottom(float bottom) { mBottom = bottom;}
    void setLeft(float left) { mLeft = left;}
    void setRight(float right) { mRight = right;}
    void setColor(int color) { mColor = color;}

    void measure(int maxX, int maxY)
    {

        // Edges scale by area size: maxX 800 with mLeft 0.1 gives mSx 80.
        mSx = maxX * mLeft;
        mSy = maxY * mTop;
        mEx = maxX * mRight;
        mEy = maxY * mBottom;

        mMySizeY = mEy - mSy;
        mCy = mSy + ( mMySizeY/2);
        mBorderSizeY = mMySizeY * 0.1f;

        m4m = maxX / 100.0f;
        m1m = maxX / 400.0f;
    }
}
