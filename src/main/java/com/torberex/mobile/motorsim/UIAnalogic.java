package com.torberex.mobile.motorsim;

import android.view.MotionEvent;

/**
 * This class defines an analogic on the screen, representing the gas pedal or the brake
 *
 */
public class UIAnalogic {
    public static final int MODE_UP = 0; //it will fill up
    public static final int MODE_DOWN = 1; //it will fill down

    float mTop; //vertical position (pixels) at which the rectangle starts
    float mBottom; //vertical position (pixels) at which the rectangle ends
    float mLeft; //horizontal position (pixels) of the left edge
    float mRight; //horizontal position (pixels) of the right edge
    /**
     * Held as a float and compared to MODE_UP only; any other value behaves as MODE_DOWN.
     */
    float mMode; //which size to be filled, MODE_UP: top, MODE_DOWN: bottom
    float mValue = 0;   //filled fraction of the area, from 0 to 1
    int mColor; //the color with which to fill the area
    String mLabel; //the label of this control

    UIAnalogic(){

    }

    void setValue(float value){
        mValue = value;
    }
    void setMode(float mode){
        mMode = mode;
    }
    void setColor(int color){
        mColor = color;
    }
    void setLabel(String label){
        mLabel = label;
    }
    void setTop(float top){
        mTop = top;
    }
    void setBottom(float bottom){
        mBottom = bottom;
    }
    void setLeft(float left){
        mLeft = left;
    }
    void setRight(float right){
        mRight = right;
    }

    /**
     * Updates the value of this control for a touch <em>code</em> at (<em>xTouch</em>; <em>yTouch</em>) within its horizontal range
     *
     * @param actionCode Action code of the touch event (i.e. ACTION_DOWN, ACTION_UP, ...)
     * @param touchX     Horizontal position (in pixels) of the touch action
     * @param touchY     Vertical position (in pixels) of the touch action
     */
    void checkTouch(int actionCode, float touchX, float touchY) {
        //first check for being in the x range of the component
        if( !(touchX < mLeft) && !(touchX > mRight)){
            // Touches outside the horizontal range are ignored entirely, including a release, so
            // the value then stays where it was.
            switch(actionCode) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    //if the coordinates imply a value animation present
                    if(mMode == MODE_UP){
                        // Vertical position never gates the touch. With top 100 and bottom 300, y
                        // = 250 gives (300-250)/200 = 0.25. mBottom must exceed mTop.
                        if(touchY < mTop) //if we are above the top then 100% filled
                            mValue = 1;
                        else if(touchY < mBottom) //if we are inside the rectangle
                            mValue = (mBottom - touchY) / (mBottom - mTop);
                        else //if outside the rectangle then 0 fill
                            mValue = 0;
                    }else{ // MODE_DOWN
                        // With top 100 and bottom 300, y = 250 gives (250-100)/200 = 0.75.
                        if(touchY > mBottom) //if we are below the bottom then 100% filled
                            mValue = 1;
                        else if(touchY > mTop) //if we are inside the rectangle
                            mValue = (touchY - mTop) / (mBottom - mTop);
                        else //if above the rectangle then 0 fill
                            mValue = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Any pointer lifting inside the horizontal range resets the value, whichever
                    // finger was holding it.
                    mValue = 0; //released: back to 0
                    break;
                default:
                    break;
            }
        }
    }
}
