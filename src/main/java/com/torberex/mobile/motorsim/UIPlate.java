/*
 * Holds a label, a text size and four edge positions, each set through a package-private setter
 * that stores the value unchecked; nothing is computed here.
 */
package com.torberex.mobile.motorsim;

public class UIPlate {
    String mLabel;
    float mTextSize;
    float mTop;
    float mBottom;
    float mLeft;
    float mRight;

    UIPlate() {}

    void setLabel(String label)
    {
        mLabel = label;
    }

    void setTextSize(float textSize)
    {
        mTextSize = textSize;
    }

    void setTop(float top)
    {
        mTop = top;
    }

    void setBottom(float bottom)
    {
        mBottom = bottom;
    }

    void setLeft(float left)
    {
        mLeft = left;
    }

    void setRight(float right)    {
        mRight = right;
    }


}
