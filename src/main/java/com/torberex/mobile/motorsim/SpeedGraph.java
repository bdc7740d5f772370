package com.torberex.mobile.motorsim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * SpeedGraph - Draws the graph in the results view for speed vs time
 * This class is designed to be used in a resizable view in XML
 */
public class SpeedGraph extends View {
    /**
     * Log tag; drawBackground uses it to warn when no background bitmap has been created yet.
     */
    private static final String TAG = SpeedGraph.class.getSimpleName();

    //control attributes
    private int mNStepsX = 1;
    private int mNStepsY = 1;
    private int mSizeX;
    private int mSizeY;
    private int mMaxXGraph = 1000;
    private int mMaxYGraph = 1000;	//max speed that will be shown in the y axis
    private int mSquareSizeX; 		// width in pixels of a grid square
    private int mSquareSizeY;		// height in pixels of a grid square
    private Bitmap background;
    private Canvas backgroundCanvas;
    private Paint backgroundPaint;
    private int maxX;
    private int maxY;

    //vehicle model stuff
    int mNPoints = 1500;
    /**
     * One value per sample, filled through setPoint; drawData reads all mNPoints entries, so unset
     * slots draw as 0.
     */
    float[] mPoints; //velocity
    int[] mNGears;
    private double mMaxVel;
    private int mSpeedUnits;
    private String mSpeedUnitsLabel;

    //drawing elements
    Paint[] paints = new Paint[10];

    public SpeedGraph(Context context) {
        super(context);
        init();
    }

    public SpeedGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void setMaxVel(double maxVel){
        mMaxVel = maxVel;
    }
    void setSpeedUnits(int speedUnits){
        mSpeedUnits = speedUnits;
    }
    void setSpeedUnitsLabel(String speedUnitsLabel) { mSpeedUnitsLabel = speedUnitsLabel; }

    private void init() {
        // Field initializers run after super() and before this body, so mNPoints is already 1500
        // when the arrays are sized.
        mPoints = new float[mNPoints];
        mNGears = new int[mNPoints];
        initDrawingTools();
    }

    /**
     * Initializes all the stuff needed for painting in the graph view
     */
    private void initDrawingTools() {
        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);

        paints[0] = new Paint();
        paints[0].setColor(Color.rgb(0x88, 0x88, 0x88)); //gray: no gear engaged

