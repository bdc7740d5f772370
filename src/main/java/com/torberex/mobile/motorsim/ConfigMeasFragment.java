/*
 * Lets the user edit a vehicle mass and three wheel values with pairs of down and up image
 * buttons. The starting values come from the Bundle that newInstance builds, and edits are written
 * back into that Bundle when state is saved. A touch down on a button applies one step at once,
 * records which button is held and starts a 100 ms Handler loop that calls stillPressed until the
 * finger lifts, the gesture is cancelled or the finger slides off the button. Each accepted change
 * updates its TextView and the tyre size text, then passes the whole set to the host Activity,
 * which onAttach requires to implement OnFragmentInteractionListener.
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

public class ConfigMeasFragment extends Fragment implements View.OnTouchListener {
    private static final String ARG_MASSUNITS = "com.torberex.mobile.motorsim.massunits";
    private static final String ARG_MASS = "com.torberex.mobile.motorsim.mass";
    private static final String ARG_WHEELA = "com.torberex.mobile.motorsim.wheela";
    private static final String ARG_WHEELB = "com.torberex.mobile.motorsim.wheelb";
    private static final String ARG_WHEELC = "com.torberex.mobile.motorsim.wheelc";
    /**
     * Display label for the chosen mass unit, read in onCreate from the pref_massUnits_units
     * string array at index mMassUnits.
     */
    String mMassUnitsLabel;
    Resources mResources;
    UnitsTranslator mUnitsTranslator;
    /**
     * Created in onCreate on the calling thread; mTimerRunnable reposts itself on it every 100 ms
     * only while mWatchedButton is non-null.
     */
    Handler mTimerHandler;
    Runnable mTimerRunnable;
    /**
     * Bounds of the pressed button in its parent's coordinates; ACTION_MOVE points are tested
     * against it to end the repeat when the finger leaves the button.
     */
    Rect mWatchedRect;
    /**
     * Key of the held button; stillPressed switches on it to decide which value to step.
     */
    String mWatchedStr;
    /**
     * Tick count for the current hold: set to 1 on touch down and raised after each stillPressed
     * call, it picks the mass step size.
     */
    int mWatchCounter;
    /**
     * Non-null while a button is held; clearing it ends the repeat chain at its next tick.
     */
    ImageButton mWatchedButton = null;
    TextView massView;
    TextView massUnitsLabelView;
    TextView wheelAView;
    TextView wheelBView;
    TextView wheelCView;
    TextView tyreSizeView;
    ImageButton massDownBt;
    ImageButton massUpBt;
    ImageButton wheelADownBt;
    ImageButton wheelAUpBt;
    ImageButton wheelBDownBt;
    ImageButton wheelBUpBt;
    ImageButton wheelCDownBt;
    ImageButton wheelCUpBt;
    private int mMassUnits = 0;
    /**
     * Held in the translator's stored unit rather than the display unit: massToUnits converts it
     * for display, and each step passes through unitsToKg before it is added.
     */
    private double mMass;
    private int mWheelA;
    private int mWheelB;
    private int mWheelC;
    private OnFragmentInteractionListener mListener;

    public ConfigMeasFragment() {
        // Required empty public constructor
    }

    /**
     * onCreate reads these arguments back and onSaveInstanceState overwrites them, so a fragment
     * the system rebuilds resumes with the edited values.
     */
    public static ConfigMeasFragment newInstance(int massUnits, double mass,
                                                 int wheelA, int wheelB, int wheelC) {
        ConfigMeasFragment fragment = new ConfigMeasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MASSUNITS, massUnits);
        args.putDouble(ARG_MASS, mass);
        args.putInt(ARG_WHEELA, wheelA);
        args.putInt(ARG_WHEELB, wheelB);
        args.putInt(ARG_WHEELC, wheelC);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = getResources();

        if (getArguments() != null) {

            mMassUnits = getArguments().getInt(ARG_MASSUNITS);
            mMass = getArguments().getDouble(ARG_MASS);

            mWheelA = getArguments().getInt(ARG_WHEELA);
            mWheelB = getArguments().getInt(ARG_WHEELB);
            mWheelC = getArguments().getInt(ARG_WHEELC);

            mMassUnitsLabel = mResources.getStringArray(R.array.pref_massUnits_units)[mMassUnits];

            // The translator is built only when arguments exist, and onCreateView and massChange
            // call it directly, so the fragment must be created with arguments, as newInstance
            // does.
            mUnitsTranslator = new UnitsTranslator();
            mUnitsTranslator.setMassUnits(mMassUnits);

        }

        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {

                // stopAutos clears mWatchedButton, so the chain of reposts ends on the first tick
                // after release.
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
        View view = inflater.inflate(R.layout.fragment_config_meas, container, false);

        massView = (TextView) view.findViewById(R.id.mass);
        // The mass shows as a whole number in the selected unit; the cast truncates, so 72.9
        // display units shows as 72.
        massView.setText(String.format("%d", (int) mUnitsTranslator.massToUnits(mMass)));

        massUnitsLabelView = (TextView) view.findViewById(R.id.massUnitsLabel);
        massUnitsLabelView.setText(String.format("%s", mMassUnitsLabel));

        wheelAView = (TextView) view.findViewById(R.id.wheelA);
        wheelAView.setText(String.format("%d", mWheelA));

        wheelBView = (TextView) view.findViewById(R.id.wheelB);
        wheelBView.setText(String.format("%d", mWheelB));

        wheelCView = (TextView) view.findViewById(R.id.wheelC);
        wheelCView.setText(String.format("%d", mWheelC));

        tyreSizeView = (TextView) view.findViewById(R.id.tyreSize);
        // Combines the three wheel values: 205, 55 and 16 give "  205/55 16".
        tyreSizeView.setText(String.format("  %d/%d %d", mWheelA, mWheelB, mWheelC));

        massDownBt = (ImageButton) view.findViewById(R.id.massDownBt);
        massDownBt.setOnTouchListener(this);

        massUpBt = (ImageButton) view.findViewById(R.id.massUpBt);
        massUpBt.setOnTouchListener(this);

        wheelADownBt = (ImageButton) view.findViewById(R.id.wheelADownBt);
        wheelADownBt.setOnTouchListener(this);

        wheelAUpBt = (ImageButton) view.findViewById(R.id.wheelAUpBt);
        wheelAUpBt.setOnTouchListener(this);

        wheelBDownBt = (ImageButton) view.findViewById(R.id.wheelBDownBt);
        wheelBDownBt.setOnTouchListener(this);

        wheelBUpBt = (ImageButton) view.findViewById(R.id.wheelBUpBt);
        wheelBUpBt.setOnTouchListener(this);

        wheelCDownBt = (ImageButton) view.findViewById(R.id.wheelCDownBt);
        wheelCDownBt.setOnTouchListener(this);

        wheelCUpBt = (ImageButton) view.findViewById(R.id.wheelCUpBt);
        wheelCUpBt.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host without the interface fail at attach with a clear message
            // rather than at the first value change.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any hold and drops the pending tick so the runnable cannot step values or call the
        // listener after detach.
        stopAutos();
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated page is restored from its arguments, so they take the edited values.
        getArguments().putDouble(ARG_MASS, mMass);
        getArguments().putInt(ARG_WHEELA, mWheelA);
        getArguments().putInt(ARG_WHEELB, mWheelB);
        getArguments().putInt(ARG_WHEELC, mWheelC);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true for every action consumes the whole gesture, so the button's own touch
        // handling does not run and this listener keeps receiving MOVE and UP.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                actionDown(v);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopAutos();
                break;
            case MotionEvent.ACTION_MOVE:

                // getX and getY are relative to the button, so adding its left and top puts the
                // point in the parent coordinates that mWatchedRect uses.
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
     * Only the eight buttons registered in onCreateView reach this method; each applies a single
     * step immediately and is then recorded for repeating.
     */
    public void actionDown(View v) {

        switch (v.getId()) {

            case R.id.massDownBt:
                massChange(-1);
                mWatchedButton = massDownBt;
                mWatchedStr = "massDownBt";
                break;

            case R.id.massUpBt:
                massChange(1);
                mWatchedButton = massUpBt;
                mWatchedStr = "massUpBt";
                break;

            case R.id.wheelADownBt:
                wheelAChange(-1);
                mWatchedButton = wheelADownBt;
                mWatchedStr = "wheelADownBt";
                break;

            case R.id.wheelAUpBt:
                wheelAChange(1);
                mWatchedButton = wheelAUpBt;
                mWatchedStr = "wheelAUpBt";
                break;

            case R.id.wheelBDownBt:
                wheelBChange(-1);
                mWatchedButton = wheelBDownBt;
                mWatchedStr = "wheelBDownBt";
                break;

            case R.id.wheelBUpBt:
                wheelBChange(1);
                mWatchedButton = wheelBUpBt;
                mWatchedStr = "wheelBUpBt";
                break;

            case R.id.wheelCDownBt:
                wheelCChange(-1);
                mWatchedButton = wheelCDownBt;
                mWatchedStr = "wheelCDownBt";
                break;

            case R.id.wheelCUpBt:
                wheelCChange(1);
                mWatchedButton = wheelCUpBt;
                mWatchedStr = "wheelCUpBt";
                break;

            default:
                break;
        }

        mWatchedRect = new Rect(v.getLeft(),
                v.getTop(),
                v.getRight(),
                v.getBottom());

        mWatchCounter = 1;

        // Removing any pending tick first keeps one repeat chain even if a new press arrives
        // before the old one ended; the first repeat comes 100 ms after the immediate step.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.postDelayed(mTimerRunnable, 100);

    }

    void stopAutos() {
        mWatchedButton = null;
        mWatchedStr = null;
        mWatchCounter = 0;
    }

    /**
     * Mass speeds up with mWatchCounter: ticks 1 to 9 step 1 unit, ticks 10 to 19 step 10, and
     * later ticks step 20, so holding up from 50 gives 51 on press, 60 after tick 9, 160 after
     * tick 19 and then 20 more per tick. Wheel values repeat at their fixed step.
     */
    public void stillPressed() {

        switch (mWatchedStr) {
            case "massDownBt":
                if (mWatchCounter < 10) {
                    massChange(-1);
                } else if (mWatchCounter < 20) {
                    massChange(-10);
                } else {
                    massChange(-20);
                }
                break;
            case "massUpBt":
                if (mWatchCounter < 10) {
                    massChange(1);
                } else if (mWatchCounter < 20) {
                    massChange(10);
                } else {
                    massChange(20);
                }
                break;
            case "wheelADownBt":
                wheelAChange(-1);
                break;
            case "wheelAUpBt":
                wheelAChange(1);
                break;
            case "wheelBDownBt":
                wheelBChange(-1);
                break;
            case "wheelBUpBt":
                wheelBChange(1);
                break;
            case "wheelCDownBt":
                wheelCChange(-1);
                break;
            case "wheelCUpBt":
                wheelCChange(1);
                break;
            default:
                break;
        }

        mWatchCounter++;
    }

    /**
     * plusValue is in display units and is converted before it is added; a result below 1 in
     * stored units is discarded, leaving mass, view and listener unchanged.
     */
    public void massChange(double plusValue) {

        double newMass = mMass + mUnitsTranslator.unitsToKg(plusValue);

        if (newMass < 1) {
        } else {
            mMass = newMass;
            massView.setText(String.format("%d", (int) mUnitsTranslator.massToUnits(mMass)));
            if (mListener != null) {
                mListener.configMeasFragmentInteraction(mMass, mWheelA, mWheelB, mWheelC);
            }
        }

    }

    /**
     * Moves in multiples of 5 within 5 to 1000: from 10 a step of -1 gives 5 and is kept, and the
     * next -1 would give 0 and is dropped.
     */
    public void wheelAChange(int plusValue) {

        int newValue = mWheelA + plusValue * 5;
        if (newValue < 5) {
        } else if (newValue > 1000) {
        } else {
            mWheelA = mWheelA + plusValue * 5;
            wheelAView.setText(String.format("%d", mWheelA));
            tyreSizeView.setText(String.format("  %d/%d %d", mWheelA, mWheelB, mWheelC));
            if (mListener != null) {
                mListener.configMeasFragmentInteraction(mMass, mWheelA, mWheelB, mWheelC);
            }
        }

    }

    /**
     * Same scheme as wheelAChange within 5 to 200: from 195 one up step gives 200, and the next is
     * refused.
     */
    public void wheelBChange(int plusValue) {

        int newValue = mWheelB + plusValue * 5;
        if (newValue < 5) {
        } else if (newValue > 200) {
        } else {
            mWheelB = mWheelB + plusValue * 5;
            wheelBView.setText(String.format("%d", mWheelB));
            tyreSizeView.setText(String.format("  %d/%d %d", mWheelA, mWheelB, mWheelC));
            if (mListener != null) {
                mListener.configMeasFragmentInteraction(mMass, mWheelA, mWheelB, mWheelC);
            }
        }

    }

    /**
     * Moves by plusValue itself rather than by 5, within 5 to 100.
     */
    public void wheelCChange(int plusValue) {

        int newValue = mWheelC + plusValue;
        if (newValue < 5) {
        } else if (newValue > 100) {
        } else {
            mWheelC = mWheelC + plusValue;
            wheelCView.setText(String.format("%d", mWheelC));
            tyreSizeView.setText(String.format("  %d/%d %d", mWheelA, mWheelB, mWheelC));
            if (mListener != null) {
                mListener.configMeasFragmentInteraction(mMass, mWheelA, mWheelB, mWheelC);
            }
        }

    }

    /**
     * Implemented by the host Activity, which receives the full current mass and wheel set after
     * each accepted change.
     */
    public interface OnFragmentInteractionListener {
        void configMeasFragmentInteraction(double mass,
                                           int wheelA, int wheelB, int wheelC);
    }

}
