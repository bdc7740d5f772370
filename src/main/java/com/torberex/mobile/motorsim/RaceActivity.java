/*
 * Runs one race of the car simulation. onCreate reads the car setting and the optional shadow
 * recording from the launching Intent, builds the gauges, pedals, shift buttons and two road bars,
 * and gives them to the RaceActivityUI view. It then starts CarSim and the motor sound. A Handler
 * calls execStep once per frame: each step copies widget values into CarSimInput, runs the
 * simulator, and pushes CarSimOutput back into the gauges, road bars and sounds, recording
 * distance against time on track 0. Pressing back returns the recorded arrays to the caller when
 * the save toggle is on.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class RaceActivity extends Activity {

	/**
	 * Gates the frame loop: the runnable runs a step and reposts itself only while this is true.
	 */
	private boolean mBRun = true;   
	
	private int mFps = 30;
	/**
	 * Computed once from the initial mFps with integer division, so 30 fps gives 33 ms, about 30.3
	 * real frames per second; changing mFps later does not change this.
	 */
	private long mMSecsPerFrame = 1000/mFps;

	private int mSound = 0;
	private float mGlobalVolume = 0.2f;
	
	/**
	 * Reset to the GO moment in checkReadyGo, so mSimTime counts from creation until GO and then
	 * restarts near zero.
	 */
	private long mStartTime; 
	private long mLastTime;
	private long mSimTime; 

	private boolean mBTitleShowed = false;
	private boolean mBReadyShowed = false;
	private boolean mBGoShowed = false;
	/**
	 * Last gear shown; the gear clock is only updated when the simulator reports a different gear.
	 */
	private int mNGear = 0;
	
	DisplayMetrics mMetrics;

	private Handler mTimerHandler;
	private Runnable mTimerRunnable;
	
	boolean mBHaveShadow;
	String mShadowSettingName;
	MediaPlayer mMediaPlayer_Ready;
	MediaPlayer mMediaPlayer_Shift;

	int mTrackLen = MainActivity.TRACK_LEN;
	/**
	 * For track 0 this is the next write index; for track 1 it is the cached read index used by
	 * getTrackValue.
	 */
	int[] mTrackPos = {0, 0};   //TrackPosition for main track and shadow track
	/**
	 * Row 0 is the recording being made and row 1 is the shadow from the Intent; row 1 stays null
	 * without a shadow.
	 */
	long[][] mTrackT;
	float[][] mTrackS;
	Toast mToast;
	Context mContext;
	
	private CarSetting mCarSetting;
	private CarSim mCarSim;
	private CarSimInput mCarSimInput;
	private CarSimOutput mCarSimOutput;
	
	private RaceActivityUI mRaceActivityUI;
	
	private UIClock mSpeedoMeter;
	private UIClock mRPMMeter;
	private UIClock mGearClock;
	private UIButton mThrottleFull;
	private UIAnalogic mThrottle;
	private UIAnalogic mBrake;
	private UIButton mShiftAuto;
	private UIButton mShiftUp;
	private UIButton mShiftDown;
	private UIRoad mRoad0;
	private UIRoad mRoad1;
	private UIButton mSaveShadow;

	UnitsTranslator mUnitsTranslator;
	int mSpeedUnits = 0;
	Resources mResources;
	
	MotorSound mMotorSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run);

		// Must run before the UnitsTranslator and CarSim are built, since both take mSpeedUnits.
		initPreferenceFields();
		
		mResources = getResources();
		
		mUnitsTranslator = new UnitsTranslator();
		mUnitsTranslator.setSpeedUnits(mSpeedUnits);
		
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		
		mContext = getApplicationContext();
		
		Intent intent = getIntent();
		mSound = intent.getIntExtra(MainActivity.EXTRA_SOUND, 0);
		// Requires the Intent to carry extras; getExtras() is dereferenced directly.
		mCarSetting = intent.getExtras().getParcelable(MainActivity.EXTRA_CARSETTING);
		mBHaveShadow = intent.getBooleanExtra(MainActivity.EXTRA_BHAVESHADOW, false);
		
		if (mBHaveShadow)
			mShadowSettingName = intent.getStringExtra(MainActivity.EXTRA_SHADOWSETTINGNAME);

		initTracks(intent);
		
		mMediaPlayer_Ready = MediaPlayer.create(this, R.raw.beep_07);
		mMediaPlayer_Shift = MediaPlayer.create(this, R.raw.button_28);
 
		mCarSim = new CarSim(mCarSetting, mSpeedUnits);
		mCarSimInput = new CarSimInput();
		mCarSimOutput = new CarSimOutput();
		
		//Set MaxVel to a next multiple of 20;
		int speedoMaxVel = (int)(Math.ceil(mUnitsTranslator.mpsToUnits(mCarSim.calcMaxVel_SIM())/20.0)*20.0);
	
		// The speed and RPM dials share height and radius and sit at 0.295 and 0.705, mirrored
		// about 0.5, where the small gear clock is.
		mSpeedoMeter = new UIClock();
		mSpeedoMeter.setCX(0.295f);
		mSpeedoMeter.setCY(0.5f);
		mSpeedoMeter.setRadius(0.2f);
		mSpeedoMeter.setRimCircle(0.02f);
		mSpeedoMeter.setRimShadow(0.01f);
		mSpeedoMeter.setMinValue(0);
		mSpeedoMeter.setMaxValue(speedoMaxVel);
		mSpeedoMeter.setSweepAngle(270);
		mSpeedoMeter.setStepTextDiv(1);
		mSpeedoMeter.setStepA(20);
		mSpeedoMeter.setStepB(10);
		mSpeedoMeter.setStepC(5);
		mSpeedoMeter.setLabel(mResources.getStringArray(R.array.pref_speedUnits_units)[mSpeedUnits]);

		mRPMMeter = new UIClock();
		mRPMMeter.setCX(0.705f);		
		mRPMMeter.setCY(0.5f);
		mRPMMeter.setRadius(0.2f);
		mRPMMeter.setRimCircle(0.02f);
		mRPMMeter.setRimShadow(0.01f);
		mRPMMeter.setMinValue(0);
		//Set MaxRPM to a next multiple of 1000;
		mRPMMeter.setMaxValue((int)Math.ceil(mCarSetting.mMaxRPM/1000.0)*1000);
		mRPMMeter.setSweepAngle(270);
		mRPMMeter.setStepTextDiv(1000);
		mRPMMeter.setStepA(1000);
		mRPMMeter.setStepB(200);
		mRPMMeter.setLabel("RPM");

		mGearClock = new UIClock();
		mGearClock.setCX(0.5f);		
		mGearClock.setCY(0.25f);
		mGearClock.setRadius(0.03f);
		mGearClock.setRimCircle(0.06f);
		mGearClock.setRimShadow(0.03f);
		
		mThrottleFull = new UIButton();
		mThrottleFull.setTop(0.15f);
		mThrottleFull.setBottom(0.25f);
		mThrottleFull.setLeft(0.93f);
		mThrottleFull.setRight(0.99f);
		mThrottleFull.setBgColor(0xFF333355);
		mThrottleFull.setIcon(UIButton.ICON_NONE);
		mThrottleFull.setMode(UIButton.MODE_TOGGLE);
		mThrottleFull.setLabel(getString(R.string.Full_Throttle));
		mThrottleFull.setValue(0);
		
		mThrottle = new UIAnalogic();
		mThrottle.setMode(UIAnalogic.MODE_UP);
		mThrottle.setColor(Color.BLUE);		
		mThrottle.setTop(0.325f);
		mThrottle.setBottom(0.825f);
		mThrottle.setLeft(0.93f);
		mThrottle.setRight(0.99f);
		mThrottle.setLabel(getString(R.string.Throttle));	

		mBrake = new UIAnalogic();
		mBrake.setMode(UIAnalogic.MODE_DOWN);
		mBrake.setColor(0xFF888888);
		mBrake.setTop(0.85f);
		mBrake.setBottom(0.95f);
		mBrake.setLeft(0.93f);
		mBrake.setRight(0.99f);
		mBrake.setLabel(getString(R.string.Brake));	
		
		mShiftAuto = new UIButton();
		mShiftAuto.setTop(0.15f);
		mShiftAuto.setBottom(0.25f);
		mShiftAuto.setLeft(0.01f);
		mShiftAuto.setRight(0.07f);
		mShiftAuto.setBgColor(0xFF333355);
		mShiftAuto.setIcon(UIButton.ICON_NONE);
		mShiftAuto.setMode(UIButton.MODE_TOGGLE);
		mShiftAuto.setLabel(getString(R.string.Auto));
		// Automatic shifting starts switched on; its value is passed to the simulator each frame
		// as autoShift.
		mShiftAuto.setValue(1);
		
		mShiftUp = new UIButton();
		mShiftUp.setTop(0.45f);
		mShiftUp.setBottom(0.55f);
		mShiftUp.setLeft(0.01f);
		mShiftUp.setRight(0.07f);
		mShiftUp.setBgColor(0xFF333355);
		mShiftUp.setIcon(UIButton.ICON_SHIFTUP);
		mShiftUp.setMode(UIButton.MODE_BUTTON);
		mShiftUp.setLabel(getString(R.string.Shift));	
		
		mShiftDown = new UIButton();
		mShiftDown.setTop(0.6f);
		mShiftDown.setBottom(0.7f);
		mShiftDown.setLeft(0.01f);
		mShiftDown.setRight(0.07f);
		mShiftDown.setBgColor(0xFF333355);
		mShiftDown.setIcon(UIButton.ICON_SHIFTDOWN);
		mShiftDown.setMode(UIButton.MODE_BUTTON);
		mShiftDown.setLabel(getString(R.string.Shift));	
		
		mRoad0 = new UIRoad();
		mRoad0.setTop(0.f);
		mRoad0.setBottom(0.04f);
		mRoad0.setLeft(0.0f);
		mRoad0.setRight(1.f);
		mRoad0.setColor(0xFF2222FF);
		
		mRoad1 = new UIRoad();
		mRoad1.setTop(0.038f);
		mRoad1.setBottom(0.078f);
		mRoad1.setLeft(0.0f);
		mRoad1.setRight(1.f);
		mRoad1.setColor(0xFF8888FF);
		
		mSaveShadow = new UIButton();
		mSaveShadow.setTop(0.9f);
		mSaveShadow.setBottom(0.95f);
		mSaveShadow.setLeft(0.43f);
		mSaveShadow.setRight(0.57f);
		mSaveShadow.setBgColor(0xFF333355);
		mSaveShadow.setIcon(UIButton.ICON_NONE);
		mSaveShadow.setMode(UIButton.MODE_TOGGLE);
		mSaveShadow.setLabel(getString(R.string.SaveShadowOnExit));
		mSaveShadow.setValue(0);
		
		// The widgets are shared by reference, so execStep changes their values and the view
		// redraws them after invalidate().
		mRaceActivityUI = (RaceActivityUI) findViewById(R.id.carUI);		
		mRaceActivityUI.setDisplayMetrics(mMetrics);
		mRaceActivityUI.setSpeedoMeter(mSpeedoMeter);
		mRaceActivityUI.setRPMMeter(mRPMMeter);	
		mRaceActivityUI.setGearClock(mGearClock);
		mRaceActivityUI.setThrottleFull(mThrottleFull);
		mRaceActivityUI.setThrottle(mThrottle);	
		mRaceActivityUI.setBrake(mBrake);	
		mRaceActivityUI.setShiftAuto(mShiftAuto);
		mRaceActivityUI.setShiftUp(mShiftUp);
		mRaceActivityUI.setShiftDown(mShiftDown);
		mRaceActivityUI.setRoad0(mRoad0);
		mRaceActivityUI.setRoad1(mRoad1);
		mRaceActivityUI.setSaveShadow(mSaveShadow);
		mRaceActivityUI.setBHaveShadow(mBHaveShadow);
		
		mRaceActivityUI.setVelUnitsLabel(mResources.getStringArray(R.array.pref_speedUnits_units)[mSpeedUnits]);
		
		// Reposts itself each frame while mBRun is true. onStop clears mBRun and removes the
		// pending tick, and onStart posts it again.
		mTimerRunnable = new Runnable() {
			@Override
			public void run() {
				if (mBRun) {
					execStep();
					mTimerHandler.postDelayed(this, mMSecsPerFrame);
				}
			}
		};
		
		// Created on the thread running onCreate, so every execStep runs on the main thread with
		// the widgets.
		mTimerHandler = new Handler();
		
		mStartTime = System.currentTimeMillis();
		mSimTime = 0;
		// Starting mLastTime at creation keeps the first frame's deltaTime to the real time since
		// onCreate.
		mLastTime = mStartTime;
		
		mCarSim.startSim(); 

		mMotorSound = new MotorSound(this, getFilesDir(), mResources);
		if (!mMotorSound.init())
			finish();
		
		mMotorSound.startAudio();
	}

	void initPreferenceFields() {
		
		 // speedUnits is stored as a string; a value that doesn't parse as an integer leaves
		 // mSpeedUnits at 0.
		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 
		 String strAux;
		 strAux = sharedPrefs.getString("speedUnits", "0");
		 try {
			 mSpeedUnits = Integer.parseInt(strAux);
		 }
		 catch(Exception e) {}
		 
	}

	/**
	 * Row 0 gets zero-filled arrays; slots never written keep time 0, which getTrackValue treats
	 * as the end of a recording when it is replayed later as a shadow.
	 */
	void initTracks(Intent intent){
		
		mTrackT = new long[2][];
		mTrackT[0] = new long[mTrackLen];
		mTrackS = new float[2][];
		mTrackS[0] = new float[mTrackLen];
		
		if (mBHaveShadow)
		{
			mTrackT[1] = intent.getLongArrayExtra(MainActivity.EXTRA_SHADOW_T);
			mTrackS[1] = intent.getFloatArrayExtra(MainActivity.EXTRA_SHADOW_S);
		}
	}
	
	
	void execStep()	{
		
		float deltaTime;
		long curTime = System.currentTimeMillis();
		
		// A gap over one second, such as after the activity was stopped, skips the step and only
		// resyncs mLastTime. After a five-second pause the next tick then steps about 33 ms
		// instead of five seconds.
		if (curTime-mLastTime>1000)
			mLastTime = curTime;
		else {
			deltaTime = (curTime-mLastTime)*0.001f;
			// Runs before mSimTime is updated, so the READY and GO checks see the previous frame's
			// time.
			checkReadyGo(curTime);		
			mLastTime = curTime;
			mSimTime = curTime-mStartTime;

			//UPDATE MOTOR SOUND
			mMotorSound.setPitch((float)(mCarSimOutput.RPM*3.0/6000.0));		
			// Fades the volume in: at 250 ms it is 0.2 × 0.5 = 0.1, and from 500 ms it is the full
			// 0.2. Because mStartTime is reset at GO, the fade repeats from near zero just after
			// GO.
			if (curTime-mStartTime<=700)
				mMotorSound.setVolume(mGlobalVolume * Math.min(1.f, (float)(curTime-mStartTime)/500.f));

			mCarSimInput.deltaTime = deltaTime;
			
			// Full throttle overrides the slider and also moves the slider to full, so it shows on
			// screen.
			if (mThrottleFull.mValue == 1) {
				mCarSimInput.throttleValue = 1.0;
				mThrottle.mValue = 1.f;
			} else 				
				mCarSimInput.throttleValue = mThrottle.mValue;
			
			mCarSimInput.brakeValue = mBrake.mValue;
			
			// Shifting is blocked until GO.
			if (mBGoShowed)
				mCarSimInput.shiftValue = mShiftUp.mValue - mShiftDown.mValue;
			else
				mCarSimInput.shiftValue = 0;
			
			// Shift buttons act once: clearing them after they are read makes one press shift one
			// gear.
			mShiftUp.mValue = 0;
			mShiftDown.mValue = 0;
			
			mCarSimInput.autoShift = mShiftAuto.mValue;

			mCarSim.simStep(mCarSimInput, mCarSimOutput);
			
			// The road bars and the recording only advance after GO, when mSimTime has restarted
			// from the GO moment.
			if (mBGoShowed) {
				mRoad0.setValue((float)mCarSimOutput.s); 
				if (mBHaveShadow)
					mRoad1.setValue(getTrackValue(1, mSimTime));

				saveTrackValue(0, mSimTime, (float)mCarSimOutput.s);
			}
			
			mSpeedoMeter.setValue(mUnitsTranslator.mpsToUnits(mCarSimOutput.vel)); 
			mRPMMeter.setValue(mCarSimOutput.RPM);
			
			// A MediaPlayer that is playing is stopped and prepared again before start, so quick
			// shifts restart the sound from the beginning.
			if (mCarSimOutput.mBShift)
			{
				if (mMediaPlayer_Shift.isPlaying())
				{
					mMediaPlayer_Shift.stop();
					try { mMediaPlayer_Shift.prepare(); } 
					catch (Exception e) {Log.d("execStep", "Error: Media Player (shift) couldn't be prepared"); }
				}
				mMediaPlayer_Shift.start();
			}
			
			if (mNGear != mCarSimOutput.nGear)
			{
				mNGear = mCarSimOutput.nGear; 
				mGearClock.setValue(mNGear);
			}
			
			// Requests a redraw of the view with the values set above.
			mRaceActivityUI.invalidate();
		}
	}

	/**
	 * Scans forward from the last cached index, so successive calls must pass non-decreasing t.
	 * Returns -1 if the times are not ascending, and the last sample if t is past every entry or
	 * past the recorded part, whose unrecorded slots hold time 0.
	 */
	float getTrackValue(int nTrack, long t){

		if (mBHaveShadow){ 
	
			int i = mTrackPos[nTrack];
			long[] trackT = mTrackT[nTrack];
			float[] trackS = mTrackS[nTrack];
			float s;
			
		    while(i<mTrackLen)
			{
				if (i>0 && trackT[i] < trackT[i-1])
				{	
					// A time of 0 ends the recorded part: t is past its last sample
					if (trackT[i] == 0)
						return trackS[i-1];
					//Times out of order, the track is not valid
					return -1;
				}	
				else
				{
					// The first entry at or after t bounds t from above; the entry before it,
					// below t, bounds it from below.
					if (trackT[i] >= t)
					{
						// If even the first sample is at or after t, its distance is returned
						// without interpolation.
						if (i<1)
							s = trackS[0];
						else 
							s = interpolateTrackValue(t, trackT[i-1], trackT[i], trackS[i-1], trackS[i]);
						
						// Caches the index so the next call with a later t resumes here instead of
						// rescanning.
						mTrackPos[nTrack] = i;
						return s;
					}
					else
					{
						i++;
					}
				}
			}
			// Reached only when every slot is in order and earlier than t.
			return trackS[mTrackLen-1];
		} else {
			return 0;
		}
	}
	
	/**
	 * Linear interpolation. Example: t=150 between (100, 10) and (200, 30) gives a ratio of 0.5
	 * and a distance of 20.
	 */
	float interpolateTrackValue(long t, long t0, long t1, float s0, float s1) {
		
		float ratio = (float)(t-t0)/(t1-t0);
		return (s1-s0)*ratio + s0;
		
	}
	
	/**
	 * Appends at the next index; once mTrackLen samples are stored, further calls are dropped
	 * without notice.
	 */
	void saveTrackValue(int nTrack, long t, float s){
		
		int i = mTrackPos[nTrack];
		
		if (i<mTrackLen)
		{
			mTrackT[nTrack][i] = t;
			mTrackS[nTrack][i] = s;
			mTrackPos[nTrack] = i+1;
		}
		
	}
	
	/**
	 * Timeline: the title toast on the first step, READY once mSimTime passes 2500 ms, and GO once
	 * it passes 5000 ms. Each appears once, guarded by its flag.
	 */
	void checkReadyGo(long curTime){
		if (!mBTitleShowed) {
			CharSequence text;
			if (!mBHaveShadow)
				text = getString(R.string.Setting) + ": " + mCarSetting.mName;
			else 
				text = getString(R.string.Setting) + ": " + mCarSetting.mName + "\n" + getString(R.string.Shadow) + ": " + mShadowSettingName;
			
			int duration = Toast.LENGTH_SHORT;
			mToast = Toast.makeText(mContext, text, duration);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			mBTitleShowed = true;
		}

		if (!mBReadyShowed && mSimTime>2500)
		{
			CharSequence text = getString(R.string.READY);
			int duration = Toast.LENGTH_SHORT;
			mToast = Toast.makeText(mContext, text, duration);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			mMediaPlayer_Ready.start();
			mBReadyShowed = true;
		}
		
		if (!mBGoShowed && mSimTime>5000){
			CharSequence text = getString(R.string.GO);
			int duration = Toast.LENGTH_SHORT;
			mToast = Toast.makeText(mContext, text, duration);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			mBGoShowed = true;
			// If throttle is held at GO, an upshift is queued. execStep sends it to the simulator
			// in the same frame, because mBGoShowed is already true when the shift value is read.
			if (mThrottle.mValue>0)
				mShiftUp.mValue = 1;
			// Restarts the time base, so recorded track times and the shadow replay count from GO.
			mStartTime = curTime;
		}		 
	}


    @Override
    protected void onStart() {

        super.onStart();
        mBRun = true;
        
        // Posts the first tick. onResume only sets mBRun and does not post, so the loop restarts
        // only through onStart.
        mTimerHandler.postDelayed(mTimerRunnable, mMSecsPerFrame);
        
    }


    @Override
    protected void onResume() {
        super.onResume();
        mMotorSound.startAudio();
        mBRun = true;
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        mMotorSound.stopAudio();
    }


    @Override
    protected void onStop() {
        super.onStop();
        mMotorSound.stopAudio();
        mBRun = false;
        // Clearing mBRun and removing the pending tick both stop the loop, even for a run already
        // queued.
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }


    @Override
    protected void onDestroy() {
        mMotorSound.stopAudio();
        cleanup();
        super.onDestroy();
    }


    private void cleanup() {
        mMotorSound.stopAudio();
        mMotorSound.release();
        mMediaPlayer_Ready.release();
        // Releases both players, so they are not used after onDestroy.
        mMediaPlayer_Shift.release();
    }

    @Override
    public void onBackPressed() {
    	
    	// The toggle's value 1 means the user asked to keep this run as a shadow.
    	boolean bSaveShadow =  mSaveShadow.mValue==1;
    	mToast.cancel();
    	Intent data = new Intent();
        data.putExtra(MainActivity.EXTRA_SAVINGSHADOW, bSaveShadow);
        if (bSaveShadow) {
        	// The arrays are returned at full length, including unwritten slots with time 0, which
        	// mark the end of the recording on replay.
        	data.putExtra(MainActivity.EXTRA_SHADOW_S, mTrackS[0]);
        	data.putExtra(MainActivity.EXTRA_SHADOW_T, mTrackT[0]);
        }
        setResult(RESULT_OK, data);
    	
    	this.finish();
    }    
}
