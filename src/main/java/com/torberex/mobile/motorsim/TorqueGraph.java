package com.torberex.mobile.motorsim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * TorqueGraph - Draws the graph in the results view for rpm vs torque/power per that rpm
 * This class is designed to be used in a resizable view in XML
 */
public class TorqueGraph extends View {
    private static final String TAG = TorqueGraph.class.getSimpleName();

    //control attributes
    private int mShiftRPM = 1000; //value for the RPM at which to draw a vertical line
    private int mMaxRPM = 1000; //value for max RPM at which to draw a vertical line
    private int mNStepsX = 1;
    private int mNStepsY = 1;
    private int mSizeX;
    private int mSizeY;
    private int mMaxXGraph = 1000;	//max rpm that will be shown on the x axis
    private int mMaxYGraph = 1000;	//max torque/power in curr units that will be shown in the y axis
    private int mSquareSizeX; 		// width in pixels of a grid square
    private int mSquareSizeY;		// height in pixels of a grid square
    private Bitmap background;
    private Paint backgroundPaint;
    private int maxX;
    private int maxY;

    //vehicle model stuff
    private double[] mCurveRPM;
    private double[] mCurvePower;
    private double[] mCurveTorque;
    /**
     * Only the first mCurveLength entries are read, and it must be at least 1 because index 0 is
     * always read.
     */
    private int mCurveLength; //how many points define the curves
    private int mCurSelMode;  //selection mode: 0=point, 1=curve segment
    private int mCurSelVal;   //value of the selection
    String mTorqueUnitsLabel;
    String mPointLabel;
    UnitsTranslator mUnitsTranslator;

    //drawing elements
    Paint paint = new Paint();

    public TorqueGraph(Context context) {
        super(context);
        init();
    }

