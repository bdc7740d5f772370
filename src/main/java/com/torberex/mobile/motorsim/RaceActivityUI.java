/*
 * Draws a racing dashboard and passes touches to its controls. The widgets (clocks, bars, buttons
 * and roads) are injected through setters, and most of them give their positions as fractions of
 * the view size. setDisplayMetrics must run before the first size change, and every widget must be
 * set before the view is measured, because onMeasure, the drawing code and onTouch use them
 * without null checks. On each size change the static parts (the carbon texture, faces, scales,
 * frames and road tracks) are painted once into a cached bitmap. onDraw copies that bitmap and
 * then draws the moving parts over it, and onTouch scales touch points to 0..1 fractions and hands
 * them to every touchable widget.
 */
package com.torberex.mobile.motorsim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Registers itself as its own touch listener. The widget objects hold geometry and values, and
 * this view only draws them and routes input to them.
 */
public class RaceActivityUI extends View implements View.OnTouchListener {

    /**
     * Log tag used by drawBackground and dumpEvent.
     */
    private final static String TAG = RaceActivityUI.class.getSimpleName();

    private Paint backgroundPaint;
    /**
     * Cached static layer, rebuilt on every size change; the previous bitmap is recycled first.
     */
    private Bitmap background;
    /**
     * Source of xdpi, which sets the carbon cell size in initRectSizes.
     */
    DisplayMetrics mMetrics;

    /**
     * Measured view size in pixels. Fractional widget coordinates are multiplied by these values
     * and touch coordinates are divided by them.
     */
    private int mSizeX;
    private int mSizeY;

    /**
     * Half-width of a carbon ridge in pixels, computed as 0.011 × xdpi. mRectSpan is the full cell
     * edge, 2*side+1, so each ridge has a single center pixel line. Example: xdpi 320 gives side 3
     * (3.52 truncated) and span 7.
     */
    int mRectSide;
    int mRectSpan;

    String mVelUnitsLabel;

    /**
     * Set by each drawClockFace call and read by drawClockScale, so a scale is placed inside the
     * face rectangle of whichever clock face was drawn last.
     */
    RectF faceRect;

    UIClock mSpeedoMeter;
    UIClock mRPMMeter;
    UIClock mGearClock;
    UIButton mThrottleFull;
    UIAnalogic mThrottle;
    UIAnalogic mBrake;
    UIButton mShiftAuto;
    UIButton mShiftUp;
    UIButton mShiftDown;
    UIRoad mRoad0;
    UIRoad mRoad1;
    UIButton mSaveShadow;
    
    /**
     * When true, onDraw also draws the marker of the second road.
     */
    boolean mBHaveShadow;
    
    public RaceActivityUI(Context context) {
        super(context);
        init();
    }

    public RaceActivityUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RaceActivityUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Derives the carbon cell size straight away, so this must be called before onSizeChanged
     * triggers regenerateBackground.
     */
    public void setDisplayMetrics(DisplayMetrics metrics) {
    	mMetrics = metrics;
    	
    	initRectSizes();
    }
    
    public void setSpeedoMeter(UIClock speedoMeter) {
    	mSpeedoMeter = speedoMeter;
    }
    
    public void setRPMMeter(UIClock RPMMeter) {
    	mRPMMeter = RPMMeter;
    }
    
    public void setGearClock(UIClock gearClock) {
    	mGearClock = gearClock;
    }
    
    public void setThrottleFull(UIButton throttleFull) {
    	mThrottleFull = throttleFull;
    }
    
    public void setThrottle(UIAnalogic throttle) {
    	mThrottle = throttle;
    }
   
    public void setBrake(UIAnalogic brake) {
    	mBrake = brake;
    }
    
    public void setShiftAuto(UIButton shiftAuto) {
    	mShiftAuto = shiftAuto;
    }
    
    public void setShiftUp(UIButton shiftUp) {
    	mShiftUp = shiftUp;
    }
    
    public void setShiftDown(UIButton shiftDown) {
    	mShiftDown = shiftDown;
    }
    
    public void setRoad0(UIRoad road) {
    	mRoad0 = road;
    }
    
    public void setRoad1(UIRoad road) {
    	mRoad1 = road;
    }
    
    public void setSaveShadow(UIButton saveShadow) {
    	mSaveShadow = saveShadow;
    }
    
    public void setBHaveShadow(boolean bHaveShadow) {
    	mBHaveShadow = bHaveShadow;
    }
    
    public void setVelUnitsLabel(String velUnitsLabel) {
    	mVelUnitsLabel = velUnitsLabel;
    }

