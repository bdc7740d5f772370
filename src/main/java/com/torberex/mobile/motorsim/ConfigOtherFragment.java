/*
 * Lets the user edit a shift time and a transmission efficiency with down and up image buttons,
 * using the same press-and-hold scheme as ConfigMeasFragment. Values come from the arguments
 * Bundle built by newInstance and are written back into it on save. A touch down applies a 0.01
 * step and starts a 100 ms Handler loop in which stillPressed repeats with growing steps until
 * release, cancel or the finger leaving the button. Each accepted change refreshes its two-decimal
 * TextView and reports both values to the host Activity through OnFragmentInteractionListener.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class ConfigOtherFragment extends Fragment implements View.OnTouchListener{
    Resources mRes;
    Handler mTimerHandler;
    Runnable mTimerRunnable;
    /**
     * The pressed button's bounds in parent coordinates, used by ACTION_MOVE to stop repeating
     * once the finger leaves it.
     */
    Rect mWatchedRect;
    String mWatchedStr;
    /**
     * Set to 1 on touch down and raised after each tick; it selects the step size in stillPressed.
     */
    int mWatchCounter;
    /**
     * Non-null while a button is held; the runnable reposts only while this is set.
     */
    ImageButton mWatchedButton = null;
    /**
     * Keys under which newInstance stores the values and onSaveInstanceState rewrites them.
     */
    private static final String ARG_SHIFTNEEDEDTIME = "com.torberex.mobile.motorsim" +
            ".shiftneededtime";
    private static final String ARG_TRANSMISSIONEFFICIENCY = "com.torberex.mobile.motorsim" +
            ".transmissionefficiency";
    /**
     * Plain doubles changed by adding 0.01, 0.1 or 0.2, so they can carry binary rounding; the
     * views round them to two decimals.
     */
    private double mShiftNeededTime;
    private double mTransmissionEfficiency;

    ImageButton shiftNeededTimeDownBt;
    ImageButton shiftNeededTimeUpBt;
    ImageButton transmissionEfficiencyDownBt;
    ImageButton transmissionEfficiencyUpBt;
    TextView shiftNeededTimeView;
    TextView transmissionEfficiencyView;

    private OnFragmentInteractionListener mListener;

    /**
     * onCreate reads these values back, so a rebuilt fragment starts from whatever the arguments
     * last held.
     */
    public static ConfigOtherFragment newInstance(
            double shiftNeededTime, double transmissionEfficiency) {
        ConfigOtherFragment fragment = new ConfigOtherFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_SHIFTNEEDEDTIME, shiftNeededTime);
        args.putDouble(ARG_TRANSMISSIONEFFICIENCY, transmissionEfficiency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRes = getResources();

        // Without arguments, both values stay at 0.0.
        if (getArguments() != null) {
            mShiftNeededTime = getArguments().getDouble(ARG_SHIFTNEEDEDTIME);
            mTransmissionEfficiency = getArguments().getDouble(ARG_TRANSMISSIONEFFICIENCY);
        }

        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {

                // Once stopAutos has cleared mWatchedButton, the next tick does not repost and the
                // loop ends.
                if (mWatchedButton != null) {
                    stillPressed();
                    mTimerHandler.postDelayed(this, 100);
                }

            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_config_other, container, false);

        shiftNeededTimeView = (TextView)view.findViewById(R.id.shiftNeededTime);
        // String.format uses the default locale, so the decimal separator can be a comma.
        shiftNeededTimeView.setText(String.format("%.2f", mShiftNeededTime));

        transmissionEfficiencyView = (TextView)view.findViewById(R.id.transmissionEfficiency);
        transmissionEfficiencyView.setText(String.format("%.2f", mTransmissionEfficiency));

        shiftNeededTimeDownBt = (ImageButton)view.findViewById(R.id.shiftNeededTimeDownBt);
        shiftNeededTimeDownBt.setOnTouchListener(this);

        shiftNeededTimeUpBt = (ImageButton)view.findViewById(R.id.shiftNeededTimeUpBt);
        shiftNeededTimeUpBt.setOnTouchListener(this);

        transmissionEfficiencyDownBt =
                (ImageButton)view.findViewById(R.id.transmissionEfficiencyDownBt);
        transmissionEfficiencyDownBt.setOnTouchListener(this);

        transmissionEfficiencyUpBt =
                (ImageButton)view.findViewById(R.id.transmissionEfficiencyUpBt);
        transmissionEfficiencyUpBt.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host missing the interface fails here with a descriptive ClassCastException.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the hold and removes any queued tick before the listener is cleared, so no step
        // runs after detach.
        stopAutos();
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated page is restored from its arguments, so they take the edited values.
        getArguments().putDouble(ARG_SHIFTNEEDEDTIME, mShiftNeededTime);
        getArguments().putDouble(ARG_TRANSMISSIONEFFICIENCY, mTransmissionEfficiency);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true consumes every event of the gesture, so this listener sees MOVE and UP
        // for the pressed button.
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                actionDown(v);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopAutos();
                break;
            case MotionEvent.ACTION_MOVE:

                // Converts the button-relative touch point to parent coordinates to match
                // mWatchedRect.
                int x = v.getLeft() + (int) event.getX();
                int y = v.getTop() + (int) event.getY();

                if (!mWatchedRect.contains(x, y)) {
                    stopAutos();
                }

            default:
                break;
        }

        return true;
    }

    /**
     * Each of the four buttons applies one 0.01 step on press and is recorded for the repeat loop.
     */
    public void actionDown(View v) {

        switch(v.getId()) {

            case R.id.shiftNeededTimeDownBt:
                shiftNeededTimeChange(-0.01);
                mWatchedButton = shiftNeededTimeDownBt;
                mWatchedStr = "shiftNeededTimeDownBt";
                break;
            case R.id.shiftNeededTimeUpBt:
                shiftNeededTimeChange(0.01);
                mWatchedButton = shiftNeededTimeUpBt;
                mWatchedStr = "shiftNeededTimeUpBt";
                break;
            case R.id.transmissionEfficiencyDownBt:
                transmissionEfficiencyChange(-0.01);
                mWatchedButton = transmissionEfficiencyDownBt;
                mWatchedStr = "transmissionEfficiencyDownBt";
                break;
            case R.id.transmissionEfficiencyUpBt:
                transmissionEfficiencyChange(0.01);
                mWatchedButton = transmissionEfficiencyUpBt;
                mWatchedStr = "transmissionEfficiencyUpBt";
                break;
            default:
                break;
        }

        mWatchedRect = new Rect(v.getLeft(),
                v.getTop(),
                v.getRight(),
                v.getBottom());

        mWatchCounter = 1;

        // Clearing any pending tick first leaves a single repeat chain; the first repeat fires 100
        // ms after the press.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.postDelayed(mTimerRunnable, 100);

    }

    void stopAutos() {
        mWatchedButton = null;
        mWatchedStr = null;
        mWatchCounter = 0;
    }

    /**
     * Ticks 1 to 9 step 0.01, ticks 10 to 19 step 0.1, and later ticks step 0.2. Holding shift
     * time up from 0.50 gives 0.51 on press, 0.60 after tick 9, 1.60 after tick 19 and then 0.2
     * more per tick.
     */
    public void stillPressed() {

        switch (mWatchedStr) {
            case "shiftNeededTimeDownBt":
                if (mWatchCounter < 10) {
                    shiftNeededTimeChange(-0.01);
                } else if(mWatchCounter < 20) {
                    shiftNeededTimeChange(-0.1);
                } else {
                    shiftNeededTimeChange(-0.2);
                }
                break;
            case "shiftNeededTimeUpBt":
                if (mWatchCounter < 10) {
                    shiftNeededTimeChange(0.01);
                } else if(mWatchCounter < 20) {
                    shiftNeededTimeChange(0.1);
                } else {
                    shiftNeededTimeChange(0.2);
                }
                break;
            case "transmissionEfficiencyDownBt":
                if (mWatchCounter < 10) {
                    transmissionEfficiencyChange(-0.01);
                } else if(mWatchCounter < 20) {
                    transmissionEfficiencyChange(-0.1);
                } else {
                    transmissionEfficiencyChange(-0.2);
                }
                break;
            case "transmissionEfficiencyUpBt":
                if (mWatchCounter < 10) {
                    transmissionEfficiencyChange(0.01);
                } else if(mWatchCounter < 20) {
                    transmissionEfficiencyChange(0.1);
                } else {
                    transmissionEfficiencyChange(0.2);
                }
                break;
            default:
                break;
        }

        mWatchCounter++;

    }

    /**
     * Only a lower bound of 0 applies. A step that would go below zero is refused whole, so 0.05
     * with a -0.1 step stays at 0.05.
     */
    public void shiftNeededTimeChange(double plusValue) {

        if (mShiftNeededTime + plusValue < 0) {
        } else {
            mShiftNeededTime = mShiftNeededTime + plusValue;
            shiftNeededTimeView.setText(String.format("%.2f", mShiftNeededTime));
            if (mListener != null) {
                mListener.configOtherFragmentInteraction(
                        mShiftNeededTime,
                        mTransmissionEfficiency);
            }
        }
    }

    /**
     * Kept within 0 to 1.0. A step that would pass either bound is dropped whole rather than
     * clamped, so 0.95 with a 0.1 step stays at 0.95.
     */
    public void transmissionEfficiencyChange(double plusValue) {

        if (mTransmissionEfficiency + plusValue < 0) {
        } else if (mTransmissionEfficiency + plusValue > 1.0) {
        } else {
            mTransmissionEfficiency = mTransmissionEfficiency + plusValue;
            transmissionEfficiencyView.setText(String.format("%.2f", mTransmissionEfficiency));
            if (mListener != null) {
                mListener.configOtherFragmentInteraction(
                        mShiftNeededTime,
                        mTransmissionEfficiency);
            }
        }
    }

    /**
     * Implemented by the host Activity, which is called with both current values after each
     * accepted change.
     */
    public interface OnFragmentInteractionListener {
        void configOtherFragmentInteraction(double shiftNeededTime, double transmissionEfficiency);
    }

}