        // Slots 1..9 cycle red, green, blue by gear, so gear 1 is red, 2 green, 3 blue, 4 red
        // again. Gear values must stay within 0..9 because they index this array directly.
        for(int i = 1; i < paints.length; i+=1){
            paints[i] = new Paint();
            switch((i-1) % 3){
                case 0:
                    paints[i].setColor(Color.rgb(255, 0, 0)); //red
                    break;
                case 1:
                    paints[i].setColor(Color.rgb(0, 255,0)); // green
                    break;
                case 2:
                    paints[i].setColor(Color.rgb(0, 0,255)); // blue
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both sizes are taken from the specs whatever their mode; maxX and maxY are the last
        // pixel index on each axis.
        int width = widthSize;
        int height = heightSize;

        mSizeX = width;
        mSizeY = height;
        maxX = mSizeX-1;
        maxY = mSizeY-1;

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateGridSizes();
        drawGrid(canvas);
        drawData(canvas);
    }

    // update the sizes of the grid, ensuring we have a regular scale
    void updateGridSizes(){
        //draw a finite number of steps in the Y axis: # of 100
        mNStepsY = (int) mMaxVel / 100 + 1;

        // The cast binds to mMaxVel before the division, so the quotient is truncated: 250.7 gives
        // 3 steps and a 300 top, and an exact 200 also gives 3 steps, so the axis always has
        // headroom above the max.
        mMaxYGraph = mNStepsY*100;

        //size in pixels of each grid square
        mSquareSizeX = mSizeX / 15;
        // The width is always cut into 15 columns, matching the 15 vertical lines in drawGrid;
        // integer division leaves any remainder pixels past the last line.
        mSquareSizeY = mSizeY / mNStepsY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        regenerateBackground();
    }

    private void regenerateBackground() {
        // free the old bitmap
        if (background != null) {
            // Recycle the old bitmap before replacing it so its pixel memory is freed at once.
            background.recycle();
        }

        // getWidth and getHeight already hold the new size when onSizeChanged runs.
        background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(background);
        drawGrid(backgroundCanvas);
    }

    private void drawBackground(Canvas canvas) {
        if (background == null) {
            Log.w(TAG, "Background not created");
        } else {
            canvas.drawBitmap(background, 0, 0, backgroundPaint);
        }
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

        for (int i = 1; i <= 5; i++) {//horizontal lines
            canvas.drawLine(0, mSquareSizeY * i, maxX, mSquareSizeY * i, gridPaint);
        }
        for (int i = 1; i <= 15; i++) {//vertical lines
            canvas.drawLine(mSquareSizeX * i, 0, mSquareSizeX * i, maxY, gridPaint);
        }

        // border
        canvas.drawLine(0, 0, maxX, 1, borderPaint); //up
        canvas.drawLine(0, 0, 1, maxY-1, borderPaint); //left
        canvas.drawLine(maxX-1, 0, maxX, maxY, borderPaint); //right
        canvas.drawLine(0, maxY, maxX, maxY, borderPaint); //down
    }

    /**
     * i must lie in 0..mNPoints-1 and nGear in 0..9, since nGear later indexes paints.
     */
    public void setPoint(int i, float value, int nGear) {
        mPoints[i] = value;
        mNGears[i] = nGear;
    }

    public void drawData(Canvas canvas) {
        double maxV = 0;
        int nextLineSecs = 0;

        // first speed mark: 100 for km/h, otherwise 60
        if(mSpeedUnits == MainActivity.PREF_SPEEDUNITS_KPH){
            // In km/h the marks fall at 100, 200, 300; otherwise at 60, then 100, 200, and so
            // on.
            nextLineSecs = 100;
        }else{
            nextLineSecs = 60;
        }

        //define paints
        Paint accLinePaint = new Paint(); //Velocity
        accLinePaint.setColor(Color.BLACK);
        Paint accTextPaint = new Paint();
        accTextPaint.setColor(Color.BLACK);
        accTextPaint.setTextSize(mSizeY * 0.08f);
        accTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        accTextPaint.setTextAlign(Paint.Align.LEFT);
        accTextPaint.setAntiAlias(true);

        Paint velTextPaint = new Paint(); //Text
        velTextPaint.setColor(Color.BLACK);
        velTextPaint.setTextSize(mSizeY * 0.1f);
        velTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        velTextPaint.setTextAlign(Paint.Align.RIGHT);
        velTextPaint.setAntiAlias(true);

        for (int i = 0; i < mNPoints; i++) {
            float value = mPoints[i];
            // maxV starts at 0, so data that never rises above zero is labelled 0.00.
            maxV = Math.max(maxV, value);
            // For example, with a 750 px width, sample 300 lands at x = 150.
            float currX = mSizeX*i / (float)mNPoints; //current drawing position. 1500 points drawn
            // Y grows downward, so a value of 0 sits on the bottom pixel row and mMaxYGraph sits
            // one pixel above the top.
            float currY = maxY - mSizeY*value / mMaxYGraph;

            //draw a vertical line labelled with the time when the speed reaches the next mark
            if (value >= nextLineSecs) {
                // At most one mark is drawn per sample. If the speed jumps past two marks at once,
                // the second is drawn at the next sample that still meets it.
                canvas.drawLine(currX, currY, currX, maxY, accLinePaint);
                // The label is the sample index divided by 10, e.g. sample 87 shows "8.7".
                canvas.drawText(String.format("%.1f", i / 10f), currX, mSizeY * 0.96f, accTextPaint);

                //at the 60 mark also draw a gray horizontal line, then continue every 100
                if (nextLineSecs == 60) {
                    accLinePaint.setColor(0xFF666666); //gray
                    canvas.drawLine(0, currY, currX, currY, accLinePaint);
                    accLinePaint.setColor(Color.BLACK);
                    // After 60 the next mark is 100, not 160, so later marks stay on round
                    // hundreds.
                    nextLineSecs = 100;
                }
                else{
                    nextLineSecs+=100;
                }
            }

            //draw gear as a color
            canvas.drawRect(currX-1, currY - 1, currX + 1, currY + 1, paints[mNGears[i]]);

        }

        //Label of maxVel
        canvas.drawText(String.format("%.2f", maxV) + " " + mSpeedUnitsLabel, mSizeX*0.993f, mSizeY*0.96f, velTextPaint);
    }
}
