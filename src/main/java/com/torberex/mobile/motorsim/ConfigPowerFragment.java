/*
 * Edits an engine curve, held as parallel arrays of RPM, power and torque, together with a shift
 * RPM and a maximum RPM. Each change is drawn on a TorqueGraph and reported to the host activity
 * through OnFragmentInteractionListener. Start values arrive in the arguments bundle; onCreate
 * copies them into fields, and onSaveInstanceState writes the edited ones back so a recreated
 * fragment resumes from them. Every button feeds onTouch: a press applies one step at once, and
 * while it is held a 100 ms Handler loop calls stillPressed, which grows the step as ticks
 * accumulate. A cursor mCurSel walks alternately over curve points and the gaps between them, and
 * it decides what the arrow buttons and plusBt do.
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConfigPowerFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ConfigPowerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConfigPowerFragment extends Fragment implements View.OnTouchListener {
    // the fragment initialization parameters
    private static final String ARG_TORQUEUNITS = "com.torberex.mobile.motorsim.torqueunits";
    /**
     * Bundle keys are shared by newInstance, onCreate and onSaveInstanceState, so each value is
     * written and read under the same key in all three places.
     */
    private static final String ARG_SHIFTRPM    = "com.torberex.mobile.motorsim.shiftrpm";
    private static final String ARG_MAXRPM      = "com.torberex.mobile.motorsim.maxrpm";
    private static final String ARG_CURVERPM    = "com.torberex.mobile.motorsim.curverpm";
    private static final String ARG_CURVEPOWER  = "com.torberex.mobile.motorsim.curvepower";
    private static final String ARG_CURVETORQUE = "com.torberex.mobile.motorsim.curvetorque";
    private static final String ARG_CURVELENGHT = "com.torberex.mobile.motorsim.curvelenght";

    /**
     * Shown and drawn as an int, so a fractional value is truncated (for example 6543.7 is shown
     * as 6543).
     */
    private double mShiftRPM;
    /**
     * Edits keep this at or below the RPM of the last curve point and above 0.1.
     */
    private double mMaxRPM;
    /**
     * Indices 0 to mCurveLength-1 of this array line up with the same indices of mCurvePower and
     * mCurveTorque. createPoint and deletePoint replace all three arrays with new ones; the
     * scaling edits change them in place.
     */
    private double[]mCurveRPM;
    private double[]mCurvePower;
    private double[]mCurveTorque;
    private int    mCurveLength;
    /**
     * Ranges over 0 to (mCurveLength-1)*2. An even value selects a point, and an odd value selects
     * the gap after a point.
     */
    private int    mCurSel = 0;
    /**
     * 0 means a point is selected. 1 means a gap between points is selected, which the code's own
     * comments call a control point.
     */
    private int    mCurSelMode = 0;
    /**
     * Index of the selected point, or of the point before the selected gap. For example, mCurSel 5
     * gives mode 1 and value 2, which is the gap between points 2 and 3.
     */
    private int    mCurSelVal  = 0;

    private OnFragmentInteractionListener mListener;

    TorqueGraph torqueGraph;
    TextView shiftRPMView;
    TextView maxRPMView;
    ImageButton upBt;
    ImageButton downBt;
    ImageButton leftBt;
    ImageButton rightBt;
    ImageButton selLeftBt;
    ImageButton selRightBt;
    ImageButton plusBt;
    ImageButton shiftRPMDownBt;
    ImageButton shiftRPMUpBt;
    ImageButton maxRPMDownBt;
    ImageButton maxRPMUpBt;
    Resources mResources;

    /**
     * The hold-to-repeat state: mWatchedButton being non-null keeps the timer loop alive,
     * mWatchedStr picks the action in stillPressed, mWatchCounter counts ticks since the press,
     * and mWatchedRect holds the pressed button's bounds in its parent's coordinates.
     */
    Handler mTimerHandler;
    Runnable mTimerRunnable;
    ImageButton mWatchedButton = null;
    String mWatchedStr;
    int mWatchCounter;
    Rect mWatchedRect;
    UnitsTranslator mUnitsTranslator;
    /**
     * Index into the torque-units string array, used to pick the graph's unit label.
     */
    int mTorqueUnits = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConfigPowerFragment.
     */
    public static ConfigPowerFragment newInstance(int torqueUnits, double shiftRPM, double maxRPM,
                                                  double[]curveRPM, double[]curvePower, double[]curveTorque, int curveLength) {
        // The curve arrays and their used length travel separately. Only the first curveLength
        // entries are ever read.
        ConfigPowerFragment fragment = new ConfigPowerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TORQUEUNITS, torqueUnits);
        args.putDouble(ARG_SHIFTRPM, shiftRPM);
        args.putDouble(ARG_MAXRPM, maxRPM);
        args.putDoubleArray(ARG_CURVERPM, curveRPM);
        args.putDoubleArray(ARG_CURVEPOWER, curvePower);
        args.putDoubleArray(ARG_CURVETORQUE, curveTorque);
        args.putInt(ARG_CURVELENGHT, curveLength);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor, so all start values must come
     * from the arguments.
     */
    public ConfigPowerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();
        // Without arguments, the curve fields and mUnitsTranslator keep their defaults.
        if (getArguments() != null) {
            mTorqueUnits = getArguments().getInt(ARG_TORQUEUNITS);
            mShiftRPM    = getArguments().getDouble(ARG_SHIFTRPM);
            mMaxRPM      = getArguments().getDouble(ARG_MAXRPM);
            mCurveRPM    = getArguments().getDoubleArray(ARG_CURVERPM);
            mCurvePower  = getArguments().getDoubleArray(ARG_CURVEPOWER);
            mCurveTorque = getArguments().getDoubleArray(ARG_CURVETORQUE);
            mCurveLength = getArguments().getInt(ARG_CURVELENGHT);

            mUnitsTranslator = new UnitsTranslator();
            mUnitsTranslator.setTorqueUnits(mTorqueUnits);
        }

        // Handler() binds to the looper of the thread running onCreate, so the repeat ticks run on
        // that same thread, alongside the view updates.
        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick checks the watched button first, so clearing it in stopAutos ends the
                // loop at its next tick without another step.
                if (mWatchedButton != null) {
                    stillPressed();
                    mTimerHandler.postDelayed(this, 100);
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_power, container, false);

        torqueGraph = (TorqueGraph) view.findViewById(R.id.torqueGraph);
        torqueGraph.setUnitsTranslator(mUnitsTranslator);
        // The graph starts with the same arrays and values the fields hold. Later edits pass them
        // in again through the setters.
        torqueGraph.setShiftRPM((int)mShiftRPM);
        torqueGraph.setMaxRPM((int)mMaxRPM);
        torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
        // mTorqueUnits indexes the units array directly, so it must lie inside that array's range.
        torqueGraph.setTorqueUnitsLabel(mResources.getStringArray(R.array.pref_torqueUnits_units)[mTorqueUnits]);
        torqueGraph.setPointLabel(mResources.getString(R.string.Point));

        shiftRPMView  = (TextView) view.findViewById(R.id.shiftRPM);
        shiftRPMView.setText(String.format("%d",(int)mShiftRPM));
        maxRPMView  = (TextView) view.findViewById(R.id.maxRPM);
        maxRPMView.setText(String.format("%d",(int)mMaxRPM));

        // Buttons use touch listeners rather than click listeners, so both press and release can
        // be seen, which holding for repeats needs.
        upBt = (ImageButton) view.findViewById(R.id.upBt);
        upBt.setOnTouchListener(this);
        downBt = (ImageButton) view.findViewById(R.id.downBt);
        downBt.setOnTouchListener(this);
        leftBt = (ImageButton) view.findViewById(R.id.leftBt);
        leftBt.setOnTouchListener(this);
        rightBt = (ImageButton) view.findViewById(R.id.rightBt);
        rightBt.setOnTouchListener(this);
        selLeftBt = (ImageButton) view.findViewById(R.id.selLeftBt);
        selLeftBt.setOnTouchListener(this);
        selRightBt = (ImageButton) view.findViewById(R.id.selRightBt);
        selRightBt.setOnTouchListener(this);
        plusBt = (ImageButton) view.findViewById(R.id.plusBt);
        plusBt.setOnTouchListener(this);
        shiftRPMDownBt = (ImageButton) view.findViewById(R.id.shiftRPMDownBt);
        shiftRPMDownBt.setOnTouchListener(this);
        shiftRPMUpBt = (ImageButton) view.findViewById(R.id.shiftRPMUpBt);
        shiftRPMUpBt.setOnTouchListener(this);
        maxRPMDownBt = (ImageButton) view.findViewById(R.id.maxRPMDownBt);
        maxRPMDownBt.setOnTouchListener(this);
        maxRPMUpBt = (ImageButton) view.findViewById(R.id.maxRPMUpBt);
        maxRPMUpBt.setOnTouchListener(this);

        // Matches the starting selection mCurSel 0, the whole curve: there is nothing to the left,
        // and points can be neither added nor removed there.
        plusBt.setClickable(false);
        plusBt.setEnabled(false);
        selLeftBt.setClickable(false);
        selLeftBt.setEnabled(false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any hold and drops a pending tick, so no step runs after the listener is cleared.
        stopAutos();
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated page is restored from its arguments, so they take the edited values.
        getArguments().putDouble(ARG_SHIFTRPM, mShiftRPM);
        getArguments().putDouble(ARG_MAXRPM, mMaxRPM);
        getArguments().putDoubleArray(ARG_CURVERPM, mCurveRPM);
        getArguments().putDoubleArray(ARG_CURVEPOWER, mCurvePower);
        getArguments().putDoubleArray(ARG_CURVETORQUE, mCurveTorque);
        getArguments().putInt(ARG_CURVELENGHT, mCurveLength);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event, so the view's own touch handling does not run. A
        // press is undone only by release, cancel, or sliding off the button.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionDown(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // The event's coordinates are relative to the button. Adding its left and top
                // moves them into the parent's coordinates, the same space as mWatchedRect.
                if (! mWatchedRect.contains(v.getLeft()+(int) event.getX(),v.getTop()+(int) event.getY())) {
                    stopAutos();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopAutos();
            default:
                break;
        }
        return true;
    }

    /**
     * Each button gets one immediate step: 1 for curve power, 10 for RPM positions, and 10 for
     * shift and max RPM. The button is then recorded as the one being held.
     */
    void actionDown(View v) {
        switch (v.getId()) {
            case R.id.downBt:
                updownChange(-1);
                mWatchedButton = downBt;
                mWatchedStr    = "downBt";
                break;
            case R.id.leftBt:
                leftrightChange(-10);
                mWatchedButton = leftBt;
                mWatchedStr    = "leftBt";
                break;
            case R.id.maxRPMDownBt:
                maxRPMChange(-10);
                mWatchedButton = maxRPMDownBt;
                mWatchedStr    = "maxRPMDownBt";
                break;
            case R.id.maxRPMUpBt:
                maxRPMChange(10);
                mWatchedButton = maxRPMUpBt;
                mWatchedStr    = "maxRPMUpBt";
                break;
            case R.id.plusBt:
                plus();
                mWatchedButton = plusBt;
                mWatchedStr    = "plusBt";
                break;
            case R.id.rightBt:
                leftrightChange(10);
                mWatchedButton = rightBt;
                mWatchedStr    = "rightBt";
                break;
            case R.id.selLeftBt:
                selLeftrightChange(-1);
                mWatchedButton = selLeftBt;
                mWatchedStr    = "selLeftBt";
                break;
            case R.id.selRightBt:
                selLeftrightChange(1);
                mWatchedButton = selRightBt;
                mWatchedStr    = "selRightBt";
                break;
            case R.id.shiftRPMDownBt:
                shiftRPMChange(-10);
                mWatchedButton = shiftRPMDownBt;
                mWatchedStr    = "shiftRPMDownBt";
                break;
            case R.id.shiftRPMUpBt:
                shiftRPMChange(10);
                mWatchedButton = shiftRPMUpBt;
                mWatchedStr    = "shiftRPMUpBt";
                break;
            case R.id.upBt:
                updownChange(1);
                mWatchedButton = upBt;
                mWatchedStr    = "upBt";
                break;
            default:
                break;
        }

        // The button's bounds in its parent, checked on every move event to decide whether the
        // finger is still on it.
        mWatchedRect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());

        // The counter starts at 1 for the first tick, which fires 100 ms after the press.
        mWatchCounter = 1;
        // The runnable re-posts itself every 100 ms only while mWatchedButton is set. After
        // stopAutos the loop ends on the next tick without doing anything. A new press replaces
        // the pending tick.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.postDelayed(mTimerRunnable, 100);
    }

    /**
     * Clearing the button is what stops the repeat loop. The counter goes back to 0 for the next
     * press.
     */
    public void stopAutos() {
        mWatchedButton = null;
        mWatchedStr    = null;
        mWatchCounter = 0;
    }

    /**
     * Step size grows with mWatchCounter: the base step for ticks 1 to 9, a larger one for ticks
     * 10 to 19, and the largest from tick 20 on. Holding maxRPMUpBt for 2 s gives 10 + 9×10 +
     * 10×100 + 200 = 1300 RPM. plusBt, selLeftBt and selRightBt have no case here, so holding them
     * acts only once.
     */
    public void stillPressed() {
        switch (mWatchedStr) {
            case "downBt":
                if (mWatchCounter < 10) {
                    updownChange(-1);
                } else if (mWatchCounter < 20) {
                    updownChange(-2);
                } else {
                    updownChange(-4);
                }
                break;
            case "leftBt":
                if (mWatchCounter < 10) {
                    leftrightChange(-10);
                } else if (mWatchCounter < 20) {
                    leftrightChange(-20);
                } else {
                    leftrightChange(-40);
                }
                break;
            case "maxRPMDownBt":
                if (mWatchCounter < 10) {
                    maxRPMChange(-10);
                } else if (mWatchCounter < 20) {
                    maxRPMChange(-100);
                } else {
                    maxRPMChange(-200);
                }
                break;
            case "maxRPMUpBt":
                if (mWatchCounter < 10) {
                    maxRPMChange(10);
                } else if (mWatchCounter < 20) {
                    maxRPMChange(100);
                } else {
                    maxRPMChange(200);
                }
                break;
            case "rightBt":
                if (mWatchCounter < 10) {
                    leftrightChange(10);
                } else if (mWatchCounter < 20) {
                    leftrightChange(20);
                } else {
                    leftrightChange(40);
                }
                break;
            case "shiftRPMDownBt":
                if (mWatchCounter < 10) {
                    shiftRPMChange(-10);
                } else if (mWatchCounter < 20) {
                    shiftRPMChange(-100);
                } else {
                    shiftRPMChange(-200);
                }
                break;
            case "shiftRPMUpBt":
                if (mWatchCounter < 10) {
                    shiftRPMChange(10);
                } else if (mWatchCounter < 20) {
                    shiftRPMChange(100);
                } else {
                    shiftRPMChange(200);
                }
                break;
            case "upBt":
                if (mWatchCounter < 10) {
                    updownChange(1);
                } else if (mWatchCounter < 20) {
                    updownChange(2);
                } else {
                    updownChange(4);
                }
            default:
                break;
        }
        mWatchCounter++;
    }

    /**
     * Acts only with a point selected. Point 0 never gets single-point edits, because mCurSelVal 0
     * in point mode means the whole curve.
     */
    public void updownChange(int plusValue) {
        if (mCurSelMode != 1) { // Not possible change power in control points.
            if (mCurSelVal == 0) { // Enables to change all curve
                updownChange_ALL(plusValue);
            } else { // User selected a curve point and "up" and "down buttons" sets the value of his power.
                updownChange_POINT(plusValue);
            }
        }
    }

    /**
     * Scales every power value by the same ratio, so the curve keeps its shape while the peak
     * moves by plusValue. For example, with a peak of 100 and plusValue 1 the ratio is 1.01, so a
     * point at 50 becomes 50.5. Torque is then rebuilt from each point's own RPM.
     */
    public void updownChange_ALL(int plusValue) {
        int maxPowerPointIndex = findMaxValueIndex(mCurvePower, mCurveLength);

        double maxPower = mCurvePower[maxPowerPointIndex];
        double newMaxPower = maxPower + plusValue;

        // A change that would bring the peak to 0.1 or below is ignored, so the ratio stays
        // positive.
        if (! (newMaxPower <= 0.1)) { // Contrains
            double ratio = newMaxPower / maxPower;
            arrayMult(mCurvePower, ratio, mCurveLength);
            recalculateTorque(mCurveRPM, mCurvePower, mCurveTorque, mCurveLength);

            torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
            torqueGraph.invalidate();

            if (mListener != null) {
                mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                        mCurvePower, mCurveTorque, mCurveLength);
            }
        }
    }

    public void updownChange_POINT(int plusValue) {
        // Only the selected point changes, for example from 80 to 81. Its torque is recomputed
        // from its own RPM; the other points are untouched.
        double newPower = mCurvePower[mCurSelVal] + plusValue;
        if (! (newPower <= 0.1)) { // Contrains
            mCurvePower[mCurSelVal] = newPower;
            mCurveTorque[mCurSelVal] = powerToTorque(mCurveRPM[mCurSelVal], mCurvePower[mCurSelVal]);

            torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
            torqueGraph.invalidate();

            if (mListener != null) {
                mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                        mCurvePower, mCurveTorque, mCurveLength);
            }
        }
    }

    public void leftrightChange(int plusValue) {
        if (mCurSelMode != 1) { // No left/right change in control points
            if (mCurSelVal == 0) { // Changes all the positions
                leftrightChange_ALL(plusValue);
            } else { // Changes a point of the curve
                leftrightChange_POINT(plusValue);
            }
        }
    }

    /**
     * Scales all RPM positions by the ratio that moves the peak-power RPM by plusValue. A positive
     * ratio keeps the points in order. For example, with the peak at 5000 and plusValue 10 the
     * ratio is 1.002, so 7000 becomes 7014. Power stays fixed and torque is recomputed.
     */
    public void leftrightChange_ALL(int plusValue) {
        int maxPowerPointIndex = findMaxValueIndex(mCurvePower, mCurveLength);

        double maxPowerRPM    = mCurveRPM[maxPowerPointIndex];
        double newMaxPowerRPM = maxPowerRPM + plusValue;

        if (! (newMaxPowerRPM <= 0.1)) { // Constrains
            double ratio = newMaxPowerRPM / maxPowerRPM;
            arrayMult(mCurveRPM, ratio, mCurveLength);
            recalculateTorque(mCurveRPM, mCurvePower, mCurveTorque, mCurveLength);

            // maxRPM is only pulled down when the curve shrinks below it. It is never pushed up
            // when the curve stretches.
            if (mCurveRPM[mCurveLength-1] < mMaxRPM) {
                // Keep maxRPM within the RPM range of the curve.
                mMaxRPM = mCurveRPM[mCurveLength-1];
                torqueGraph.setMaxRPM((int) mMaxRPM);
                maxRPMView.setText(String.format("%d", (int) mMaxRPM));
            }

            torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
            torqueGraph.invalidate();

            if (mListener != null) {
                mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                        mCurvePower, mCurveTorque, mCurveLength);
            }
        }
    }

    public void leftrightChange_POINT(int plusValue) {
        // Moves one point along the RPM axis while keeping the curve's RPM order strictly
        // increasing.
        double newRPM = mCurveRPM[mCurSelVal] + plusValue;

        if (! (newRPM <= 0.1)) {
            // Restriction adjusted RPM improperly overlap another point.
            if (mCurSelVal < 1 || ! (newRPM <= mCurveRPM[mCurSelVal -1])) {
                // The last point has no right neighbour, so it may move right without limit.
                if (mCurSelVal >= mCurveLength-1 || ! (newRPM >= mCurveRPM[mCurSelVal +1])) {
                    mCurveRPM[mCurSelVal]    = newRPM;
                    mCurveTorque[mCurSelVal] = powerToTorque(mCurveRPM[mCurSelVal],
                                                             mCurvePower[mCurSelVal]);
                    // Moving the last point left pulls maxRPM back, as leftrightChange_ALL does.
                    if (mCurveRPM[mCurveLength-1] < mMaxRPM) {
                        mMaxRPM = mCurveRPM[mCurveLength-1];
                        torqueGraph.setMaxRPM((int) mMaxRPM);
                        maxRPMView.setText(String.format("%d", (int) mMaxRPM));
                    }
                    torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
                    torqueGraph.invalidate();

                    if (mListener != null) {
                        mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                                mCurvePower, mCurveTorque, mCurveLength);
                    }
                }
            }
        }
    }

    /**
     * Out-of-range moves are ignored. For example, with 4 points the cursor runs 0 to 6: points
     * sit at 0, 2, 4 and 6, and gaps at 1, 3 and 5.
     */
    public void selLeftrightChange(int plusValue) {
        int newCurSel = mCurSel + plusValue;
        if (newCurSel < 0 || newCurSel > (mCurveLength-1)*2) { return; };

        mCurSel       += plusValue;
        mCurSelMode   = mCurSel % 2;
        mCurSelVal    = mCurSel / 2;

        torqueGraph.setCurSel(mCurSelMode, mCurSelVal);
        torqueGraph.invalidate();

        updateButtons();
    }

    /**
     * A button is hidden by giving it a transparent image, and disabled at the same time so it
     * cannot be pressed.
     */
    public void ableButton(ImageButton button, boolean state, int imgID) {
        button.setClickable(state);
        button.setEnabled(state);
        button.setImageResource(imgID);
    }

    /**
     * Shows both selection arrows first, then hides the one that has no further position to move
     * to.
     */
    public void updateButtons() {
        ableButton(selLeftBt, true, R.drawable.ic_prev);
        ableButton(selRightBt, true, R.drawable.ic_next);
        if (mCurSel == 0) {
            ableButton(selLeftBt, false, android.R.color.transparent);
        } else if (mCurSel == ((mCurveLength-1)*2)) {
            ableButton(selRightBt, false, android.R.color.transparent);
        }

        // plusBt is hidden on the first and last points, so neither can be deleted. Otherwise it
        // shows minus on a point (delete) and plus on a gap (insert).
        if ((mCurSel == 0) || (mCurSel == ((mCurveLength-1)*2))) {
            ableButton(plusBt, false, android.R.color.transparent);
        } else {
            if (mCurSelMode == 0) {
                ableButton(plusBt, true, R.drawable.ic_minus);
            } else {
                ableButton(plusBt, true, R.drawable.ic_plus);
            }
        }

        // The arrow buttons act only in point mode, matching the checks in updownChange and
        // leftrightChange.
        if (mCurSelMode == 0) {
            ableButton(upBt, true, R.drawable.ic_up);
            ableButton(downBt, true, R.drawable.ic_down);
            ableButton(leftBt, true, R.drawable.ic_left);
            ableButton(rightBt, true, R.drawable.ic_right);
        } else {
            ableButton(upBt, false, android.R.color.transparent);
            ableButton(downBt, false, android.R.color.transparent);
            ableButton(leftBt, false, android.R.color.transparent);
            ableButton(rightBt, false, android.R.color.transparent);
        }
    }

    /**
     * The guard excludes the first point. The last point is not checked here; it is kept because
     * updateButtons disables plusBt there.
     */
    public void plus() {
        if (! ((mCurSelMode == 0) && (mCurSelVal == 0))) {
            if (mCurSelMode == 1) { // control point
                createPoint();
            } else {
                deletePoint();
            }
            updateButtons();
        }
    }

    /**
     * Removes point mCurSelVal by copying the entries before it and shifting the later entries
     * down one place into new arrays.
     */
    public void deletePoint() {
        mCurveLength--;

        double auxCurveRPM[]    = new double[mCurveLength];
        double auxCurvePower[]  = new double[mCurveLength];
        double auxCurveTorque[] = new double[mCurveLength];

        int i;
        for (i=0; i<mCurSelVal; i++) {
            auxCurveRPM[i]    = mCurveRPM[i];
            auxCurvePower[i]  = mCurvePower[i];
            auxCurveTorque[i] = mCurveTorque[i];
        }

        for (i=mCurSelVal; i<mCurveLength; i++) {
            auxCurveRPM[i]    = mCurveRPM[i+1];
            auxCurvePower[i]  = mCurvePower[i+1];
            auxCurveTorque[i] = mCurveTorque[i+1];
        }

        mCurveRPM    = auxCurveRPM;
        mCurvePower  = auxCurvePower;
        mCurveTorque = auxCurveTorque;

        // The cursor moves to the gap where the removed point was. For example, deleting point 2
        // (mCurSel 4) leaves mCurSel 3, the gap between the new points 1 and 2.
        mCurSel--;
        mCurSelMode  = mCurSel % 2;
        mCurSelVal   = mCurSel / 2;

        torqueGraph.setCurSel(mCurSelMode, mCurSelVal);
        torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
        torqueGraph.invalidate();

        if (mListener != null) {
            mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                    mCurvePower, mCurveTorque, mCurveLength);
        }
    }

    /**
     * Inserts a point into the selected gap, between old points mCurSelVal and mCurSelVal+1.
     * Entries up to mCurSelVal are copied, and the rest are shifted up one place in new arrays.
     */
    public void createPoint() {
        mCurveLength++;

        double auxCurveRPM[]    = new double[mCurveLength];
        double auxCurvePower[]  = new double[mCurveLength];
        double auxCurveTorque[] = new double[mCurveLength];

        int i;
        for (i=0; i<=mCurSelVal; i++) {
            auxCurveRPM[i]    = mCurveRPM[i];
            auxCurvePower[i]  = mCurvePower[i];
            auxCurveTorque[i] = mCurveTorque[i];
        }

        // The new point takes the mean RPM and mean torque of its neighbours, and its power is
        // derived from those. For example, 3000 rpm at 200 and 4000 rpm at 220 give 3500 rpm,
        // torque 210 and power about 103.2.
        auxCurveRPM[i]    = (mCurveRPM[i-1]    + mCurveRPM[i])   / 2.0;
        auxCurveTorque[i] = (mCurveTorque[i-1] + mCurveTorque[i])/ 2.0;
        auxCurvePower[i]  = torqueToPower(auxCurveRPM[i], auxCurveTorque[i]);

        for (i=i+1; i<mCurveLength; i++) {
            auxCurveRPM[i]    = mCurveRPM[i-1];
            auxCurvePower[i]  = mCurvePower[i-1];
            auxCurveTorque[i] = mCurveTorque[i-1];
        }

        mCurveRPM    = auxCurveRPM;
        mCurvePower  = auxCurvePower;
        mCurveTorque = auxCurveTorque;

        // The cursor moves from the gap onto the new point, so it can be adjusted at once.
        mCurSel++;
        mCurSelMode  = mCurSel % 2;
        mCurSelVal   = mCurSel / 2;

        torqueGraph.setCurSel(mCurSelMode, mCurSelVal);
        torqueGraph.setCurve(mCurveRPM,mCurvePower,mCurveTorque,mCurveLength);
        torqueGraph.invalidate();

        if (mListener != null) {
            mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                    mCurvePower, mCurveTorque, mCurveLength);
        }
    }

    public void maxRPMChange(int plusValue) {
        // A step past the last curve RPM is rejected rather than clamped. With the last point at
        // 7000 and maxRPM at 6995, +10 is ignored and the value stays at 6995.
        if (mMaxRPM + plusValue > mCurveRPM[mCurveLength-1]) return;
        if (mMaxRPM + plusValue <= 0.1) return;
        mMaxRPM += plusValue;
        maxRPMView.setText(String.format("%d",(int)mMaxRPM));
        if (mListener != null) {
            mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                    mCurvePower, mCurveTorque, mCurveLength);
        }

        torqueGraph.setMaxRPM((int) mMaxRPM);
        torqueGraph.invalidate();
    }

    public void shiftRPMChange(int plusValue) {
        // Only a lower bound applies. From 10, a step of -10 would reach 0 and is ignored.
        if (mShiftRPM + plusValue <= 0.1) return;
        mShiftRPM += plusValue;
        shiftRPMView.setText(String.format("%d",(int)mShiftRPM));
        if (mListener != null) {
            mListener.configPowerFragmentInteraction(mShiftRPM, mMaxRPM, mCurveRPM,
                    mCurvePower, mCurveTorque, mCurveLength);
        }

        torqueGraph.setShiftRPM((int) mShiftRPM);
        torqueGraph.invalidate();
    }

    /**
     * Strict comparison returns the first index on ties. The array needs at least one entry, since
     * arr[0] is read whatever the length.
     */
    int findMaxValueIndex(double[] arr, int length) {
        int maxIndex = 0;
        double maxValue = arr[0];
        for (int i = 1; i < length; i++) {
            if (arr[i] > maxValue) {
                maxValue = arr[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Changes the array in place and touches only the first length entries.
     */
    void arrayMult(double[] arr, double mult, int length) {
        for (int i = 0; i < length; i++) {
            arr[i] = arr[i] * mult;
        }
    }

    void recalculateTorque(double[] curveRPM, double[] curvePower, double[] curveTorque, int curveLength) {
        for (int i=0; i<curveLength; i++) {
            curveTorque[i] = powerToTorque(curveRPM[i], curvePower[i]);
        }
    }

    /**
     * Power below 1.0 gives torque 0. For example, power 100 at 5000 rpm gives
     * 100×0.7457×60000/(2π×5000), about 142.4. torqueToPower reverses this.
     */
    double powerToTorque(double rpm, double power) {
        if (power < 1.0) return 0.0;
        return (power * 0.7457 * 60.0 * 1000.0) / (Math.PI * 2.0 * rpm);
    }

    /**
     * Inverse of powerToTorque for values of 1.0 and above: torque 142.4 at 5000 rpm gives back
     * about 100. Torque below 1.0 gives power 0.
     */
    double torqueToPower(double rpm, double torque) {
        if (torque < 1.0) return 0.0;
        return (torque * rpm * 2.0 * Math.PI) / (1000.0 * 60.0 * 0.7457);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called after every accepted curve, shift RPM or max RPM edit, with the current values.
         * The arrays passed are the fragment's own, so later scaling edits change them in place.
         */
        void configPowerFragmentInteraction(double shiftRPM, double maxRPM,
                                            double[] curveRPM,double[]  curvePower,
                                            double[] curveTorque, int curveLength);

    }
}