    /**
     * The cast truncates toward zero. A very low xdpi gives side 0 and span 1, and the ridge loops
     * then never run.
     */
    void initRectSizes() {
    	mRectSide = (int)(0.011 * mMetrics.xdpi);
    	mRectSpan = 2*mRectSide+1;
    }

    /**
     * Registering this view as its listener routes every touch on it to onTouch.
     */
    private void init() {
        setOnTouchListener(this);
        initDrawingTools();
    }

    private void initDrawingTools() {
        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);
    }

    /**
     * Accepts the offered size in AT_MOST or EXACTLY mode and falls back to 300 px only when the
     * mode is UNSPECIFIED. It then passes the chosen pixel size to both roads, which keep pixel
     * geometry that drawRoadFace and drawRoadValue read directly.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get the width measurement
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Get the height measurement
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Decide the width
        int chosenWidth = chooseDimension(widthMode, widthSize);

        // Decide the height
        int chosenHeight = chooseDimension(heightMode, heightSize);

        mSizeX = chosenWidth;
        mSizeY = chosenHeight;


        setMeasuredDimension(mSizeX, mSizeY);

        // Both roads must already be set here, because the first measure pass calls them.
        mRoad0.measure(mSizeX, mSizeY);
        mRoad1.measure(mSizeX, mSizeY);

    }

    /**
     * Example: EXACTLY with size 720 returns 720, while UNSPECIFIED ignores the size and returns
     * getPreferredSize, which is 300.
     */
    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    private int getPreferredSize() {
        return 300;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap takes getWidth/getHeight, but all painting into it uses mSizeX/mSizeY from
        // the last onMeasure.
        regenerateBackground();
    }

    private void regenerateBackground() {
        // free the old bitmap
        if (background != null) {
            // recycle releases the old pixel memory immediately instead of waiting for garbage
            // collection.
            background.recycle();
        }

        background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(background);
        
        // The texture goes first so the faces cover it. All faces are drawn before any scale, and
        // drawClockScale reads faceRect, which by then holds the last face drawn (the gear clock).
        drawTable_CARBONO(backgroundCanvas);

        drawClockFace(backgroundCanvas, mSpeedoMeter);
        drawClockFace(backgroundCanvas, mRPMMeter);
        drawClockFace(backgroundCanvas, mGearClock);
        drawClockScale(backgroundCanvas, mSpeedoMeter);
        drawClockScale(backgroundCanvas, mRPMMeter);
        drawButtonFace(backgroundCanvas, mThrottleFull);
        drawAnalogicFace(backgroundCanvas, mThrottle);
        drawAnalogicFace(backgroundCanvas, mBrake);
        drawButtonFace(backgroundCanvas, mShiftAuto);
        drawButtonFace(backgroundCanvas, mShiftUp);
        drawButtonFace(backgroundCanvas, mShiftDown);
        drawRoadFace(backgroundCanvas, mRoad0);
        drawRoadFace(backgroundCanvas, mRoad1);
        drawButtonFace(backgroundCanvas, mSaveShadow);
    }

    /**
     * Until the first size change there is no bitmap, so only a warning is logged and the frame
     * stays without a background.
     */
    private void drawBackground(Canvas canvas) {
        if (background == null) {
            Log.w(TAG, "Background not created");
        } else {
            
            canvas.drawBitmap(background, 0, 0, backgroundPaint);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cached layer must come first, because everything after it is drawn on top. mShiftUp
        // and mShiftDown get no value strip here.
        drawBackground(canvas);
        
        drawClockHand(canvas, mSpeedoMeter);
        drawClockHand(canvas, mRPMMeter);
        drawClockNumber(canvas, mGearClock);
        drawAnalogicValue(canvas, mThrottle);
        drawAnalogicValue(canvas, mBrake);
        
        drawButtonValue(canvas, mThrottleFull);
        drawButtonValue(canvas, mShiftAuto);
        drawButtonValue(canvas, mSaveShadow);

        drawRoadValue(canvas, mRoad0);
        // The second road's marker is drawn only when the shadow flag is set.
        if(mBHaveShadow)
            drawRoadValue(canvas, mRoad1);
    }
    
    /**
     * Weaves a checkerboard of mRectSpan-pixel cells. Cells where row+col is even get a vertical
     * ridge, and odd cells get a horizontal one. Each ridge is brightest (+plusMax) on its center
     * line and fades with a cosine to +0 at the cell edge. The base level drops by up to `dark`
     * steps as a cell's distance from the grid center grows toward maxDist.
     */
    private void drawTable_CARBONO(Canvas canvas) {

    	int master = 20;
    	int dark = 20;
    	int plusMax = 15;

    	Paint paint = new Paint();

    	// ceil keeps partial cells at the right and bottom edges covered. Example: width 480 with
    	// span 7 gives 68.57, so 69 columns.
    	int nCols = (int)Math.ceil(((double)mSizeX)/mRectSpan);
    	int nRows = (int)Math.ceil(((double)mSizeY)/mRectSpan);

    	// With 69 columns the center column is ceil(34.5) = 35.
    	int midCol = (int)Math.ceil(0.5f * nCols);
    	int midRow = (int)Math.ceil(0.5f * nRows);

    	// Half the grid diagonal, measured in cells, so midDistRatio is close to 1 in the corners
    	// and 0 at the center.
    	double maxDist = Math.sqrt(nCols*nCols + nRows*nRows) / 2;

    	for(int nRow = 0; nRow < nRows; nRow++) {
    		for(int nCol = 0; nCol < nCols; nCol++) {

    			double midDist = Math.sqrt((nCol-midCol)*(nCol-midCol) + (nRow-midRow)*(nRow-midRow));
    			double midDistRatio = midDist / maxDist;

    			// Example: a ratio of 0.5 gives ceil(10) = 10, which reduces the base from 20 to
    			// 10.
    			double applyedDark = Math.ceil(dark * midDistRatio);

    			int refX = nCol * mRectSpan;
    			int refY = nRow * mRectSpan;

    			if((nRow+nCol) % 2 == 0) {

    				// The even-cell base is tinted 5 levels toward blue. The maximum channel is
    				// 20+5+15 = 40, so Color.rgb stays well inside 0..255.
    				double rectMaster = Math.max(0, (master-applyedDark));
    				int r = (int)Math.max(0, rectMaster);
    				int g = (int)Math.max(0, rectMaster);
    				int b = (int)Math.max(0, 5+rectMaster);
    				paint.setColor(Color.rgb(r+plusMax, g+plusMax, b+plusMax));

    				// Center column of the vertical ridge, one pixel wide, running the full cell
    				// height.
    				canvas.drawRect(mRectSide + refX, refY, mRectSide + refX+1, mRectSpan + refY, paint);

    				for(int i = 1; i <= mRectSide; i++) {

    					// Example with side 3: i=1 gives cos(π/6)·15 = 12, i=2 gives 7, and i=3
    					// gives 0. Each value is mirrored on both sides of the center column.
    					int plus = (int)(plusMax * Math.cos(Math.PI/2 * (((double)i)/mRectSide)));

    					paint.setColor(Color.rgb(r+plus, g+plus, b+plus));

    					canvas.drawRect(mRectSide + refX+i, refY, mRectSide + refX+i+1, mRectSpan + refY, paint);
    					canvas.drawRect(mRectSide + refX-i, refY, mRectSide + refX-i+1, mRectSpan + refY, paint);
    				}

    			} else {

    				// Odd cells are 10 levels lighter and neutral gray, with the same ridge
    				// profile laid out horizontally across the cell.
    				double rectMaster = Math.max(0, (master-applyedDark+10));
    				int r = (int)rectMaster;
    				int g = (int)rectMaster;
    				int b = (int)rectMaster;
    				paint.setColor(Color.rgb(r+plusMax, g+plusMax, b+plusMax));

    				canvas.drawRect(refX, mRectSide + refY, mRectSpan + refX, mRectSide + refY+1, paint);

    				for(int i = 1; i <= mRectSide; i++) {

    					int plus = (int)(plusMax * Math.cos(Math.PI/2 * (((double)i)/mRectSide)));

    					paint.setColor(Color.rgb(r+plus, g+plus, b+plus));

    					canvas.drawRect(refX, mRectSide + refY+i, mRectSpan + refX, mRectSide + refY+i+1, paint);
    					canvas.drawRect(refX, mRectSide + refY-i, mRectSpan + refX, mRectSide + refY-i+1, paint);
    				}
    			}
    		}
    	}
    }

    private void drawClockFace(Canvas canvas, UIClock clock) {

    	// The radius scales with width only, so a clock stays circular at any aspect ratio, while
    	// its center uses both width and height fractions.
    	float clockRad = (mSizeX * clock.mRadius);
    	float clockDiam = (mSizeX * clock.mRadius * 2);

    	float sx = (mSizeX * clock.mCX) - clockRad;
    	float sy = (mSizeY * clock.mCY) - clockRad;
    	float ex = (mSizeX * clock.mCX) + clockRad;
    	float ey = (mSizeY * clock.mCY) + clockRad;

    	float cx = mSizeX * clock.mCX;
    	float cy = mSizeY * clock.mCY;

    	RectF rimRect = new RectF(sx, sy, ex, ey);

    	Paint rimPaint = new Paint();
    	rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    	// Diagonal gradient from the upper-left toward the lower-right of the rim. CLAMP holds the
    	// end colors beyond the gradient line.
    	rimPaint.setShader(new LinearGradient(
    			(clockRad / 2) + sx, sy,
    			ex - (clockRad / 2), ey,
    			Color.rgb(240, 245, 240),
    			Color.rgb(48, 49, 48),
    			Shader.TileMode.CLAMP));

    	Paint rimCirclePaint = new Paint();
    	rimCirclePaint.setAntiAlias(true);
    	rimCirclePaint.setStyle(Paint.Style.STROKE);
    	rimCirclePaint.setColor(Color.argb(79, 51, 54, 51));
    	rimCirclePaint.setStrokeWidth(clock.mRimCircle*clockDiam);

    	// The black face is inset on every side by mRimShadow × diameter, which leaves the
    	// gradient visible as a ring.
    	float rimSize = clockDiam * clock.mRimShadow;
    	faceRect = new RectF();
    	faceRect.set(rimRect.left + rimSize, rimRect.top + rimSize,
    			rimRect.right - rimSize, rimRect.bottom - rimSize);

    	Paint facePaint = new Paint();
    	facePaint.setColor(Color.rgb(0, 0, 0));
    	facePaint.setAntiAlias(true);

    	canvas.drawOval(rimRect, rimPaint);
    	canvas.drawOval(faceRect, facePaint);
    	// A translucent stroke ring traced over the face edge, with a width of mRimCircle ×
    	// diameter.
    	canvas.drawOval(faceRect, rimCirclePaint);

    	if(clock.mLabel != null) {
    		Paint labelPaint = new Paint();
    		labelPaint.setColor(0xFF88AAAA);
    		labelPaint.setTextSize(0.05f * clockDiam);
    		labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    		labelPaint.setTextScaleX(0.8f);
    		labelPaint.setTextAlign(Paint.Align.CENTER);
    		labelPaint.setAntiAlias(true);
    		// The label baseline sits half a radius below the center, in the lower half of the
    		// face.
    		canvas.drawText(clock.mLabel, cx, (clockRad / 2) + cy, labelPaint);
    	}
    }

    /**
     * Draws nicks at three sizes: mStepA is the longest, then mStepB, then mStepC. The loop
     * advances by the finest non-zero step, rotating the canvas after each value. Each value gets
     * the longest nick whose step divides it, and values no step divides get no nick. Example:
     * A=20, B=10, C=5 gives a long nick at 40, a medium one at 30 and a short one at 35.
     */
    private void drawClockScale(Canvas canvas, UIClock clock) {

    	float clockRad = (mSizeX * clock.mRadius);
    	float clockDiam = (mSizeX * clock.mRadius * 2);

    	float sx = (mSizeX * clock.mCX) - clockRad;
    	float sy = (mSizeY * clock.mCY) - clockRad;
    	float ex = (mSizeX * clock.mCX) + clockRad;
    	float ey = (mSizeY * clock.mCY) + clockRad;

    	float cx = mSizeX * clock.mCX;
    	float cy = mSizeY * clock.mCY;

    	Paint scalePaint = new Paint();
    	scalePaint.setStyle(Paint.Style.STROKE);
    	scalePaint.setColor(0xccaaaaff);
    	scalePaint.setAntiAlias(true);

    	Paint numsPaint = new Paint();
    	numsPaint.setColor(0xeeeeeeff);
    	numsPaint.setTextSize(0.05f * clockDiam);
    	numsPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	numsPaint.setTextScaleX(0.8f);
    	numsPaint.setTextAlign(Paint.Align.CENTER);
    	numsPaint.setAntiAlias(true);


    	float scalePosition = 0.03f * clockDiam;
    	RectF scaleRect = new RectF();
    	scaleRect.set(faceRect.left + scalePosition, faceRect.top + scalePosition,
    			faceRect.right - scalePosition, faceRect.bottom - scalePosition);

    	float scaleBottom = 0.08f * clockDiam;

    	// pick the step between nicks from the three scale steps
    	int step = clock.mStepC;
    	// Falls back to the next coarser step when a finer one is zero. The label pass below
    	// divides by mStepA, so mStepA must be non-zero.
    	if (step == 0)
    		step = clock.mStepB;
    	if (step == 0)
    		step = clock.mStepA;

    	// Example: min 0, max 240, step 5 gives 48 nicks, and a 240° sweep then gives 5° per nick.
    	float totalNicks = (clock.mMaxValue - clock.mMinValue)/step;

    	float degreesPerNick = clock.mSweepAngle / totalNicks;

    	canvas.save(Canvas.MATRIX_SAVE_FLAG);
    	// Starting at -sweep/2 makes the scale symmetric about straight up. Each nick is drawn as
    	// a vertical line above the center, near the top of the clock.
    	canvas.rotate(-clock.mSweepAngle/2, cx, cy);

    	int value = clock.mMinValue;
    	while(value <= clock.mMaxValue) {

    		if( (clock.mStepA != 0) && (value % clock.mStepA == 0) ) {
    			scalePaint.setStrokeWidth(0.008f * clockDiam);
    			canvas.drawLine(cx, sy + scaleBottom - (0.04f * clockDiam), cx, sy + scaleBottom, scalePaint);
    		} else {
    			if( (clock.mStepB != 0) && (value % clock.mStepB == 0) ) {
    				scalePaint.setStrokeWidth(0.006f * clockDiam);
        			canvas.drawLine(cx, sy + scaleBottom - (0.03f * clockDiam), cx, sy + scaleBottom, scalePaint);
    			} else {
    				if( (clock.mStepC != 0) && (value % clock.mStepC == 0) ) {
        				scalePaint.setStrokeWidth(0.004f * clockDiam);
            			canvas.drawLine(cx, sy + scaleBottom - (0.02f * clockDiam), cx, sy + scaleBottom, scalePaint);
        			}
    			}
    		}

    		canvas.rotate(degreesPerNick, cx, cy);

    		value += step;
    	}

    	// Restores the unrotated matrix so the labels below use absolute angles.
    	canvas.restore();

    	float totalLabels = (clock.mMaxValue-clock.mMinValue)/clock.mStepA;
    	float degreesPerLabel = clock.mSweepAngle / totalLabels;
    	// The angle is in degrees from the +x axis, and since screen y points down, -90 is
    	// straight up. Labels go at every mStepA value across the sweep.
    	double curAngle = -90 - (clock.mSweepAngle / 2);
    	float textRad = (0.75f * clockDiam / 2);

    	scalePaint.setStrokeWidth(0.004f * clockDiam);
    	value = clock.mMinValue;
    	while(value <= clock.mMaxValue) {

    		// 2·angle·π/360 converts degrees to radians. The text sits on a circle of radius 0.375
    		// × diameter.
    		double offX = textRad * Math.cos(2*curAngle* Math.PI / 360);
    		double offY = textRad * Math.sin(2*curAngle* Math.PI / 360);
    		// The baseline is nudged down 0.02 × diameter so the text sits near the circle. Values
    		// are divided by mStepTextDiv: for example, a divisor of 1000 prints 7000 as "7".
    		canvas.drawText( (value/clock.mStepTextDiv) + "", (float)(cx+offX), (float)(cy+offY + (0.02f*clockDiam)), numsPaint);

    		curAngle += degreesPerLabel;

    		value += clock.mStepA;
    	}
    }

    /**
     * Maps min linearly to -sweep/2 and max to +sweep/2, with 0° straight up. Example: range
     * 0..240, sweep 240 and value 60 give -120 + 60 = -60°. The result is not clamped, so
     * out-of-range values rotate past the scale ends.
     */
    private double valueToAngle(UIClock clock) {
    	return (-clock.mSweepAngle/2) + ( ((clock.mValue-clock.mMinValue)*clock.mSweepAngle) / (clock.mMaxValue-clock.mMinValue) );
    }

    /**
     * Draws the hub disc unrotated, then rotates the canvas to draw the arm and the tapered hand,
     * both defined pointing straight up, and finally draws the screw unrotated on top.
     */
    private void drawClockHand(Canvas canvas, UIClock clock) {

    	float clockDiam = (mSizeX * clock.mRadius * 2);

    	float cx = mSizeX * clock.mCX;
    	float cy = mSizeY * clock.mCY;

    	Paint armPaint = new Paint();
    	armPaint.setAntiAlias(true);
    	armPaint.setColor(0xFF222222);
    	armPaint.setStyle(Paint.Style.FILL);
    	canvas.drawCircle(cx, cy, 0.05f * clockDiam, armPaint);

    	Paint handPaint = new Paint();
    	handPaint.setAntiAlias(true);
    	handPaint.setColor(Color.BLUE);
    	handPaint.setShadowLayer(0.02f * clockDiam, 0, 0, 0x7F000000);
    	handPaint.setStyle(Paint.Style.FILL);

    	float startW2 = clockDiam * 0.008f;
    	float endW2 = clockDiam * 0.003f;
    	float len = clockDiam * 0.425f;

    	// A trapezoid 0.016 × diameter wide at the hub and 0.006 at the tip, reaching 0.425 ×
    	// diameter from the center.
    	Path handPath = new Path();
    	handPath.moveTo(cx - startW2, cy);
    	handPath.lineTo(cx - endW2, cy - len);
    	handPath.lineTo(cx + endW2, cy - len);
    	handPath.lineTo(cx + startW2, cy);
    	handPath.lineTo(cx - startW2, cy);

    	Paint handScrewPaint = new Paint();
    	handScrewPaint.setAntiAlias(true);
    	handScrewPaint.setColor(0xFF111122);
    	handScrewPaint.setStyle(Paint.Style.FILL);

    	double handAngle = valueToAngle(clock);

    	canvas.save(Canvas.MATRIX_SAVE_FLAG);
    	canvas.rotate((float) handAngle, cx, cy);

    	// The arm and its rounded end run 0.12 × diameter from the center along the hand
    	// direction.
    	canvas.drawRect(cx - 0.015f * clockDiam, cy - 0.12f * clockDiam, cx + 0.015f * clockDiam, cy, armPaint);
    	canvas.drawCircle(cx, cy - 0.12f * clockDiam, 0.015f * clockDiam, armPaint);

    	canvas.drawPath(handPath, handPaint);

    	canvas.restore();

    	// draw the center screw over the hand
    	canvas.drawCircle(cx, cy, 0.04f * clockDiam, handScrewPaint);
    }

    private void drawClockNumber(Canvas canvas, UIClock clock) {

    	float clockDiam = (mSizeX * clock.mRadius * 2);

    	float cx = mSizeX * clock.mCX;
    	float cy = mSizeY * clock.mCY;

    	Paint paint = new Paint();
    	paint.setColor(0xeeeeeeff);
    	paint.setTextSize(0.5f * clockDiam);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	paint.setTextScaleX(0.8f);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setAntiAlias(true);
    	// The value is truncated to an int. With text size half the diameter, a baseline 0.175 ×
    	// diameter below the center keeps the digit over the face.
    	canvas.drawText("" + (int)clock.mValue, cx, (0.175f * clockDiam) + cy, paint);
    }

    private void drawAnalogicFace(Canvas canvas, UIAnalogic analogic) {

    	float sx = mSizeX * analogic.mLeft;
    	float sy = mSizeY * analogic.mTop;
    	float ex = mSizeX * analogic.mRight;
    	float ey = mSizeY * analogic.mBottom;

    	// The horizontal center of the bar, used to center the label.
    	float cx = sx + ((mSizeX * (analogic.mRight - analogic.mLeft)) / 2);

    	// The border is 0.5% of the view height, and the same formula is used in
    	// drawAnalogicValue, so fill and frame line up.
    	float borderSize = mSizeY * 0.005f;// The size of the border

    	Paint paint = new Paint();
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(0xff222222);
    	canvas.drawRect(sx, sy, ex, ey, paint);
    	paint.setColor(Color.DKGRAY);
    	canvas.drawRect(sx+borderSize, sy+borderSize, ex-borderSize, ey-borderSize, paint);

    	paint.setColor(0xffeeeeff);
    	paint.setTextSize(mSizeY * 0.02f);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	paint.setTextAlign(Paint.Align.CENTER);
    	// The label goes on the side opposite where the fill starts: at the top for MODE_UP, which
    	// fills from the bottom, and at the bottom otherwise.
    	if(analogic.mMode == UIAnalogic.MODE_UP)
    		canvas.drawText(analogic.mLabel, cx, sy + (4.7f*borderSize), paint);
    	else
    		canvas.drawText(analogic.mLabel, cx, ey - (3f*borderSize), paint);
    }

    private void drawAnalogicValue(Canvas canvas, UIAnalogic analogic) {

    	// mValue is treated as a fraction of the bar height, so 0..1 spans the bar.
    	float analogicSizeY = analogic.mBottom - analogic.mTop;
    	float borderSize = mSizeY * 0.005f;// The size of the border

    	Paint paint = new Paint();
    	paint.setColor(analogic.mColor);

    	if(analogic.mMode == UIAnalogic.MODE_UP) {// fill up from the bottom
    		// Example: top 0.5, bottom 0.9, value 0.5 and height 1000 px give an edge of
    		// 1000·(0.9−0.2) = 700. That is below the inner top at 505, so it is kept; values
    		// above 1 clamp at 505.
    		float up = Math.max(
    				(mSizeY * (analogic.mBottom - (analogic.mValue*analogicSizeY))),
    				(mSizeY * analogic.mTop + borderSize));
    		canvas.drawRect(	((mSizeX * analogic.mLeft) + borderSize), up,
    				((mSizeX * analogic.mRight) - borderSize), ((mSizeY * analogic.mBottom) - borderSize),
    				paint);
    	} else {// fill down from the top
    		// This is the mirror of the case above, with the fill's lower edge clamped so it never
    		// passes the inner bottom border.
    		float bottom = Math.min(
    				(mSizeY * (analogic.mTop + (analogic.mValue*analogicSizeY))),
    				(mSizeY * analogic.mBottom - borderSize));
    		canvas.drawRect(	((mSizeX * analogic.mLeft) + borderSize), ((mSizeY * analogic.mTop) + borderSize),
    				((mSizeX * analogic.mRight) - borderSize), bottom,
    				paint);
    	}
    }
    
    private void drawButtonFace(Canvas canvas, UIButton button) {

    	float sx = (mSizeX * button.mLeft);
    	float sy = (mSizeY * button.mTop);
    	float ex = (mSizeX * button.mRight);
    	float ey = (mSizeY * button.mBottom);

    	// Button size in pixels; the icon bars are proportions of it, and the center places the
    	// icon and label.
    	float buttonSzX = (mSizeX * (button.mRight-button.mLeft));
    	float buttonSzY = (mSizeY * (button.mBottom-button.mTop));
    	float cx = sx + (buttonSzX / 2);
    	float cy = sy + (buttonSzY / 2);

    	float borderSize = mSizeY * 0.005f;// The size of the border 2

    	Paint paint = new Paint();
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(0xff444488);
    	canvas.drawRect(sx, sy, ex, ey, paint);
    	paint.setColor(button.mBgColor);
    	canvas.drawRect(sx+borderSize, sy+borderSize, ex-borderSize, ey-borderSize, paint);

    	paint.setColor(0xffaaaaaa);
    	paint.setAntiAlias(true);
    	// Each bar spans 40% of one side and 10% of the other, both centered on the button.
    	if(button.mIcon != UIButton.ICON_NONE) {
    		// horizontal bar ("minus"), plus a vertical bar for icon 1 ("plus")
    		canvas.drawRect(cx - (0.2f*buttonSzX), cy - (0.05f*buttonSzY), cx + (0.2f*buttonSzX), cy + (0.05f*buttonSzY), paint);
    		if(button.mIcon == UIButton.ICON_SHIFTUP) {
     			canvas.drawRect(cx - (0.05f*buttonSzX), cy - (0.2f*buttonSzY), cx + (0.05f*buttonSzX), cy + (0.2f*buttonSzY), paint);
    		}
    	} // else, no icon


    	paint.setColor(0xffeeeeff);
    	paint.setTextSize(mSizeY * 0.02f);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	paint.setTextAlign(Paint.Align.CENTER);
    	// The label baseline sits 4.5 borders below the top edge, above the icon.
    	canvas.drawText(button.mLabel, cx, sy + (4.5f*borderSize), paint);
    }

    private void drawButtonValue(Canvas canvas, UIButton button) {

    	// Any non-zero value draws a strip two borders tall along the inner bottom edge; zero
    	// draws nothing.
    	if(button.mValue != 0) {

    		float sx = (mSizeX * button.mLeft);
    		float sy = (mSizeY * button.mTop);
    		float ex = (mSizeX * button.mRight);
    		float ey = (mSizeY * button.mBottom);

    		float borderSize = mSizeY * 0.005f;// The size of the border 2

    		Paint paint = new Paint();
    		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    		paint.setColor(0xffcc2222);
    		canvas.drawRect(sx+borderSize, ey-(3f*borderSize), ex-borderSize, ey-borderSize, paint);
    	}
    }

    /**
     * Road coordinates are already in pixels, set when the road is measured. The inner band is
     * inset only vertically, by mBorderSizeY.
     */
    private void drawRoadFace(Canvas canvas, UIRoad road) {

    	Paint paint = new Paint();
    	paint.setColor(0xFF444444); // Color.DKGRAY
    	canvas.drawRect(road.mSx, road.mSy, road.mEx, road.mEy, paint);
    	paint.setColor(0xFF222222);
    	canvas.drawRect(road.mSx, road.mSy+road.mBorderSizeY, road.mEx, road.mEy-road.mBorderSizeY, paint);
    }

    private void drawRoadValue(Canvas canvas, UIRoad road) {

    	// A negative value hides both the lap count and the marker.
    	if(road.mValue < 0)
    		return;

    	// A lap is 400 units, and the value is truncated first. Example: 1250 gives 3 laps, a
    	// remainder of 50 and pos 0.125, so the marker starts at 12.5% of the view width.
    	int nLaps = ((int)road.mValue)/400;
    	int frac = ((int)road.mValue)%400;
    	double pos = ((double)frac) / 400;

    	Paint paint = new Paint();
    	paint.setColor(0xffaaaaaa);
    	paint.setAntiAlias(true);
    	paint.setTextSize(mSizeY * 0.02f);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	paint.setTextAlign(Paint.Align.RIGHT);
    	// The lap count is right-aligned just inside the road's right end.
    	canvas.drawText("" + nLaps, road.mEx - (mSizeX * 0.005f), road.mSy + (mSizeY * 0.028f), paint);

    	paint.setColor(road.mColor);
    	// The marker is m4m pixels wide and 2·m1m tall, centered vertically on mCy.
    	canvas.drawRect((((float)mSizeX) * (float)pos), road.mCy - road.m1m,
    			(float)(mSizeX * pos + road.m4m), road.mCy + road.m1m, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

    	float touchX = 0.0f;
    	float touchY = 0.0f;
    	int pid = 0;

    	int action = event.getAction();
    	// The mask strips the pointer-index bits that multi-touch actions pack into the action
    	// value.
    	final int actionCode = action & MotionEvent.ACTION_MASK;

    	switch (actionCode) {

    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_MOVE:
    	case MotionEvent.ACTION_UP:
    		// DOWN, MOVE and UP read pointer 0 only, so a MOVE with several fingers reports only
    		// the first one.
    		touchX = event.getX()/mSizeX;
    		touchY = event.getY()/mSizeY;
    		break;

    	case MotionEvent.ACTION_POINTER_DOWN:
    	case MotionEvent.ACTION_POINTER_UP:

    		// Pointer down and up read the pointer that went down or up. Any other action code, such
    		// as CANCEL, leaves the point at (0, 0) but is still passed to every widget.
    		pid = event.getActionIndex();

    		// getActionIndex gives the index of the pointer that went down or up, not its id.
    		touchX = event.getX(pid)/mSizeX;
    		touchY = event.getY(pid)/mSizeY;

    		break;
    	} // end switch

    	mThrottleFull.checkTouch(actionCode, touchX, touchY);
    	mThrottle.checkTouch(actionCode, touchX, touchY);
    	mBrake.checkTouch(actionCode, touchX, touchY);
    	mShiftAuto.checkTouch(actionCode, touchX, touchY);
    	mShiftUp.checkTouch(actionCode, touchX, touchY);
    	mShiftDown.checkTouch(actionCode, touchX, touchY);
    	mSaveShadow.checkTouch(actionCode, touchX, touchY);
    	
        return true; // indicate event was handled
    }

    /* examine the MotionEvent and log all its different factors */
    private void dumpEvent(MotionEvent event) {

    	// Indexed by the masked action code, with codes 0 to 9 covered.
    	String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
    	StringBuilder sb = new StringBuilder();
    	int action = event.getAction();
    	int actionCode = action & MotionEvent.ACTION_MASK;
    	sb.append("EVENT_ ACTION_" ).append(names[actionCode]);
    	if (actionCode == MotionEvent.ACTION_POINTER_DOWN
    			|| actionCode == MotionEvent.ACTION_POINTER_UP) {
    		// Shifting the raw action right by ACTION_POINTER_ID_SHIFT yields the packed
    		// pointer-index bits.
    		sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
    		sb.append(")" );
    	}
    	sb.append("{" + event.getX() + "," + event.getY() + "}" );
    	sb.append("[");
    	// Lists each pointer's id and integer position, separated by semicolons.
    	for (int i = 0; i < event.getPointerCount(); i++) {
    		sb.append("#" ).append(i);
    		sb.append("(pid " ).append(event.getPointerId(i));
    		sb.append(")=" ).append((int) event.getX(i));
    		sb.append("," ).append((int) event.getY(i));
    		if (i + 1 < event.getPointerCount())
    			sb.append(";" );
    	}
    	sb.append("]" );
    	Log.d("dump " + TAG, sb.toString());
    }
}
