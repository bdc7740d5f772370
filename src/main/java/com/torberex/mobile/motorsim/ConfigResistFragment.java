/*
 * Lets the user adjust five non-negative values (cx, frontal area and three cRoll terms) with up
 * and down buttons that repeat while held. Values arrive in the arguments bundle built by
 * newInstance, are read in onCreate, shown as text in onCreateView, and written back into the same
 * bundle by onSaveInstanceState. A touch goes from onTouch to actionDown, which applies one step
 * and starts a Handler runnable that calls stillPressed every 100 ms until stopAutos clears the
 * watched button. Each change method skips a step that would go below zero, updates its text view
 * and reports all five values to the host activity.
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
 * Implements View.OnTouchListener itself so all ten step buttons share one onTouch; actionDown
 * tells them apart by view id.
 */
public class ConfigResistFragment extends Fragment implements View.OnTouchListener{

    /**
     * Bundle keys for the newInstance arguments; onCreate reads them and onSaveInstanceState
     * overwrites the five doubles under the same keys.
     */
    private static final String ARG_AREAUNITS = "com.torberex.mobile.motorsim.areaunits";
    private static final String ARG_CX = "com.torberex.mobile.motorsim.cx";
    private static final String ARG_FRONTALAREA = "com.torberex.mobile.motorsim.frontalarea";
    private static final String ARG_CROLL0 = "com.torberex.mobile.motorsim.croll0";
    private static final String ARG_CROLL1 = "com.torberex.mobile.motorsim.croll1";
    private static final String ARG_CROLL2 = "com.torberex.mobile.motorsim.croll2";

    TextView cxView;
    TextView frontalAreaView;
    TextView cRoll0View;
    TextView cRoll1View;
    TextView cRoll2View;
    TextView areaUnitsLabelView;
    ImageButton cxDownBt;
    ImageButton cxUpBt;
    ImageButton frontalAreaDownBt;
    ImageButton frontalAreaUpBt;
    ImageButton cRoll0DownBt;
    ImageButton cRoll0UpBt;
    ImageButton cRoll1DownBt;
    ImageButton cRoll1UpBt;
    ImageButton cRoll2DownBt;
    ImageButton cRoll2UpBt;

    /**
     * Button currently held; while non-null the repeat runnable keeps re-posting itself, and
     * stopAutos sets it back to null.
     */
    ImageButton mWatchedButton = null;
    /**
     * Bounds of the pressed button in its parent's coordinates, set in actionDown and tested on
     * each ACTION_MOVE.
     */
    Rect mWatchedRect;
    /**
     * Key set in actionDown that selects the step branch in stillPressed.
     */
    String mWatchedStr;
    /**
     * Repeat ticks in the current press, starting at 1; below 10 picks the small step, below 20
     * the medium step, then the large step.
     */
    int mWatchCounter;

    /**
     * Used both as a position in R.array.pref_areaUnits_units and as the unit setting given to
     * UnitsTranslator.
     */
    int mAreaUnits = 0;
    private double mCx;
    /**
     * Held in the unit the translator converts from; it is converted by areaToUnits only for
     * display.
     */
    private double mFrontalArea;
    private double mCRoll0;
    private double mCRoll1;
    private double mCRoll2;
    String mAreaUnitsLabel;

    UnitsTranslator mUnitsTranslator;
    Resources mResources;
    Handler mTimerHandler;
    Runnable mTimerRunnable;

    private OnFragmentInteractionListener mListener;

