/*
 * Lets the user tune a differential ratio, nine gear ratios and the highest usable gear, and
 * reports each change to the host activity through OnFragmentInteractionListener. Starting values
 * go into the argument bundle in newInstance, are read into fields in onCreate and shown in
 * onCreateView. onSaveInstanceState writes them back into the same bundle, so a rebuilt fragment
 * starts from the edited values. Each up or down image button applies one step when pressed, then
 * a Handler repeats it every 100 ms with a step that grows from 0.01 to 0.10 to 0.20 the longer
 * the press lasts. The repeat ends on release, cancel or a drag off the button. Checkboxes for
 * gears 2 to 9 move the max gear and update which gears show as enabled.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Fragment that contains UI to let user configure gear ratios and max gear
 */

public class ConfigGearsFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {

    /**
     * Bundle keys for the three starting values. onSaveInstanceState reuses them, so after any
     * save the arguments hold the latest edited values.
     */
    private static final String ARG_DIFFERENTIALRATIO = "com.torberex.mobile.motorsim.differentialratio";
    private static final String ARG_GEARRATIOS = "com.torberex.mobile.motorsim.gearratios";
    private static final String ARG_MAXGEAR = "com.torberex.mobile.motorsim.maxgear";

    /**
     * Name of the held button; the switch in stillPressed matches it to choose which value to step
     * again. stopAutos sets it to null.
     */
    String mWatchedStr;
    /**
     * Bounds of the pressed button in its parent's coordinates, taken on ACTION_DOWN and used on
     * ACTION_MOVE to tell when the finger has left the button.
     */
    Rect mWatchedRect;
    /**
     * Number of repeat ticks in the current press. It is set to 1 on press, read by stillPressed
     * to choose the step size, raised after each tick and reset to 0 by stopAutos.
     */
    int mWatchCounter;
    /**
     * Repeat timer: the runnable posts itself again 100 ms later on mTimerHandler for as long as a
     * button is being watched.
     */
    Runnable mTimerRunnable;
    Handler mTimerHandler;
    Resources mRes;

    /**
     * Current differential ratio. differentialRatioChange never lets it fall to 0.1 or below
     * through a step.
     */
    private double mDifferentialRatio;

    /**
     * Each group of two buttons and a readout drives one value. The down and up buttons get this
     * fragment as touch listener, and the TextView shows the value with two decimals.
     */
    ImageButton differentialRatioDownBt;
    ImageButton differentialRatioUpBt;
    TextView differentialRatioView;

    ImageButton gear1DownBt;
    ImageButton gear1UpBt;
    TextView gear1View;

    ImageButton gear2DownBt;
    ImageButton gear2UpBt;
    TextView gear2View;

    ImageButton gear3DownBt;
    ImageButton gear3UpBt;
    TextView gear3View;

    ImageButton gear4DownBt;
    ImageButton gear4UpBt;
    TextView gear4View;

    ImageButton gear5DownBt;
    ImageButton gear5UpBt;
    TextView gear5View;

    ImageButton gear6DownBt;
    ImageButton gear6UpBt;
    TextView gear6View;

    ImageButton gear7DownBt;
    ImageButton gear7UpBt;
    TextView gear7View;

    ImageButton gear8DownBt;
    ImageButton gear8UpBt;
    TextView gear8View;

    ImageButton gear9DownBt;
    ImageButton gear9UpBt;
    TextView gear9View;

    /**
     * Non-null while a button is held. The timer runnable reads it as the signal to keep going, so
     * setting it to null ends the repeat at the next run, without another step.
     */
    ImageButton mWatchedButton= null;

    /**
     * Gear ratios indexed by gear number 1 to 9; index 0 is never read here, so the array needs at
     * least ten entries. The same array object is handed to the listener on each notification.
     */
    private double[] mGearRatios;
    /**
     * Highest gear in use. Gears above it show an unchecked box and a disabled readout.
     */
    private int mMaxGear;
    /**
     * Readouts and checkboxes indexed by gear number, so loops can use the gear number directly.
     * Gear 1 has no checkbox, so checkbox slots 0 and 1 stay null and every loop over them starts
     * at 2.
     */
    private TextView mGearTextViews[];
    private CheckBox mGearCheckBoxes[];
    /**
     * The host activity, set in onAttach and set to null in onDetach. Every notification checks it
     * for null first.
     */
    private OnFragmentInteractionListener mListener;