    public TorqueGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TorqueGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        initDrawingTools();
    }

    /**
     * Initializes all the stuff needed for painting in the graph view
     */
    private void initDrawingTools() {
        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);

        paint = new Paint();
        paint.setColor(Color.rgb(0x88, 0x88, 0x88)); //gray
    }

    //how many RPM to draw a vertical line in the graph to represent shifting
    void setShiftRPM(int shiftRPM){
        mShiftRPM = shiftRPM;
    }

    //how many RPM to draw a vertical line in the graph to represent max rpm
    void setMaxRPM(int maxRPM){
        mMaxRPM = maxRPM;
    }

    void setCurve(double[] curveRPM, double[] curvePower, double[] curveTorque, int curveLength){
        mCurveLength = curveLength;
        mCurveRPM = curveRPM;
        mCurvePower = curvePower;
        // setUnitsTranslator must be called first. Only torque is converted here; rpm and power
        // keep the references passed in, so later changes by the caller show up on the next draw.
        mCurveTorque = mUnitsTranslator.torqueArrToUnits(curveTorque);
    }
    void setTorqueUnitsLabel(String torqueUnitsLabel){
        mTorqueUnitsLabel = torqueUnitsLabel;
    }
    void setPointLabel(String pointLabel){
        mPointLabel = pointLabel;
    }
    void setUnitsTranslator(UnitsTranslator unitsTranslator){
        mUnitsTranslator = unitsTranslator;
    }
    void setCurSel(int curSelMode,  int curSelVal){
        mCurSelMode = curSelMode;
        mCurSelVal = curSelVal;
    }

    /**
     * update the sizes of the grid, ensuring we have a regular scale
     */
    void updateGridSizes(){
        //draw a finite number of steps. In the X axis: # of 1000
        //find the maximum value for the X axis
        double lastCurveRPM = mCurveRPM[mCurveLength-1];
        // The last entry is taken as the largest rpm, so the curve must be ordered by rpm. It is
        // rounded up to a whole 1000: 6500 gives 7 steps (7000), while 6000 gives exactly 6.
        mNStepsX = (int) (lastCurveRPM / 1000.0);
        if( lastCurveRPM % 1000.0 != 0.0 ){ //is there something beyond the last?
            mNStepsX++;
        }
        mMaxXGraph = mNStepsX * 1000;

        //draw a finite number of steps in the Y axis: # of 100
        //find the maximum value for the Y axis between power and torque
        double upperCurvePoint = Math.max(getMaxArrValue(mCurvePower, mCurveLength), getMaxArrValue(mCurveTorque, mCurveLength));
        // Same rounding to 100 over the larger of power and torque, e.g. 245 gives 3 steps (300).
        // A maximum of 0, or an rpm of 0 above, gives 0 steps, and the int division below then
        // throws.
        mNStepsY = (int) (upperCurvePoint / 100.0);
        if( upperCurvePoint % 100.0 != 0.0 ){ //is there something beyond the last?
            mNStepsY++;
        }
        mMaxYGraph = mNStepsY*100;

        //size in pixels of each grid square
        mSquareSizeX = mSizeX / mNStepsX;
        // Integer division leaves remainder pixels past the last grid line.
        mSquareSizeY = mSizeY / mNStepsY;
    }

    /**
     * arr[0] is read even when size is 0; only the first size entries are compared.
     */
    double getMaxArrValue(double[] arr, int size){
        double max = arr[0];
        for(int i = 1; i < size; i+=1){
            if(arr[i] > max){
                max = arr[i];
            }
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width = widthSize;
        // Height is forced to the width, making the view square; the height spec is ignored.
        int height = widthSize;

        mSizeX = width;
        mSizeY = height;
        maxX = mSizeX-1;
        maxY = mSizeY-1;

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must run before the rest, because the rpm lines and curves scale by mMaxXGraph and
        // mMaxYGraph.
        updateGridSizes();
        drawGrid(canvas);
        //draw the vertical light red line for the shift RPM
        drawShiftRPM(canvas);

        //draw the vertical red line for the maximum rpm
        drawMaxRPM(canvas);

        //draw the torque curve and the power curve
        drawCurves(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public void drawGrid(Canvas canvas) {
        //define paints
        Paint bgPaint = new Paint(); //background
        bgPaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        Paint borderPaint = new Paint(); //border
        borderPaint.setColor(Color.rgb(0, 0, 0));
        Paint gridPaint = new Paint(); //grid
        gridPaint.setColor(Color.rgb(0xAA, 0xAA, 0xAA));

        canvas.drawRect(0, 0, mSizeX, mSizeY, bgPaint); //paint the background

        for (int i = 1; i <= mNStepsY; ++i) {//horizontal lines
            canvas.drawLine(0, mSquareSizeY*i, maxX, mSquareSizeY*i, gridPaint);
        }
        for (int i = 1; i <= mNStepsX; ++i) {//vertical lines
            canvas.drawLine(mSquareSizeX*i, 0, mSquareSizeX*i, maxY, gridPaint);
        }

        // border
        canvas.drawLine(0, 0, maxX, 1, borderPaint); //up
        canvas.drawLine(0, 0, 1, maxY-1, borderPaint); //left
        canvas.drawLine(maxX-1, 0, maxX, maxY, borderPaint); //right
        canvas.drawLine(0, maxY, maxX, maxY, borderPaint); //down
    }

    public void drawShiftRPM(Canvas canvas) {
        // The float cast avoids integer division. For example, 5500 rpm on a 7000 axis and a 700
        // px width gives x = 550.
        float x = mShiftRPM / (float)mMaxXGraph * mSizeX;
        paint.setColor(Color.rgb(0xFF, 0x88, 0x88)); //red
        canvas.drawLine(x, 0, x, maxY, paint);
    }

    public void drawMaxRPM(Canvas canvas) {
        float x = mMaxRPM / (float)mMaxXGraph * mSizeX;
        paint.setColor(Color.rgb(0xFF, 0x44, 0x44)); //red2
        canvas.drawLine(x, 0, x, maxY, paint);
    }

    public void drawCurves(Canvas canvas) {
        //get the max power, rpm and torque of the curve
        double maxPower = mCurvePower[0];
        double maxPowerRPM = mCurveRPM[0];
        double maxTorque = mCurveTorque[0];
        double maxTorqueRPM = mCurveRPM[0];

        //define paints
        Paint paintPower = new Paint(); //Power
        paintPower.setStrokeWidth(2);
        Paint paintTorque = new Paint(); //Torque
        paintTorque.setStrokeWidth(3);
        Paint paintPoint = new Paint(); //Point
        Paint powerTextMaxPaint = new Paint(); //Text
        powerTextMaxPaint.setColor(0xFF000066);
        powerTextMaxPaint.setTextSize(mSizeY * 0.04f);
        powerTextMaxPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        powerTextMaxPaint.setTextAlign(Paint.Align.LEFT);
        powerTextMaxPaint.setAntiAlias(true);
        Paint torqueTextMaxPaint = new Paint(); //Text
        torqueTextMaxPaint.setColor(0xFF006600);
        torqueTextMaxPaint.setTextSize(mSizeY*0.04f);
        torqueTextMaxPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        torqueTextMaxPaint.setTextAlign(Paint.Align.LEFT);
        torqueTextMaxPaint.setAntiAlias(true);
        Paint powerTextPointPaint = new Paint(); //Text
        powerTextPointPaint.setColor(0xFF000066);
        powerTextPointPaint.setTextSize(mSizeY*0.03f);
        powerTextPointPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        powerTextPointPaint.setTextAlign(Paint.Align.RIGHT);
        powerTextPointPaint.setAntiAlias(true);
        Paint torqueTextPointPaint = new Paint(); //Text
        torqueTextPointPaint.setColor(0xFF006600);
        torqueTextPointPaint.setTextSize(mSizeY*0.03f);
        torqueTextPointPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        torqueTextPointPaint.setTextAlign(Paint.Align.RIGHT);
        torqueTextPointPaint.setAntiAlias(true);

        // Maxima are seeded from point 0. The strict > keeps the lowest rpm on ties.
        for(int i = 1; i < mCurveLength; i+=1){
            if(mCurvePower[i] > maxPower){
                maxPower = mCurvePower[i];
                maxPowerRPM = mCurveRPM[i];
            }
            if(mCurveTorque[i] > maxTorque){
                maxTorque = mCurveTorque[i];
                maxTorqueRPM = mCurveRPM[i];
            }

            //draw the lines for the curve
            double xRpm0 = mSizeX * (mCurveRPM[i-1] / mMaxXGraph);
            // Y uses mSizeY rather than maxY, so mMaxYGraph maps to row 0 and 0 maps one pixel
            // below the last row.
            double yPower0 = mSizeY - mSizeY * (mCurvePower[i-1] / mMaxYGraph);
            double yTorque0 = mSizeY - mSizeY * (mCurveTorque[i-1] / mMaxYGraph);

            double xRpm1 = mSizeX * (mCurveRPM[i] / mMaxXGraph);
            double yPower1 = mSizeY - mSizeY * (mCurvePower[i] / mMaxYGraph);
            double yTorque1 = mSizeY - mSizeY * (mCurveTorque[i] / mMaxYGraph);

            //draw the segment as red if it is selected, otherwise as normal
            if(mCurSelMode == 1 && mCurSelVal == i - 1){
                paintPower.setColor(Color.rgb(0xFF, 0x00, 0x00)); //red
                paintTorque.setColor(Color.rgb(0xFF, 0x00, 0x00)); //red
            }else{
                paintPower.setColor(Color.rgb(0x00, 0x00, 0xFF)); //blue
                paintTorque.setColor(Color.rgb(0x00, 0xFF, 0x00)); //green
            }

            //draw the curves
            canvas.drawLine((float)xRpm0, (float)yPower0, (float)xRpm1, (float)yPower1, paintPower);
            canvas.drawLine((float)xRpm0, (float)yTorque0, (float)xRpm1, (float)yTorque1, paintTorque);

        }

        // A second pass, so the circles are drawn over every line segment. It starts at 1, so
        // point 0 gets no circle and never shows as selected.
        for(int i = 1; i < mCurveLength; i+=1){
            double xRpm1 = mSizeX * (mCurveRPM[i] / mMaxXGraph);
            double yPower1 = mSizeY - mSizeY * (mCurvePower[i] / mMaxYGraph);
            double yTorque1 = mSizeY - mSizeY * (mCurveTorque[i] / mMaxYGraph);

            //draw the points
            if(mCurSelMode == 0 && mCurSelVal == i){
                paintPoint.setColor(Color.rgb(0xFF, 0x00, 0x00)); //red
                // Right-aligned at the right edge; the trailing spaces keep the text off the
                // border. Values are truncated to int.
                canvas.drawText(String.format("%s: %d HP @ %d RPM  ", mPointLabel, (int)mCurvePower[i], (int) mCurveRPM[i]), mSizeX, mSizeY*0.93f, powerTextPointPaint);
                canvas.drawText(String.format("%s: %d %s @ %d RPM  ", mPointLabel, (int)mCurveTorque[i], mTorqueUnitsLabel, (int) mCurveRPM[i]), mSizeX, mSizeY*0.98f, torqueTextPointPaint);
            }
            else{
                paintPoint.setColor(0xFF888888); //light gray
            }
            // Radius is 1.25% of the width, e.g. 10 px on an 800 px view.
            canvas.drawCircle( (float)xRpm1, (float)yPower1, (int)(mSizeX*0.0125f), paintPoint);
            canvas.drawCircle( (float)xRpm1, (float)yTorque1, (int)(mSizeX*0.0125f), paintPoint);
        }

        //draw a horizontal line from the left edge to the max power point and label it
        paint.setColor(Color.rgb(0x00, 0x00, 0x00));
        float xMaxPower = (float)(mSizeX * (maxPowerRPM / mMaxXGraph));
        float yMaxPower = (float)(mSizeY - mSizeY * (maxPower / mMaxYGraph));
        canvas.drawLine(0, yMaxPower, xMaxPower, yMaxPower, paint);
        // Power is shown as passed in, with a fixed "HP" unit, while torque uses the converted
        // units.
        canvas.drawText(String.format("  %d HP @ %d RPM ", (int)maxPower, (int) maxPowerRPM), 0, mSizeY*0.93f, powerTextMaxPaint);
        //draw max torque
        float xMaxTorque = (float)(mSizeX * (maxTorqueRPM / mMaxXGraph));
        float yMaxTorque = (float)(mSizeY - mSizeY * (maxTorque / mMaxYGraph));
        canvas.drawLine(0, yMaxTorque, xMaxTorque, yMaxTorque, paint);
        canvas.drawText(String.format("  %d %s @ %d RPM ", (int)maxTorque, mTorqueUnitsLabel, (int) maxTorqueRPM), 0, mSizeY * 0.98f, torqueTextMaxPaint);
    }
}