    public ConfigResistFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConfigResistFragment.
     */
    public static ConfigResistFragment newInstance(int areaUnits, double cx, double frontalArea, double cRoll0, double cRoll1, double cRoll2 )
    {
        // Values travel in the arguments bundle so a fragment recreated through the empty
        // constructor still finds them.
        ConfigResistFragment fragment = new ConfigResistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AREAUNITS, areaUnits);
        args.putDouble(ARG_CX, cx);
        args.putDouble(ARG_FRONTALAREA, frontalArea);
        args.putDouble(ARG_CROLL0, cRoll0);
        args.putDouble(ARG_CROLL1, cRoll1);
        args.putDouble(ARG_CROLL2, cRoll2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mResources = getResources();

        if (getArguments() != null)
        {
            // The arguments bundle is restored when the fragment is recreated, and
            // onSaveInstanceState writes the values changed by the buttons back into it.
            mAreaUnits = getArguments().getInt(ARG_AREAUNITS);
            mCx = getArguments().getDouble(ARG_CX);
            mFrontalArea = getArguments().getDouble(ARG_FRONTALAREA);
            mCRoll0 = getArguments().getDouble(ARG_CROLL0);
            mCRoll1 = getArguments().getDouble(ARG_CROLL1);
            mCRoll2 = getArguments().getDouble(ARG_CROLL2);

            // mAreaUnits picks the label by position, so it must be a valid index into that string
            // array.
            mAreaUnitsLabel = mResources.getStringArray(R.array.pref_areaUnits_units)[mAreaUnits];

            // onCreateView and frontalAreaChange convert area through this translator.
            mUnitsTranslator = new UnitsTranslator();
            mUnitsTranslator.setAreaUnits(mAreaUnits);
        }

        // Created in onCreate, so the repeat ticks run on the UI thread and may update views
        // directly.
        mTimerHandler = new Handler();

        mTimerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The check comes before stepping, so after stopAutos the next tick neither steps
                // nor re-posts, which ends the chain.
                if(mWatchedButton != null)
                {
                    stillPressed();
                    // Re-posting from inside run gives roughly one tick every 100 ms; tick k
                    // arrives near k times 100 ms after the press, with mWatchCounter equal to k.
                    mTimerHandler.postDelayed(this, 100);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_config_resist, container, false);

        cxView = (TextView) view.findViewById(R.id.cx);
        // Three decimals here and for cRoll2 match their 0.001 steps; the other values use two
        // decimals to match their 0.01 steps.
        cxView.setText(String.format("%.3f", mCx));
        frontalAreaView = (TextView) view.findViewById(R.id.frontalArea);
        // The stored area is converted to the chosen display unit before formatting.
        frontalAreaView.setText(String.format("%.2f", mUnitsTranslator.areaToUnits(mFrontalArea)));
        areaUnitsLabelView = (TextView) view.findViewById(R.id.areaUnitsLabel);
        areaUnitsLabelView.setText(String.format("%s", mAreaUnitsLabel));
        cRoll0View = (TextView) view.findViewById(R.id.cRoll0);
        cRoll0View.setText(String.format("%.2f", mCRoll0));
        cRoll1View = (TextView) view.findViewById(R.id.cRoll1);
        cRoll1View.setText(String.format("%.2f", mCRoll1));
        cRoll2View = (TextView) view.findViewById(R.id.cRoll2);
        cRoll2View.setText(String.format("%.3f", mCRoll2));

        cxDownBt = (ImageButton)view.findViewById(R.id.cxDownBt);
        // Every button shares this fragment as its touch listener.
        cxDownBt.setOnTouchListener(this);
        cxUpBt = (ImageButton)view.findViewById(R.id.cxUpBt);
        cxUpBt.setOnTouchListener(this);
        frontalAreaDownBt = (ImageButton)view.findViewById(R.id.frontalAreaDownBt);
        frontalAreaDownBt.setOnTouchListener(this);
        frontalAreaUpBt = (ImageButton)view.findViewById(R.id.frontalAreaUpBt);
        frontalAreaUpBt.setOnTouchListener(this);
        cRoll0DownBt = (ImageButton)view.findViewById(R.id.cRoll0DownBt);
        cRoll0DownBt.setOnTouchListener(this);
        cRoll0UpBt = (ImageButton)view.findViewById(R.id.cRoll0UpBt);
        cRoll0UpBt.setOnTouchListener(this);
        cRoll1DownBt = (ImageButton)view.findViewById(R.id.cRoll1DownBt);
        cRoll1DownBt.setOnTouchListener(this);
        cRoll1UpBt = (ImageButton)view.findViewById(R.id.cRoll1UpBt);
        cRoll1UpBt.setOnTouchListener(this);
        cRoll2DownBt = (ImageButton)view.findViewById(R.id.cRoll2DownBt);
        cRoll2DownBt.setOnTouchListener(this);
        cRoll2UpBt = (ImageButton)view.findViewById(R.id.cRoll2UpBt);
        cRoll2UpBt.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // stopAutos ends the repeat chain, and removeCallbacks drops a tick already queued, so no
        // step runs after the listener is cleared.
        stopAutos();
        mTimerHandler.removeCallbacks(mTimerRunnable);
        // The change methods check for null, so a step after this point still changes the fields
        // but reports nothing.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A recreated page is restored from its arguments, so they take the edited values.
        getArguments().putDouble(ARG_CX, mCx);
        getArguments().putDouble(ARG_FRONTALAREA, mFrontalArea);
        getArguments().putDouble(ARG_CROLL0, mCRoll0);
        getArguments().putDouble(ARG_CROLL1, mCRoll1);
        getArguments().putDouble(ARG_CROLL2, mCRoll2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Applies one step at once and starts the repeat timer.
                actionDown(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // Stop auto-repeat once the finger leaves the pressed button
                if(!mWatchedRect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
                    stopAutos();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The pending tick then finds no watched button and stops the chain.
                stopAutos();
                break;
        }
        // Returning true consumes the gesture, so the later MOVE and UP events reach this
        // listener; the button's own onTouchEvent is not called.
        return true;
    }

    public void actionDown(View v)
    {
        switch(v.getId())
        {
            case R.id.cRoll0DownBt:
                // Each case applies the single-press step, which equals the smallest repeat step,
                // and records the button and its key for stillPressed.
                cRoll0Change(-0.01);
                mWatchedButton = cRoll0DownBt;
                mWatchedStr = "cRoll0DownBt";
                break;
            case R.id.cRoll0UpBt:
                cRoll0Change(0.01);
                mWatchedButton = cRoll0UpBt;
                mWatchedStr = "cRoll0UpBt";
                break;
            case R.id.cRoll1DownBt:
                cRoll1Change(-0.01);
                mWatchedButton = cRoll1DownBt;
                mWatchedStr = "cRoll1DownBt";
                break;
            case R.id.cRoll1UpBt:
                cRoll1Change(0.01);
                mWatchedButton = cRoll1UpBt;
                mWatchedStr = "cRoll1UpBt";
                break;
            case R.id.cRoll2DownBt:
                cRoll2Change(-0.001);
                mWatchedButton = cRoll2DownBt;
                mWatchedStr = "cRoll2DownBt";
                break;
            case R.id.cRoll2UpBt:
                cRoll2Change(0.001);
                mWatchedButton = cRoll2UpBt;
                mWatchedStr = "cRoll2UpBt";
                break;
            case R.id.cxDownBt:
                cxChange(-0.001);
                mWatchedButton = cxDownBt;
                mWatchedStr = "cxDownBt";
                break;
            case R.id.cxUpBt:
                cxChange(0.001);
                mWatchedButton = cxUpBt;
                mWatchedStr = "cxUpBt";
                break;
            case R.id.frontalAreaDownBt:
                frontalAreaChange(-0.01);
                mWatchedButton = frontalAreaDownBt;
                mWatchedStr = "frontalAreaDownBt";
                break;
            case R.id.frontalAreaUpBt:
                frontalAreaChange(0.01);
                mWatchedButton = frontalAreaUpBt;
                mWatchedStr = "frontalAreaUpBt";
                break;
            default:
                break;
        }
        // Bounds are saved in parent coordinates to match the test in onTouch.
        mWatchedRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        // Starts at 1 because the first tick gives the second step of the press.
        mWatchCounter = 1;
        // The first repeat tick comes 100 ms after the press. The immediate step above is applied
        // once when the press begins. A new press replaces the pending tick.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.postDelayed(mTimerRunnable, 100);
    }

    void stopAutos()
    {
        mWatchedButton = null;
        mWatchedStr = null;
        mWatchCounter = 0;
    }

    // Auto-repeat step; the increment grows the longer the button is held
    public void stillPressed()
    {
        // E.g. holding cxUpBt: the press adds 0.001, ticks 1 to 9 add 0.001 each, ticks 10 to 19
        // add 0.01 each, so near 1.9 s cx has risen by 0.001 + 0.009 + 0.1 = 0.110; from tick 20
        // each tick adds 0.02.
        switch(mWatchedStr)
        {
            case "cRoll0DownBt":
                if (mWatchCounter < 10)
                    cRoll0Change(-0.01);
                else if (mWatchCounter < 20)
                    cRoll0Change(-0.1);
                else
                    cRoll0Change(-0.2);
                break;
            case "cRoll0UpBt":
                if (mWatchCounter < 10)
                    cRoll0Change(0.01);
                else if (mWatchCounter < 20)
                    cRoll0Change(0.1);
                else
                    cRoll0Change(0.2);
                break;
            case "cRoll1DownBt":
                if (mWatchCounter < 10)
                    cRoll1Change(-0.01);
                else if (mWatchCounter < 20)
                    cRoll1Change(-0.1);
                else
                    cRoll1Change(-0.2);
                break;
            case "cRoll1UpBt":
                if (mWatchCounter < 10)
                    cRoll1Change(0.01);
                else if (mWatchCounter < 20)
                    cRoll1Change(0.1);
                else
                    cRoll1Change(0.2);
                break;
            case "cRoll2DownBt":
                if (mWatchCounter < 10)
                    cRoll2Change(-0.001);
                else if (mWatchCounter < 20)
                    cRoll2Change(-0.01);
                else
                    cRoll2Change(-0.02);
                break;
            case "cRoll2UpBt":
                if (mWatchCounter < 10)
                    cRoll2Change(0.001);
                else if (mWatchCounter < 20)
                    cRoll2Change(0.01);
                else
                    cRoll2Change(0.02);
                break;
            case "cxDownBt":
                if (mWatchCounter < 10)
                    cxChange(-0.001);
                else if (mWatchCounter < 20)
                    cxChange(-0.01);
                else
                    cxChange(-0.02);
                break;
            case "cxUpBt":
                if (mWatchCounter < 10)
                    cxChange(0.001);
                else if (mWatchCounter < 20)
                    cxChange(0.01);
                else
                    cxChange(0.02);
                break;
            case "frontalAreaDownBt":
                if (mWatchCounter < 10)
                    frontalAreaChange(-0.01);
                else if (mWatchCounter < 20)
                    frontalAreaChange(-0.1);
                else
                    frontalAreaChange(-0.2);
                break;
            case "frontalAreaUpBt":
                if (mWatchCounter < 10)
                    frontalAreaChange(0.01);
                else if (mWatchCounter < 20)
                    frontalAreaChange(0.1);
                else
                    frontalAreaChange(0.2);
                break;
            default:
                break;
        }
        // The counter is incremented after the step, so at each tick its value is that tick's
        // number.
        ++mWatchCounter;
    }

    public void cxChange(double plusValue)
    {
        // A step that would go below zero is skipped, not clamped: with cx at 0.015, a -0.02 step
        // leaves 0.015, while -0.001 steps still apply.
        if ((mCx + plusValue) < 0.0)
            return;

        // Repeated additions of 0.001 can leave small binary rounding in the double, and the
        // three-decimal display hides it.
        mCx += plusValue;
        cxView.setText(String.format("%.3f", mCx));

        if (mListener != null)
            mListener.configResistFragmentInteraction(mCx, mFrontalArea, mCRoll0, mCRoll1, mCRoll2);
    }

    public void frontalAreaChange(double plusValue)
    {
        // plusValue is in the display unit; converting it first means one tap moves the shown area
        // by 0.01 whatever unit is chosen.
        double newFrontalArea = mFrontalArea + mUnitsTranslator.unitsToM2(plusValue);

        // The zero test is applied to the converted result, so the floor holds for the stored
        // value.
        if (newFrontalArea < 0.0)
            return;

        mFrontalArea = newFrontalArea;
        frontalAreaView.setText(String.format("%.2f", mUnitsTranslator.areaToUnits(mFrontalArea)));

        if (mListener != null)
            mListener.configResistFragmentInteraction(mCx, mFrontalArea, mCRoll0, mCRoll1, mCRoll2);
    }

    public void cRoll0Change(double plusValue)
    {
        // Same pattern as cxChange: skip a step below zero, refresh the text, then report all
        // values.
        if ((mCRoll0 + plusValue) < 0.0)
            return;

        mCRoll0 += plusValue;
        cRoll0View.setText(String.format("%.2f", mCRoll0));

        if (mListener != null)
            mListener.configResistFragmentInteraction(mCx, mFrontalArea, mCRoll0, mCRoll1, mCRoll2);
    }

    public void cRoll1Change(double plusValue)
    {
        if ((mCRoll1 + plusValue) < 0.0)
            return;

        mCRoll1 += plusValue;
        cRoll1View.setText(String.format("%.2f", mCRoll1));

        if (mListener != null)
            mListener.configResistFragmentInteraction(mCx, mFrontalArea, mCRoll0, mCRoll1, mCRoll2);
    }

    public void cRoll2Change(double plusValue)
    {
        // Three decimals are shown because cRoll2 steps are a tenth of the cRoll0 and cRoll1
        // steps.
        if ((mCRoll2 + plusValue) < 0.0)
            return;

        mCRoll2 += plusValue;
        cRoll2View.setText(String.format("%.3f", mCRoll2));

        if (mListener != null)
            mListener.configResistFragmentInteraction(mCx, mFrontalArea, mCRoll0, mCRoll1, mCRoll2);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Called after each accepted change, with frontalArea in the stored unit rather than the
         * display unit.
         */
        public void configResistFragmentInteraction(double cx, double frontalArea, double cRoll0, double cRoll1, double cRoll2);
    }

}