    public ConfigGearsFragment() {
    }

    /**
     * Packs the three values into the argument bundle that onCreate reads back. A fragment made
     * with only the empty constructor has no arguments and so no starting ratios.
     */
    public static ConfigGearsFragment newInstance(double differentialRatio, double[]gearRatios, int maxGear) {

        ConfigGearsFragment fragment = new ConfigGearsFragment();

        Bundle args = new Bundle();
        args.putDouble(ARG_DIFFERENTIALRATIO, differentialRatio);
        args.putDoubleArray(ARG_GEARRATIOS, gearRatios);
        args.putInt(ARG_MAXGEAR, maxGear);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the starting values from the arguments and builds the repeat timer. The Handler is
     * created on the thread running onCreate, the main thread for a fragment, so timer steps can
     * update views directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRes = getResources();

        if (getArguments() != null) {
            mDifferentialRatio = getArguments().getDouble(ARG_DIFFERENTIALRATIO);
            mGearRatios = getArguments().getDoubleArray(ARG_GEARRATIOS);
            mMaxGear = getArguments().getInt(ARG_MAXGEAR);
        }

        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mWatchedButton != null) {
                    stillPressed();
                    // Posting itself again gives one step every 100 ms while the button stays
                    // held. Once mWatchedButton is null the runnable does not post itself, and the
                    // chain ends.
                    mTimerHandler.postDelayed(this, 100);
                }
            }
        };
    }


    /**
     * Inflates the layout, shows each value and attaches this fragment as touch listener to every
     * step button and as click listener to the checkboxes. It reads mGearRatios[1] to
     * mGearRatios[9], so the arguments must carry an array of at least ten entries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get view object
        View view = inflater.inflate(R.layout.fragment_config_gears, container, false);

        // Get differential ratio related objects (text view & buttons)
        differentialRatioView = (TextView) view.findViewById(R.id.differentialRatio);
        // %.2f rounds only what is shown, for example 3.456 shows as 3.46; the field keeps full
        // precision.
        differentialRatioView.setText(String.format("%.2f", mDifferentialRatio));
        differentialRatioDownBt = (ImageButton) view.findViewById(R.id.differentialRatioDownBt);
        // A touch listener rather than a click listener, because press and release must be handled
        // apart for the auto-repeat.
        differentialRatioDownBt.setOnTouchListener(this);
        differentialRatioUpBt = (ImageButton) view.findViewById(R.id.differentialRatioUpBt);
        differentialRatioUpBt.setOnTouchListener(this);

        // Get gear 1 related objects
        gear1View = (TextView) view.findViewById(R.id.gear1);
        gear1View.setText(String.format("%.2f", mGearRatios[1]));
        gear1DownBt = (ImageButton) view.findViewById(R.id.gear1DownBt);
        gear1DownBt.setOnTouchListener(this);
        gear1UpBt = (ImageButton) view.findViewById(R.id.gear1UpBt);
        gear1UpBt.setOnTouchListener(this);

        // Get gear 2 related objects
        gear2View = (TextView) view.findViewById(R.id.gear2);
        gear2View.setText(String.format("%.2f", mGearRatios[2]));
        gear2DownBt = (ImageButton) view.findViewById(R.id.gear2DownBt);
        gear2DownBt.setOnTouchListener(this);
        gear2UpBt = (ImageButton) view.findViewById(R.id.gear2UpBt);
        gear2UpBt.setOnTouchListener(this);

        // Get gear 3 related objects
        gear3View = (TextView) view.findViewById(R.id.gear3);
        gear3View.setText(String.format("%.2f", mGearRatios[3]));
        gear3DownBt = (ImageButton) view.findViewById(R.id.gear3DownBt);
        gear3DownBt.setOnTouchListener(this);
        gear3UpBt = (ImageButton) view.findViewById(R.id.gear3UpBt);
        gear3UpBt.setOnTouchListener(this);

        // Get gear 4 related objects
        gear4View = (TextView) view.findViewById(R.id.gear4);
        gear4View.setText(String.format("%.2f", mGearRatios[4]));
        gear4DownBt = (ImageButton) view.findViewById(R.id.gear4DownBt);
        gear4DownBt.setOnTouchListener(this);
        gear4UpBt = (ImageButton) view.findViewById(R.id.gear4UpBt);
        gear4UpBt.setOnTouchListener(this);

        // Get gear 5 related objects
        gear5View = (TextView) view.findViewById(R.id.gear5);
        gear5View.setText(String.format("%.2f", mGearRatios[5]));
        gear5DownBt = (ImageButton) view.findViewById(R.id.gear5DownBt);
        gear5DownBt.setOnTouchListener(this);
        gear5UpBt = (ImageButton) view.findViewById(R.id.gear5UpBt);
        gear5UpBt.setOnTouchListener(this);

        // Get gear 6 related objects
        gear6View = (TextView) view.findViewById(R.id.gear6);
        gear6View.setText(String.format("%.2f", mGearRatios[6]));
        gear6DownBt = (ImageButton) view.findViewById(R.id.gear6DownBt);
        gear6DownBt.setOnTouchListener(this);
        gear6UpBt = (ImageButton) view.findViewById(R.id.gear6UpBt);
        gear6UpBt.setOnTouchListener(this);

        // Get gear 7 related objects
        gear7View = (TextView) view.findViewById(R.id.gear7);
        gear7View.setText(String.format("%.2f", mGearRatios[7]));
        gear7DownBt = (ImageButton) view.findViewById(R.id.gear7DownBt);
        gear7DownBt.setOnTouchListener(this);
        gear7UpBt = (ImageButton) view.findViewById(R.id.gear7UpBt);
        gear7UpBt.setOnTouchListener(this);

        // Get gear 8 related objects
        gear8View = (TextView) view.findViewById(R.id.gear8);
        gear8View.setText(String.format("%.2f", mGearRatios[8]));
        gear8DownBt = (ImageButton) view.findViewById(R.id.gear8DownBt);
        gear8DownBt.setOnTouchListener(this);
        gear8UpBt = (ImageButton) view.findViewById(R.id.gear8UpBt);
        gear8UpBt.setOnTouchListener(this);

        // Get gear 9 related objects
        gear9View = (TextView) view.findViewById(R.id.gear9);
        gear9View.setText(String.format("%.2f", mGearRatios[9]));
        gear9DownBt = (ImageButton) view.findViewById(R.id.gear9DownBt);
        gear9DownBt.setOnTouchListener(this);
        gear9UpBt = (ImageButton) view.findViewById(R.id.gear9UpBt);
        gear9UpBt.setOnTouchListener(this);

        // Get all gear textviews & checkboxes in array (for easy access later on)
        mGearTextViews = new TextView[10];
        // Slot 0 stays empty so the array index equals the gear number.
        mGearTextViews[0] = null;
        mGearTextViews[1] = (TextView) view.findViewById(R.id.gear1);
        mGearTextViews[2] = (TextView) view.findViewById(R.id.gear2);
        mGearTextViews[3] = (TextView) view.findViewById(R.id.gear3);
        mGearTextViews[4] = (TextView) view.findViewById(R.id.gear4);
        mGearTextViews[5] = (TextView) view.findViewById(R.id.gear5);
        mGearTextViews[6] = (TextView) view.findViewById(R.id.gear6);
        mGearTextViews[7] = (TextView) view.findViewById(R.id.gear7);
        mGearTextViews[8] = (TextView) view.findViewById(R.id.gear8);
        mGearTextViews[9] = (TextView) view.findViewById(R.id.gear9);
        // Slots 0 and 1 are null because gear 1 has no checkbox and is always in use.
        mGearCheckBoxes = new CheckBox[10];
        mGearCheckBoxes[0] = null;
        mGearCheckBoxes[1] = null;
        mGearCheckBoxes[2] = (CheckBox) view.findViewById(R.id.gear2Check);
        mGearCheckBoxes[3] = (CheckBox) view.findViewById(R.id.gear3Check);
        mGearCheckBoxes[4] = (CheckBox) view.findViewById(R.id.gear4Check);
        mGearCheckBoxes[5] = (CheckBox) view.findViewById(R.id.gear5Check);
        mGearCheckBoxes[6] = (CheckBox) view.findViewById(R.id.gear6Check);
        mGearCheckBoxes[7] = (CheckBox) view.findViewById(R.id.gear7Check);
        mGearCheckBoxes[8] = (CheckBox) view.findViewById(R.id.gear8Check);
        mGearCheckBoxes[9] = (CheckBox) view.findViewById(R.id.gear9Check);
        // Only the checkboxes get onClick, so onClick can cast its view to CheckBox.
        for (int nGear = 2; nGear <=9; nGear++)
            mGearCheckBoxes[nGear].setOnClickListener(this);

        // Initialize gear buttons states
        setGearControlsState();

        return view;
    }


    /**
     * Initialize controls to allow enabling only valid gears
     */
    void setGearControlsState () {

        // Gear n is checked and its readout enabled exactly when n <= mMaxGear. For example,
        // mMaxGear 5 leaves gears 2 to 5 checked and gears 6 to 9 unchecked with disabled
        // readouts. Only checkboxes and readouts change here, not the step buttons.
        for (int nGear = 2; nGear <=9; nGear++) {

            boolean bEnable = nGear <= mMaxGear;

            mGearCheckBoxes[nGear].setChecked(bEnable);
            mGearTextViews[nGear].setEnabled(bEnable);
        }
    }


    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Stops the auto-repeat and removes any queued timer run before the listener is dropped, so no
     * timer step runs once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        stopAutos();
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mListener = null;
    }

    /**
     * Writes into getArguments(), so it depends on the fragment having been built by newInstance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated page is restored from its arguments, so they take the edited values.
        getArguments().putDouble(ARG_DIFFERENTIALRATIO, mDifferentialRatio);
        getArguments().putDoubleArray(ARG_GEARRATIOS, mGearRatios);
        getArguments().putInt(ARG_MAXGEAR, mMaxGear);
    }


    /**
     * Runs when one of the gear 2 to 9 checkboxes is clicked. The click has already toggled the
     * box, so isChecked gives the new state. The loop finds which gear the box belongs to.
     */
    @Override
    public void onClick(View view) {

        CheckBox checkBox = (CheckBox) view;
        boolean bChecked = checkBox.isChecked();
        int nGear;

        // Get clicked check box index
        for (nGear = 2; nGear <= 9; nGear++) {
            // Only checkboxes 2 to 9 carry this listener, so the loop always stops on a match.
            if (view == mGearCheckBoxes[nGear])
                break;
        }

        // Checking gear n raises the max to n unless it is already higher; unchecking n lowers it
        // to n-1 unless it is already lower. For example, with max 7, unchecking 4 gives max 3 and
        // clears boxes 4 to 9; checking 6 afterward gives max 6 and checks boxes 2 to 6.
        if (bChecked) {

            // Increase max gear value (to new selected)
            mMaxGear = Math.max(mMaxGear, nGear);
        }
        else {

            // Decrease max gear (to selected-1)
            mMaxGear = Math.min(mMaxGear, nGear-1);
        }

        // Update gear controls state to new value
        setGearControlsState();

        // Notify other fragments of the maxGear change
        maxGearChange();
    }

    /**
     * Drives press-and-hold on the step buttons. It returns true for every event, so each event is
     * consumed here and the button's own onTouchEvent does not run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // Deal with different key states
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first step is applied at once on press; later steps come from the timer.
                actionDown(v);
                break;
            // Release and cancel both end the repeat in the same way.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopAutos();
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch x and y are relative to the button, while mWatchedRect uses the parent's
                // coordinates, so adding getLeft and getTop puts both in the same space. For
                // example, a button at left 40 touched at x 15 gives 55, which is tested against
                // the rect's 40 to right range. Dragging back onto the button does not restart the
                // repeat.
                if (!mWatchedRect.contains(v.getLeft() + (int) motionEvent.getX(), v.getTop() + (int) motionEvent.getY()))
                    stopAutos();
                break;
        }
        return true;
    }


    /**
     * Manage new key press event
     */
    void actionDown(View v) {

        // Deal with actual pushed button
        switch (v.getId()) {

            // Each case applies one step of 0.01 in its direction, then records the button and its
            // name so the timer can repeat the same action.
            case R.id.differentialRatioUpBt:

                // Update differential ratio & initialize auto-press
                differentialRatioChange(0.01D);
                mWatchedButton = differentialRatioUpBt;
                mWatchedStr = "differentialRatioUpBt";
                break;

            case R.id.differentialRatioDownBt:

                // Update differential ratio & initialize auto-press
                differentialRatioChange(-0.01D);
                mWatchedButton = differentialRatioDownBt;
                mWatchedStr = "differentialRatioDownBt";
                break;

            case R.id.gear1UpBt:

                // Update gear & initialize auto-press
                gearChange(1, 0.01D);
                mWatchedButton = gear1UpBt;
                mWatchedStr = "gear1UpBt";
                break;

            case R.id.gear1DownBt:

                // Update gear & initialize auto-press
                gearChange(1, -0.01D);
                mWatchedButton = gear1DownBt;
                mWatchedStr = "gear1DownBt";
                break;

            case R.id.gear2UpBt:

                // Update gear & initialize auto-press
                gearChange(2, 0.01D);
                mWatchedButton = gear2UpBt;
                mWatchedStr = "gear2UpBt";
                break;

            case R.id.gear2DownBt:

                // Update gear & initialize auto-press
                gearChange(2, -0.01D);
                mWatchedButton = gear2DownBt;
                mWatchedStr = "gear2DownBt";
                break;

            case R.id.gear3UpBt:

                // Update gear & initialize auto-press
                gearChange(3, 0.01D);
                mWatchedButton = gear3UpBt;
                mWatchedStr = "gear3UpBt";
                break;

            case R.id.gear3DownBt:

                // Update gear & initialize auto-press
                gearChange(3, -0.01D);
                mWatchedButton = gear3DownBt;
                mWatchedStr = "gear3DownBt";
                break;

            case R.id.gear4UpBt:

                // Update gear & initialize auto-press
                gearChange(4, 0.01D);
                mWatchedButton = gear4UpBt;
                mWatchedStr = "gear4UpBt";
                break;

            case R.id.gear4DownBt:

                // Update gear & initialize auto-press
                gearChange(4, -0.01D);
                mWatchedButton = gear4DownBt;
                mWatchedStr = "gear4DownBt";
                break;

            case R.id.gear5UpBt:

                // Update gear & initialize auto-press
                gearChange(5, 0.01D);
                mWatchedButton = gear5UpBt;
                mWatchedStr = "gear5UpBt";
                break;

            case R.id.gear5DownBt:

                // Update gear & initialize auto-press
                gearChange(5, -0.01D);
                mWatchedButton = gear5DownBt;
                mWatchedStr = "gear5DownBt";
                break;

            case R.id.gear6UpBt:

                // Update gear & initialize auto-press
                gearChange(6, 0.01D);
                mWatchedButton = gear6UpBt;
                mWatchedStr = "gear6UpBt";
                break;

            case R.id.gear6DownBt:

                // Update gear & initialize auto-press
                gearChange(6, -0.01D);
                mWatchedButton = gear6DownBt;
                mWatchedStr = "gear6DownBt";
                break;

            case R.id.gear7UpBt:

                // Update gear & initialize auto-press
                gearChange(7, 0.01D);
                mWatchedButton = gear7UpBt;
                mWatchedStr = "gear7UpBt";
                break;

            case R.id.gear7DownBt:

                // Update gear & initialize auto-press
                gearChange(7, -0.01D);
                mWatchedButton = gear7DownBt;
                mWatchedStr = "gear7DownBt";
                break;

            case R.id.gear8UpBt:

                // Update gear & initialize auto-press
                gearChange(8, 0.01D);
                mWatchedButton = gear8UpBt;
                mWatchedStr = "gear8UpBt";
                break;

            case R.id.gear8DownBt:

                // Update gear & initialize auto-press
                gearChange(8, -0.01D);
                mWatchedButton = gear8DownBt;
                mWatchedStr = "gear8DownBt";
                break;

            case R.id.gear9UpBt:

                // Update gear & initialize auto-press
                gearChange(9, 0.01D);
                mWatchedButton = gear9UpBt;
                mWatchedStr = "gear9UpBt";
                break;

            case R.id.gear9DownBt:

                // Update gear & initialize auto-press
                gearChange(9, -0.01D);
                mWatchedButton = gear9DownBt;
                mWatchedStr = "gear9DownBt";
                break;
        }

        // Start auto-press
        mWatchedRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        // Starting at 1 makes the first timer run, about 100 ms after the press, a 0.01 step.
        mWatchCounter = 1;
        // Each press replaces any pending timer run, and that run continues only while a button
        // is watched.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.postDelayed(mTimerRunnable, 100);
    }


    /**
     * Stop automatic key presses
     */
    void stopAutos() {

        // Clear watched status
        mWatchedButton = null;
        // Setting mWatchedButton to null is what stops the timer chain. A run already queued is
        // not removed here; it finds null and returns without a step.
        mWatchedStr = null;
        mWatchCounter = 0;
    }


    /**
     * Manage key pressure updates => Auto-Inc/Dec for additionnal 1sec, then faster
     */
    public void stillPressed() {

        // The step grows with hold time: ticks 1 to 9 use 0.01, ticks 10 to 19 use 0.10, and tick
        // 20 on uses 0.20. Holding up for about 2 s from 2.00 gives the press step 0.01, then 9 ×
        // 0.01, 10 × 0.10 and 1 × 0.20, reaching 3.30. The timer runnable calls this only while
        // mWatchedButton is set.
        switch (mWatchedStr) {

            case "gear1UpBt":
                if (mWatchCounter <10)
                    gearChange(1, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(1, 0.10D);
                else
                    gearChange(1, 0.20D);
                break;

            case "gear1DownBt":
                if (mWatchCounter <10)
                    gearChange(1, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(1, -0.10D);
                else
                    gearChange(1, -0.20D);
                break;

            case "gear2UpBt":
                if (mWatchCounter <10)
                    gearChange(2, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(2, 0.10D);
                else
                    gearChange(2, 0.20D);
                break;

            case "gear2DownBt":
                if (mWatchCounter <10)
                    gearChange(2, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(2, -0.10D);
                else
                    gearChange(2, -0.20D);
                break;

            case "gear3UpBt":
                if (mWatchCounter <10)
                    gearChange(3, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(3, 0.10D);
                else
                    gearChange(3, 0.20D);
                break;

            case "gear3DownBt":
                if (mWatchCounter <10)
                    gearChange(3, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(3, -0.10D);
                else
                    gearChange(3, -0.20D);
                break;

            case "gear4UpBt":
                if (mWatchCounter <10)
                    gearChange(4, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(4, 0.10D);
                else
                    gearChange(4, 0.20D);
                break;

            case "gear4DownBt":
                if (mWatchCounter <10)
                    gearChange(4, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(4, -0.10D);
                else
                    gearChange(4, -0.20D);
                break;

            case "gear5UpBt":
                if (mWatchCounter <10)
                    gearChange(5, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(5, 0.10D);
                else
                    gearChange(5, 0.20D);
                break;

            case "gear5DownBt":
                if (mWatchCounter <10)
                    gearChange(5, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(5, -0.10D);
                else
                    gearChange(5, -0.20D);
                break;

            case "gear6UpBt":
                if (mWatchCounter <10)
                    gearChange(6, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(6, 0.10D);
                else
                    gearChange(6, 0.20D);
                break;

            case "gear6DownBt":
                if (mWatchCounter <10)
                    gearChange(6, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(6, -0.10D);
                else
                    gearChange(6, -0.20D);
                break;

            case "gear7UpBt":
                if (mWatchCounter <10)
                    gearChange(7, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(7, 0.10D);
                else
                    gearChange(7, 0.20D);
                break;

            case "gear7DownBt":
                if (mWatchCounter <10)
                    gearChange(7, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(7, -0.10D);
                else
                    gearChange(7, -0.20D);
                break;

            case "gear8UpBt":
                if (mWatchCounter <10)
                    gearChange(8, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(8, 0.10D);
                else
                    gearChange(8, 0.20D);
                break;

            case "gear8DownBt":
                if (mWatchCounter <10)
                    gearChange(8, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(8, -0.10D);
                else
                    gearChange(8, -0.20D);
                break;

            case "gear9UpBt":
                if (mWatchCounter <10)
                    gearChange(9, 0.01D);
                else if (mWatchCounter <20)
                    gearChange(9, 0.10D);
                else
                    gearChange(9, 0.20D);
                break;

            case "gear9DownBt":
                if (mWatchCounter <10)
                    gearChange(9, -0.01D);
                else if (mWatchCounter <20)
                    gearChange(9, -0.10D);
                else
                    gearChange(9, -0.20D);
                break;

            case "differentialRatioUpBt":
                if (mWatchCounter <10)
                    differentialRatioChange(0.01D);
                else if (mWatchCounter <20)
                    differentialRatioChange(0.10D);
                else
                    differentialRatioChange(0.20D);
                break;

            case "differentialRatioDownBt":
                if (mWatchCounter <10)
                    differentialRatioChange(-0.01D);
                else if (mWatchCounter <20)
                    differentialRatioChange(-0.10D);
                else
                    differentialRatioChange(-0.20D);
                break;
        }

        // The counter rises even when a step is refused at the lower limit, so the step size keeps
        // growing during the hold.
        ++mWatchCounter;
    }


    /**
     * Manage differential ratio change
     * Display new value and notify other fragments
     * plusValue : positive or negative change value (gap)
     */
    public void differentialRatioChange(double plusValue) {

        // Do nothing if resulting ratio is not coherent
        if (mDifferentialRatio + plusValue <= 0.1D) {
            // A step that would bring the ratio to 0.1 or below is dropped whole rather than
            // clamped. For example, at 0.15 a -0.10 step, which would give 0.05, is ignored, while
            // -0.01 steps still lower it one hundredth at a time.
            return;
        }

        // Repeated additions of 0.01 build up binary rounding error. The two-decimal display hides
        // it, but the stored value and the 0.1 comparison include it.
        mDifferentialRatio = mDifferentialRatio + plusValue;
        differentialRatioView.setText(String.format( "%.2f", mDifferentialRatio));
        // Sends the whole configuration, not only the value that changed.
        if (mListener != null)
            mListener.configGearsFragmentInteraction(mDifferentialRatio, mGearRatios, mMaxGear);
    }


    /**
     * Manage gear ratio change
     * Display new value and notify other fragments
     * nGear: gear index [1..9]
     * plusValue : positive or negative change value (gap)
     */
    public void gearChange(int nGear, double plusValue) {

        // Do nothing if resulting ratio is not coherent
        if (mGearRatios[nGear] + plusValue <= 0.1D) {
            // Same lower limit as the differential ratio. nGear is used directly as an array
            // index, so it must be between 1 and 9.
            return;
        }

        mGearRatios[nGear] = mGearRatios[nGear] + plusValue;
        TextView view;

        // Get TextView related to the gear we want to change
        switch (nGear) {
            // Any gear number other than 1 to 8 falls to the default case and updates the gear 9
            // readout.
            case 1:
                view = gear1View;
                break;
            case 2:
                view = gear2View;
                break;
            case 3:
                view = gear3View;
                break;
            case 4:
                view = gear4View;
                break;
            case 5:
                view = gear5View;
                break;
            case 6:
                view = gear6View;
                break;
            case 7:
                view = gear7View;
                break;
            case 8:
                view = gear8View;
                break;
            default:
                view = gear9View;
                break;
        }

        // Update display & notify
        view.setText(String.format( "%.2f", mGearRatios[nGear]));
        if (mListener != null)
            mListener.configGearsFragmentInteraction(mDifferentialRatio, mGearRatios, mMaxGear);
    }


    /**
     * Manage maximum gear change
     * Notify other fragments
     */
    public void maxGearChange () {

        // Notify other fragments
        if (mListener != null)
            mListener.configGearsFragmentInteraction(mDifferentialRatio, mGearRatios, mMaxGear);
    }


    /**
     * Implemented by the host activity. It receives the differential ratio, the gear ratio array
     * and the max gear after each ratio step and after each max gear change, where the ratios
     * arrive unchanged.
     */
    public interface OnFragmentInteractionListener {

        void configGearsFragmentInteraction(double differentialRatio, double[] gearRatios, int maxGear);
    }
}
