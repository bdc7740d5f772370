package com.torberex.mobile.motorsim;

import android.view.MotionEvent;

/**
 * This class defines a button on the screen
 *
 */
public class UIButton {
    public static final int MODE_BUTTON = 0;
    public static final int MODE_TOGGLE = 1;
    public static final int ICON_NONE = 0;
    public static final int ICON_SHIFTUP = 1;
    public static final int ICON_SHIFTDOWN = 2;
    public static final int ICON_SHARE = 3;

    float mTop; //vertical position (pixels) at which button begins
    float mBottom; //vertical position (pixels) at which button ends
    float mLeft; //horizontal position (pixels) of the left edge
    float mRight; //horizontal position (pixels) of the right edge
    int mValue = 0; //the value of the button (0 or 1)
    int mBgColor; //the default color of the button
    String mLabel = null; //the label of the button
    int mIcon; //one of ICON_xxx
    int mMode = MODE_BUTTON; //0: the button is set to 1 on DOWN
                             //1: the button toggles between 1 and 0 on DOWN

    UIButton() {

    }

    void setValue(int value) {
        mValue = value;
    }

    void setBgColor(int bgColor) {
        mBgColor = bgColor;
    }

    void setIcon(int icon) {
        mIcon = icon;
    }

    void setMode(int mode) {
        mMode = mode;
    }

    void setLabel(String label) {
        mLabel = label;
    }

    void setTop(float top) {
        mTop = top;
    }

    void setBottom(float bottom) {
        mBottom = bottom;
    }

    void setLeft(float left) {
        mLeft = left;
    }

    void setRight(float right) {
        mRight = right;
    }

    /**
     * Check for a touch <em>code</em> at (<em>xTouch</em>; <em>yTouch</em>) that belongs to this button
     *
     * @param actionCode Action code of the touch event (i.e. ACTION_DOWN, ACTION_UP, ...)
     * @param touchX     Horizontal position (in pixels) of the touch action
     * @param touchY     Vertical position (in pixels) of the touch action
     * @return           True if the touch action pressed this button or toggled it on
     */
    boolean checkTouch(int actionCode, float touchX, float touchY) {
        //first check for being in both ranges of the component
        if( !(touchX < mLeft) &&
            !(touchX > mRight) &&
            !(touchY < mTop) &&
            !(touchY > mBottom)){
            // Bounds are inclusive on all four edges.
            switch(actionCode) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only ever sets 1; nothing here returns it to 0, so the caller must do so
                    // through setValue.
                    if (mMode == MODE_BUTTON) {
                        mValue = 1;
                        return true;
                    } else if (mMode == MODE_TOGGLE) {
                        // Flips on each press inside; returns true only when the press turns it
                        // on.
                        mValue ^= 1; //xor: mValue = 1 - mValue
                        return (mValue == 1);
                    }
                    // Any other mode leaves the value unchanged.
                    return false;
                // Moves and releases are ignored, so lifting a finger never clears the button.
                default:
                    break;
            }
        }
        return false;
    }
}
