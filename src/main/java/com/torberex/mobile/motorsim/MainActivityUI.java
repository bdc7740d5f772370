/*
 * Draws a menu screen and turns touches on it into button callbacks on the owning activity. The
 * screen is a grid of small square cells lit from a movable light point, with labelled plates and
 * then buttons painted over it, each shaded with a gradient that faces the light. The activity
 * must hand over the metrics, resources, plates and buttons before the first draw, because the
 * drawing and touch code reads them without null checks. onMeasure fixes the pixel size and the
 * light's pixel position, and onSizeChanged drops the old bitmap. onDraw then repaints everything
 * into an offscreen bitmap and copies it to the screen. Plate and button bounds and touch
 * positions are all fractions of the view size.
 */
package com.torberex.mobile.motorsim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class MainActivityUI extends View  implements View.OnTouchListener {

	private final static String TAG = MainActivityUI.class.getSimpleName();

	/**
	 * Receives the click callback chosen in onTouch.
	 */
	MainActivity mMainActivity;
	
	/**
	 * View size in pixels, set by onMeasure or setSize; it is used for the grid extent, the
	 * light's pixel position and to turn touches into fractions.
	 */
	private int mSizeX, mSizeY;
	
	// Position of the light (in relative position vs view size)
	private float mLightCenterX=0.5f;
	private float mLightCenterY=0.5f;
	/**
	 * Pixel position of the light, derived from the relative position times the current size;
	 * setLight and onMeasure both recompute it.
	 */
	private float mLightCenterXPix;
	private float mLightCenterYPix;
	/**
	 * Per-channel brightness of a cell right under the light; cells further away lose up to 250
	 * from it, clamped at 0.
	 */
	private int	  mLightR;
	private int	  mLightG;
	private int	  mLightB;

	// Resources
	Resources mResources;

	// Metrics informations (needed to size the grid cells)
	DisplayMetrics mMetrics;

	// Paint for the background bitmap
	private Paint backgroundPaint;

	// The background buffer
	private Bitmap background = null;
	/**
	 * Always replaced together with the bitmap it draws into.
	 */
	private Canvas backgroundCanvas = null;

	/**
	 * mRect*Span is the cell pitch, mRect*Margin the black gap left after each cell, and
	 * mRectWidth/mRectHeight the painted cell size (span minus margin).
	 */
	int mRectWidth;
	int mRectHeight;
	int mRectXSpan;
	int mRectYSpan;
	int mRectXMargin;
	int mRectYMargin;

	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------

	public MainActivityUI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MainActivityUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainActivityUI(Context context) {
		super(context);
		init();
	}

	public void setParent(MainActivity theActivity) {
		mMainActivity = theActivity;
	}

	public void setResources(Resources theResources) {
		mResources = theResources;
	}

	/**
	 * Must run before the first draw, since the cell sizes stay zero until initRectSizes runs and
	 * the face drawing divides by the span.
	 */
	public void setDisplayMetrics(DisplayMetrics theMetrics) {
		mMetrics = theMetrics;
		initRectSizes();
	}

	public void setTitleUIPl(UIPlate theUIPlate) {
		mTitleUIPl = theUIPlate;
	}

	public void setSect0UIPl(UIPlate theUIPlate) {
		mSect0UIPl = theUIPlate;
	}

	public void setSect1UIPl(UIPlate theUIPlate) {
		mSect1UIPl = theUIPlate;
	}

	public void setSect2UIPl(UIPlate theUIPlate) {
		mSect2UIPl = theUIPlate;
	}

	public void setLoadUIBt(UIButton theUIButton) {
		mLoadUIBt = theUIButton;
	}
	
	public void setConfigureUIBt(UIButton theUIButton) {
		mConfigureUIBt = theUIButton;
	}
	
	public void setCreateUIBt(UIButton theUIButton) {
		mCreateUIBt = theUIButton;
	}

	public void setRaceUIBt(UIButton theUIButton) {
		mRaceUIBt = theUIButton;
	}
	
	public void setPrefsUIBt(UIButton theUIButton) {
		mPrefsUIBt = theUIButton;
	}

	public void setShareUIBt(UIButton theUIButton) {
		mShareUIBt = theUIButton;
	}

	public void setMoreAppsUIBt(UIButton theUIButton) {
		mMoreAppsUIBt = theUIButton;
	}

	public void setInstallNewVersionBt(UIButton theUIButton) {
		mInstallNewVersionBt = theUIButton;
	}

	void initRectSizes() {

		// A span is 3% of an inch at the horizontal density: xdpi 320 gives 9 px with a 2 px
		// margin, so cells are 7 px; xdpi 160 gives 4 px with a 1 px margin, so cells are 3 px.
		mRectXSpan = (int)((0.030)*mMetrics.xdpi);
		mRectYSpan = mRectXSpan;

		if (mMetrics.xdpi<320) {
			mRectXMargin = 1;
			mRectYMargin = 1;
		} else {
			mRectXMargin = 2;
			mRectYMargin = 2;
		}

		mRectWidth  = mRectXSpan-mRectXMargin;
		mRectHeight = mRectYSpan-mRectYMargin;
		
	}

	/**
	 * Only stores the size; it neither recomputes the light's pixel position nor survives the next
	 * onMeasure.
	 */
	void setSize(int theSizeX, int theSizeY) {
		mSizeX = theSizeX;
		mSizeY = theSizeY;
	}
	
	/**
	 * The pixel position uses whatever size is current at call time, and it is recomputed from the
	 * relative values on the next measure; nothing here triggers a redraw.
	 */
	void setLight(float lightCenterX, float lightCenterY, int LightR , int LightG , int LightB ) {
		mLightCenterX = lightCenterX;
		mLightCenterY = lightCenterY;
		mLightCenterXPix = mSizeX * lightCenterX;
		mLightCenterYPix = mSizeY * lightCenterY;
		mLightR = LightR;
		mLightG = LightG;
		mLightB = LightB;
	}
	
	UIPlate mTitleUIPl;
	UIPlate mSect0UIPl;
	UIPlate mSect1UIPl;
	UIPlate mSect2UIPl;

	// The buttons
	UIButton mLoadUIBt;
	UIButton mConfigureUIBt;
	UIButton mCreateUIBt;
	UIButton mRaceUIBt;
	UIButton mPrefsUIBt;
	UIButton mShareUIBt;
	UIButton mMoreAppsUIBt;
	UIButton mInstallNewVersionBt;

	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------
	private void init() {
		
		// get notified of user touches on the view
		setOnTouchListener(this);

		// Init the needed drawing tools
		initDrawingTools();
	}

	private void initDrawingTools() {

		backgroundPaint = new Paint();
		backgroundPaint.setFilterBitmap(true);

	}

	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------
	/** measure tell us how much place the view wants, in care we give no decision
	 * so we accept what is asked, in care the comportement is not the default one
	 * we provide our choices*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth  = chooseDimension(widthMode, widthSize);
		int chosenHeight = chooseDimension(heightMode, heightSize);

		// Storing the relative light position lets the pixel position follow every new size.
		mSizeX = chosenWidth;
		mSizeY = chosenHeight;
		mLightCenterXPix = mSizeX * mLightCenterX;
		mLightCenterYPix = mSizeY * mLightCenterY;
		setMeasuredDimension(mSizeX, mSizeY);
	}

	private int chooseDimension(int mode, int size) {
		// AT_MOST and EXACTLY take the offered size as is, and UNSPECIFIED falls back to the fixed
		// 300 px preference.
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else
			return getPreferredSize();
	}

	private int getPreferredSize() {

		return 300;
	}

	// --------------------------------------------------------------------------------------------------------------------
	// onSizeChanged is called after onMeasure
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Ok the size of the view changed...
		// create a new background bitmap to match the new size
		if (background != null) {
			// Freeing the old pixels and nulling the reference makes regenerateBackground allocate
			// a bitmap of the new size.
			background.recycle();
			background = null;
		}
		
		// repaint the background
		regenerateBackground();

		return;
	}

	private void regenerateBackground() {

		// create the bitmap if needed
		if (background == null) {
			// The bitmap takes the laid-out size from getWidth/getHeight, while the grid and faces
			// are laid out from mSizeX/mSizeY set during measure.
			background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			backgroundCanvas = new Canvas(background);
		}

		// Paint order matters: the grid first, then plates, then buttons, so each later face
		// covers whatever lies under it.
		drawTable_GRID(backgroundCanvas);
		drawPlateFace(backgroundCanvas, mTitleUIPl);
		drawPlateFace(backgroundCanvas, mSect0UIPl);
		drawPlateFace(backgroundCanvas, mSect1UIPl);
		drawPlateFace(backgroundCanvas, mSect2UIPl);
		drawButtonFace(backgroundCanvas, mInstallNewVersionBt);
		drawButtonFace(backgroundCanvas, mLoadUIBt);
		drawButtonFace(backgroundCanvas, mConfigureUIBt);
		drawButtonFace(backgroundCanvas, mCreateUIBt);
		drawButtonFace(backgroundCanvas, mRaceUIBt);
		drawButtonFace(backgroundCanvas, mPrefsUIBt);
		drawButtonFace(backgroundCanvas, mShareUIBt);
		drawButtonFace(backgroundCanvas, mMoreAppsUIBt);

	}

	// --------------------------------------------------------------------------------------------------------------------
	private void drawBackground(Canvas canvas) {

		if (background==null) {
			Log.w(TAG, "Background not created");
		} else {
			canvas.drawBitmap(background, 0, 0, backgroundPaint);
		}

	}

	// --------------------------------------------------------------------------------------------------------------------
	// Paint the board 
	@Override
	protected void onDraw(Canvas canvas) {
		// The whole background is repainted on every draw, so a light change shows on the next
		// invalidate without rebuilding the bitmap.
		regenerateBackground();
		drawBackground(canvas);
	}

	
	private void drawTable_GRID(Canvas canvas) {
		
		// Black fills the whole view first; it shows through the gaps between cells and is reused
		// for the cell corners.
		int rFill = 0; int gFill = 0; int bFill = 0;
		int rBright = mLightR; int gBright = mLightG; int bBright = mLightB;
		int dark = 250;

		Paint tmpPaint = new Paint();
		tmpPaint.setColor(Color.rgb(rFill, gFill, bFill));
		canvas.drawRect(0, 0, mSizeX, mSizeY, tmpPaint);

		// Rounding up lets a partial last column or row still be drawn: 1080 px at a 9 px span
		// gives 120 columns, while 1085 px gives 121.
		int nCols = (int) Math.ceil((double) mSizeX/(double)mRectXSpan);
		int nRows = (int) Math.ceil((double) mSizeY/(double)mRectYSpan);

		int r = 0;
		int g = 0;
		int b = 0;

		int cenX, cenY, refX, refY;
		double distToMid; double distToMidRatio;
		double maxDist;
		double applyedDark;
		
		// Half the diagonal is the reference distance. With the light centred, the corners reach a
		// ratio of about 1; with the light off-centre, far cells exceed 1 and simply clamp to
		// black.
		maxDist = Math.sqrt(mSizeX*mSizeX+ mSizeY * mSizeY);
		maxDist = maxDist/2;
		
		// cells get darker the further they are from the light center
		for (int nRow=0; nRow<nRows; nRow++) {

			for (int nCol=0; nCol<nCols; nCol++) {

				refX = nCol*mRectXSpan;
				refY = nRow*mRectYSpan;
				cenX = refX+(mRectXSpan/2);
				cenY = refY+(mRectYSpan/2);

				distToMid = Math.sqrt((cenX-mLightCenterXPix)*(cenX-mLightCenterXPix)+(cenY-mLightCenterYPix)*(cenY-mLightCenterYPix));
				distToMidRatio = distToMid/maxDist;

				// Example: with a light of 200,200,200, a cell at ratio 0.5 loses
				// ceil(250*0.5)=125 and is drawn as 75,75,75.
				applyedDark = Math.ceil( dark * distToMidRatio );
				
				r = (int) Math.max(0, (rFill+rBright)-applyedDark );
				g = (int) Math.max(0, (gFill+gBright)-applyedDark );
				b = (int) Math.max(0, (bFill+bBright)-applyedDark );

				// backColor = the current cell's back color
				tmpPaint.setColor( Color.rgb(r, g, b) );

				// Draw the rectangle in the back color
				canvas.drawRect(refX, refY, refX+mRectWidth, refY+mRectHeight, tmpPaint);

				// Tiny cells keep square corners, and cells with a span above 5 px get a 1 px
				// black dot in each corner to look rounded.
				if (mRectXSpan>5) {

					tmpPaint.setColor(Color.rgb(rFill, gFill, bFill));

					// Draw the four corners

					// top-left
					canvas.drawRect(refX,  refY , refX+1 , refY+1 , tmpPaint);

					// top-right
					canvas.drawRect(refX+mRectWidth-1 , refY , refX+mRectWidth , refY+1 , tmpPaint);

					// bottom-left
					canvas.drawRect(refX , refY+mRectHeight-1 , refX+1 , refY+mRectHeight , tmpPaint);

					// bottom-right
					canvas.drawRect(refX+mRectWidth-1 , refY+mRectHeight-1 , refX+mRectWidth , refY+mRectHeight , tmpPaint);

				}
				
				// next column
			}

			// next row
		}


		return ;
	}
	
	private void drawButtonFace(Canvas canvas, UIButton button) {

		// Bounds snap outward to whole cells. With width 1000, span 9, left 0.1 and right 0.9:
		// 100/9=11 gives sx 99, and 900/9=100 gives ex 101*9=909, so the cell holding the right
		// edge is included.
		int sRectX = ((int)(mSizeX * button.mLeft))/mRectXSpan;
		int sx = sRectX * mRectXSpan;
		int eRectX = ((int)(mSizeX * button.mRight))/mRectXSpan;
		int ex = (eRectX+1) * mRectXSpan;
		int sRectY = ((int)(mSizeY * button.mTop))/mRectYSpan;
		int sy = sRectY * mRectYSpan;
		int eRectY = ((int)(mSizeY * button.mBottom))/mRectYSpan;
		int ey = (eRectY+1) * mRectYSpan;
		
		int cx = (sx+ex)/2;
		int cy = (sy+ey)/2;
		int bWidth = ex-sx;
		// The rim width scales with view width, for example 3 px at 1000 px.
		float outLine = mSizeX * 0.003f;

		Paint p = new Paint();
		p.setFlags( Paint.ANTI_ALIAS_FLAG );
		p.setColor(0xff000011);
		Shader mShader;
		// With atan2(dx, dy), sin gives the x part and cos the y part, so the end point lies one
		// button width from the centre towards the light. A light straight above gives angle pi,
		// so the end point sits bWidth above the centre.
		double lightAngle = Math.atan2(mLightCenterXPix - cx, mLightCenterYPix - cy);

		double xDelta = cx+bWidth*Math.sin(lightAngle);
		double yDelta = cy+bWidth*Math.cos(lightAngle);

		mShader = new LinearGradient( cx, cy, (float) xDelta, (float) yDelta , 0xFF000000 ,0xFFBBBBFF , Shader.TileMode.CLAMP); // Gradient can be of different colors
		p.setShader(mShader);
		// The outer rectangle uses the brighter gradient, and the inner one, inset by outLine,
		// covers all but a rim, leaving a lit edge on the light side.
		canvas.drawRect(sx, sy, ex, ey, p);

		mShader = new LinearGradient( cx, cy, (float) xDelta, (float) yDelta , 0xFF111122 ,0xFF3333FF , Shader.TileMode.CLAMP); // Gradient can be of different colors
		p.setShader(mShader);
		canvas.drawRect(sx+outLine, sy+outLine, ex-outLine, ey-outLine, p);

		// LABEL
		p.setAntiAlias(true);
		p.setColor(0xffcccccc);
		// Label size is 3% of the view height.
		p.setTextSize(mSizeY*0.030f);
        // get a fancy font
        Typeface yourFont = Typeface.create(Typeface.SANS_SERIF , Typeface.BOLD);
        p.setTypeface(yourFont);
		p.setTextAlign(Paint.Align.CENTER);
		// Clearing the shader makes the label use the solid grey instead of the gradient.
		p.setShader(null);
		if (button.mLabel!=null) {
			canvas.drawText( button.mLabel , cx, cy+mSizeX*0.003f , p );
		}
		if (button.mIcon == UIButton.ICON_SHARE) {
			// The icon is decoded on every draw and centred on the button.
			Bitmap shareBitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_action_share);
			canvas.drawBitmap( shareBitmap, cx-shareBitmap.getWidth()/2, cy-shareBitmap.getHeight()/2 , p);
		}

		return ;
	}

	private void drawPlateFace(Canvas canvas, UIPlate plate) {

		// Same snapping to whole cells as for buttons.
		int sRectX = ((int)(mSizeX * plate.mLeft))/mRectXSpan;
		int sx = sRectX * mRectXSpan;
		int eRectX = ((int)(mSizeX * plate.mRight))/mRectXSpan;
		int ex = (eRectX+1) * mRectXSpan;
		int sRectY = ((int)(mSizeY * plate.mTop))/mRectYSpan;
		int sy = sRectY * mRectYSpan;
		int eRectY = ((int)(mSizeY * plate.mBottom))/mRectYSpan;
		int ey = (eRectY+1) * mRectYSpan;

		int cx = (sx+ex)/2;
		int cy = (sy+ey)/2;
		int bWidth = ex-sx;
		// Plates get a thinner rim than buttons: 0.1% of width.
		float outLine = mSizeX * 0.001f;

		Paint p = new Paint();
		p.setFlags( Paint.ANTI_ALIAS_FLAG );
		p.setColor(0xff000011);
		Shader mShader;
		double lightAngle = Math.atan2(mLightCenterXPix - cx, mLightCenterYPix - cy);

		double xDelta = cx+bWidth*Math.sin(lightAngle);
		double yDelta = cy+bWidth*Math.cos(lightAngle);

		mShader = new LinearGradient( cx, cy, (float) xDelta, (float) yDelta , 0xFF000000 ,0xFFBBBBFF , Shader.TileMode.CLAMP); // Gradient can be of different colors
		p.setShader(mShader);
		canvas.drawRect(sx, sy, ex, ey, p);

		mShader = new LinearGradient( cx, cy, (float) xDelta, (float) yDelta , 0xFF000011 ,0xFF111122 , Shader.TileMode.CLAMP); // Gradient can be of different colors
		p.setShader(mShader);
		canvas.drawRect(sx+outLine, sy+outLine, ex-outLine, ey-outLine, p);

		// LABEL
		p.setAntiAlias(true);
		p.setColor(0xffcccccc);
		// Each plate carries its own text size as a fraction of height.
		p.setTextSize(mSizeY*plate.mTextSize);
        // get a fancy font
        Typeface yourFont = Typeface.create(Typeface.SANS_SERIF , Typeface.BOLD);
        p.setTypeface(yourFont);
		p.setTextAlign(Paint.Align.CENTER);
		p.setShader(null);
		// Lowering the baseline by a third of the text size roughly centres the label vertically:
		// height 1000 and size 0.06 give 60 px text with its baseline 20 px below cy. Unlike
		// buttons, the label is drawn without a null check.
		canvas.drawText( plate.mLabel , cx, cy+mSizeY*(plate.mTextSize/3) , p );

		return ;
	}

	public boolean onTouch(View v, MotionEvent event) {

		// Stays 0,0 for action codes not handled below.
		float touchX = 0.0f;
		float touchY = 0.0f;

		int pointerNum = -1;

		final int action = event.getAction();

		final int actionCode;

		// Drops the pointer-index bits so secondary-pointer events match the cases below.
		actionCode = action & MotionEvent.ACTION_MASK;
		// work out the pointer id
		
		switch (actionCode) {

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_DOWN:
			// Dividing by the view size gives the same 0..1 fractions used for button bounds.
			touchX = event.getX() / mSizeX;
			touchY = event.getY() / mSizeY;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Uses the pointer encoded in the action's index bits.
			pointerNum = event.getActionIndex();

			touchX = event.getX(pointerNum) / mSizeX;
			touchY = event.getY(pointerNum) / mSizeY;

			break;

		// Other codes, such as cancel, still reach the button checks with the touch at 0,0.
		default:
			break;

		} // switch

		// Check all touch actions
		if ( mLoadUIBt.checkTouch(actionCode, touchX, touchY) ) {
			// Load
			mMainActivity.loadBtClicked();
		} else
			if ( mConfigureUIBt.checkTouch(actionCode, touchX, touchY) ) {
				// Config
				mMainActivity.configBtClicked();
			} else if ( mCreateUIBt.checkTouch(actionCode, touchX, touchY) ) {
				// Create
				mMainActivity.createBtClicked();
			} else if ( mRaceUIBt.checkTouch(actionCode, touchX, touchY) ) {
				// Race
				mMainActivity.raceBtClicked();
			} else if ( mPrefsUIBt.checkTouch(actionCode, touchX, touchY) ) {
				mMainActivity.prefsBtClicked();
			} else if ( mMoreAppsUIBt.checkTouch(actionCode, touchX, touchY) ) {
				mMainActivity.moreAppsBtClicked();
			} else if ( mShareUIBt.checkTouch(actionCode, touchX, touchY) ) {
				mMainActivity.shareBtClicked();
			} else if ( mInstallNewVersionBt.checkTouch(actionCode, touchX, touchY) ) {
				mMainActivity.installNewVersionBtClicked();
			}

		// The button checks above run in a fixed order and stop at the first one that returns
		// true, so at most one callback fires per event. Returning true for every event keeps the
		// move and up events of a gesture coming after its down.
		return true;
	}

}
