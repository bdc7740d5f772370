/*
 * Serves as the app's start screen. On creation it starts loading an interstitial ad and checks
 * the year and another app's stored value to decide whether ads show. It also applies first-run
 * unit defaults, loads the last used car setting from the database, and builds the plates and
 * buttons that MainActivityUI draws. While the screen runs, a Handler loop gated by mBRun calls
 * execStep about 30 times a second to move the background light. The *BtClicked methods launch the
 * child screens, and onActivityResult folds their results back into mCarSetting and the shadow
 * fields.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {

    public final static String MY_PACKAGE_NAME = "com.torberex.mobile.motorsim";
    public final static String MY_DEVELOPER_NAME = "TorbeRex";
    public final static String OTHERAPP_PACKAGE_NAME = "com.torberex.mobile.mygreatadventure";

	/**
	 * Intent extra keys shared with the child screens; each is prefixed with the package name so
	 * it stays namespaced.
	 */
	public static final String EXTRA_CARSETTING = "com.torberex.mobile.motorsim.EXTRA_CARSETTING";
    public static final String EXTRA_CARSETTING_BCHANGED = "com.torberex.mobile.motorsim.EXTRA_CARSETTING_BCHANGED";
    public static final String EXTRA_SOUND = "com.torberex.mobile.motorsim.EXTRA_SOUND";
    public static final String EXTRA_BHAVESHADOW = "com.torberex.mobile.motorsim.EXTRA_BHAVESHADOW";
    public static final String EXTRA_SHADOW_T = "com.torberex.mobile.motorsim.EXTRA_SHADOW_T";
    public static final String EXTRA_SHADOW_S = "com.torberex.mobile.motorsim.EXTRA_SHADOW_S";
    public static final String EXTRA_SAVINGSHADOW = "com.torberex.mobile.motorsim.EXTRA_SAVINGSHADOW";
    public static final String EXTRA_SHADOWSETTINGNAME = "com.torberex.mobile.motorsim.EXTRA_SHADOWSETTINGNAME";
    public static final String EXTRA_NOADSPROMO_OPTION = "com.torberex.mobile.motorsim.EXTRA_NOADSPROMO_OPTION";
    public static final String EXTRA_DBLANGSUFIX = "com.torberex.mobile.motorsim.EXTRA_DBLANGSUFIX";
	
    static final int TRACK_LEN = 20400;
	
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them, so each
	 * must stay distinct.
	 */
	static final int SETTING_LOAD_REQUEST = 0;  // The request code
	static final int SETTING_CONFIG_REQUEST = 1;  // The request code
	static final int SETTING_CREATE_REQUEST = 2;  // The request code
	static final int RUN_REQUEST = 3;  // The request code
	static final int NOADSPROMO_REQUEST = 4;
	
	public static final String SHARED_PREFERENCES_NAME = "com.torberex.mobile.motorsim.SHARED_PREFERENCES";
	/**
	 * Preference file of the other app, opened through that app's package context in onCreate.
	 */
	public static final String SHARED_PREFERENCES_OTHERAPP_NAME = "com.torberex.mobile.mygreatadventure.SHARED_PREFERENCES";
	
	/**
	 * Unit codes stored as strings in the default preferences; for US devices,
	 * performFirstStartInits writes the second code of each pair.
	 */
	static final int PREF_SPEEDUNITS_KPH = 0;
	static final int PREF_SPEEDUNITS_MPH = 1;
	static final int PREF_TORQUEUNITS_NM = 0;
	static final int PREF_TORQUEUNITS_LBFT = 1;
	static final int PREF_MASSUNITS_KG = 0;
	static final int PREF_MASSUNITS_LB = 1;
	static final int PREF_AREAUNITS_M2 = 0;
	static final int PREF_AREAUNITS_SQFT = 1;
	
	UIButton mLoadUIBt;
	UIButton mConfigureUIBt;
    UIButton mCreateUIBt;
	UIButton mRaceUIBt;
	UIButton mPrefsUIBt;
    UIButton mInstallNewVersionBt;
    UIButton mMoreAppsUIBt;
    UIButton mShareUIBt;
    
	UIPlate mTitleUIPl;
	UIPlate mSect0UIPl;
	UIPlate mSect1UIPl;
	UIPlate mSect2UIPl;
	
	Resources mResources;
	DisplayMetrics mMetrics;
	
	private long mStartTime;
	private long mLastTime;
	private long	mSimTime;
	
	/**
	 * Cleared in onCreate only when the other app reports a value of 1 or more; checked before the
	 * interstitial is shown after a race.
	 */
	private boolean mBShowAds = true;
    private int mSound = 0;
    
	/**
	 * Persisted under NoAdsPromo_dontRemember; once it is true, the promotion screen is no longer
	 * launched when the other app is missing.
	 */
	private boolean mBNoAdsPromo_dontRemember;
	/**
	 * The other-app check and the promotion run only while the current calendar year is below this
	 * value.
	 */
	int mNoAdsPromo_untilYear = 2016;
    
	private Handler mTimerHandler;
	private Runnable mTimerRunnable;
	/**
	 * Loop gate: the runnable reposts itself only while this is true, so onPause and onStop end
	 * the loop after at most one more pending tick.
	 */
	private boolean mBRun = true;
	private int mFps = 30; 
	/**
	 * Integer division gives 1000/30 = 33 ms per frame, which is about 30.3 ticks per second.
	 */
	private long mMSecsPerFrame = 1000/mFps;
	
    /**
     * Shadow data from an earlier race, plus the name of the setting it was recorded with;
     * raceBtClicked sends the arrays only once mBHaveShadow is true.
     */
    boolean mBHaveShadow = false;
    long[] mShadowT;
    float[] mShadowS;
    String mShadowSettingName = null;
    
    CarSetting mCarSetting;
    /**
     * Holds the copy handed to the create screen, so mCarSetting is replaced only if that screen
     * returns RESULT_OK.
     */
    CarSetting mTmpCarSetting; // Used for create the setting
    /**
     * Kept in a field because the save-changes dialog listener runs after onActivityResult has
     * returned and still needs the edited setting.
     */
    Intent mResultIntent = null;
    
    
	SharedPreferences mSharedPref;
	SharedPreferences mSharedPrefOtherApp;
	int mOtherAppValue;
	
	MainActivityUI mainActivityUI;
	
	MotorSimDataSource mDataSource;
	
	/**
	 * Suffix passed to database reads; it stays empty unless the device language is Spanish, in
	 * which case it becomes _es.
	 */
	String mDBLangSufix = "";

	InterstitialAd mInterstitialAd;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
    	// Created and first loaded here. The listener loads a new ad after every close, so one can
    	// be ready for the next race return.
    	mInterstitialAd = new InterstitialAd(this);
    	mInterstitialAd.setAdUnitId(getString(R.string.interst_ad_unit_id));
    	requestNewInterstitial();
    	
    	mInterstitialAd.setAdListener(
    			new AdListener() {
    				@Override
    				public void onAdClosed() {
    					requestNewInterstitial(); 
    				}
    			});
		// Get resources
		mResources = getResources();
		
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		
		String lang = mResources.getConfiguration().locale.getLanguage();
		
		// compareTo returns 0 only for equal strings, so only the exact language code es selects
		// the suffix.
		if(lang.compareTo("es") == 0) {
			mDBLangSufix = "_es";
		}
		
		// Try to determine if we should show ads
    	mSharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	mBNoAdsPromo_dontRemember = mSharedPref.getBoolean("NoAdsPromo_dontRemember", false);
		
    	Calendar calendar = Calendar.getInstance();
    	int curYear = calendar.get(Calendar.YEAR);
		// From the year limit on, this whole block is skipped and mBShowAds keeps its default of
		// true.
		if(curYear < mNoAdsPromo_untilYear ) {
    		try {
    			// Another package's preferences are reached through its package context. If that
    			// package is not installed, createPackageContext throws NameNotFoundException and
    			// the catch may open the promotion instead.
    			mSharedPrefOtherApp = createPackageContext(OTHERAPP_PACKAGE_NAME, 0).getSharedPreferences(SHARED_PREFERENCES_OTHERAPP_NAME, Context.MODE_WORLD_READABLE);
    			// -9 is the fallback when the key is absent, which keeps ads on; any stored value
    			// of 1 or more turns them off.
    			mOtherAppValue = mSharedPrefOtherApp.getInt("nMaxStage", -9);
    			if(mOtherAppValue >= 1) {
    				mBShowAds = false;
    			}
    		} catch (PackageManager.NameNotFoundException e) {
		    	if(mBNoAdsPromo_dontRemember == false) {
		    		showOtherAppPromotion();
		    	} 
			} 
		}
		
    	// Init some defaults depending on the locale
    	checkFirstStartInits();
    	
		// Open the database connection
		mDataSource = new MotorSimDataSource(this, mSharedPref);
		
		// Get the last setting used
		int curCarSettingID = mSharedPref.getInt("curCarSettingID", 1);
		// The ID defaults to 1 when none was saved. The lookup takes the language suffix, so it
		// must run after mDBLangSufix is set above.
		mCarSetting = mDataSource.getCarsetting(curCarSettingID, mDBLangSufix);
		
		// The drawing view from the layout; every setter below depends on it being found.
		mainActivityUI = (MainActivityUI)findViewById(R.id.drawingBackground);
		
		mTitleUIPl = new UIPlate();
		mTitleUIPl.setTop(0.03f);
		mTitleUIPl.setBottom(0.12f);
		mTitleUIPl.setLeft(0.30f);
		mTitleUIPl.setRight(0.70f);
		mTitleUIPl.setLabel(getString(R.string.app_name));
		mTitleUIPl.setTextSize(0.1f);

		
		mSect0UIPl = new UIPlate();
		mSect0UIPl.setTop(0.18f);
		mSect0UIPl.setBottom(0.20f);
		mSect0UIPl.setLeft(0.40f);
		mSect0UIPl.setRight(0.60f);
		mSect0UIPl.setLabel(getString(R.string.VEHICLE_SETTINGS));
		mSect0UIPl.setTextSize(0.03f);

		mLoadUIBt = new UIButton();
		// Load, Configure and Create share the band from 0.23 to 0.33. Each is 0.14 wide, and
		// their left edges step by 0.20: 0.23, 0.43 and 0.63.
		mLoadUIBt.setTop(0.23f);
        mLoadUIBt.setBottom(0.33f);
		mLoadUIBt.setLeft(0.23f);
		mLoadUIBt.setRight(0.37f);
		mLoadUIBt.setIcon(UIButton.ICON_NONE);
		mLoadUIBt.setMode(UIButton.MODE_BUTTON);
		mLoadUIBt.setLabel(getString(R.string.LOAD));
		
		mConfigureUIBt = new UIButton();
		mConfigureUIBt.setTop(0.23f);
        mConfigureUIBt.setBottom(0.33f);
		mConfigureUIBt.setLeft(0.43f);
		mConfigureUIBt.setRight(0.57f);
		mConfigureUIBt.setIcon(UIButton.ICON_NONE);
		mConfigureUIBt.setMode(UIButton.MODE_BUTTON);
		mConfigureUIBt.setLabel(getString(R.string.CONFIGURE));

		mCreateUIBt = new UIButton();
		mCreateUIBt.setTop(0.23f);
        mCreateUIBt.setBottom(0.33f);
		mCreateUIBt.setLeft(0.63f);
		mCreateUIBt.setRight(0.77f);
		mCreateUIBt.setIcon(UIButton.ICON_NONE);
		mCreateUIBt.setMode(UIButton.MODE_BUTTON);
		mCreateUIBt.setLabel(getString(R.string.CREATE));

		mInstallNewVersionBt = new UIButton();
		// Wider band from 0.40 to 0.54, set between the vehicle-settings row and the test section.
		mInstallNewVersionBt.setTop(0.40f);
		mInstallNewVersionBt.setBottom(0.54f);
		mInstallNewVersionBt.setLeft(0.20f);
		mInstallNewVersionBt.setRight(0.80f);
		mInstallNewVersionBt.setIcon(UIButton.ICON_NONE);
		mInstallNewVersionBt.setMode(UIButton.MODE_BUTTON);
		mInstallNewVersionBt.setLabel(getString(R.string.InstallNewVersion));

		mSect1UIPl = new UIPlate();
		mSect1UIPl.setTop(0.61f);
		mSect1UIPl.setBottom(0.63f);
		mSect1UIPl.setLeft(0.40f);
		mSect1UIPl.setRight(0.60f);
		mSect1UIPl.setLabel(getString(R.string.TEST_VEHICLE));
		mSect1UIPl.setTextSize(0.03f);

		mRaceUIBt = new UIButton();
		mRaceUIBt.setTop(0.66f);
        mRaceUIBt.setBottom(0.76f);
		mRaceUIBt.setLeft(0.43f);
		mRaceUIBt.setRight(0.57f);
		mRaceUIBt.setIcon(UIButton.ICON_NONE);
		mRaceUIBt.setMode(UIButton.MODE_BUTTON);
		mRaceUIBt.setLabel(getString(R.string.RACE));

		mSect2UIPl = new UIPlate();
		mSect2UIPl.setTop(0.82f);
		mSect2UIPl.setBottom(0.84f);
		mSect2UIPl.setLeft(0.40f);
		mSect2UIPl.setRight(0.60f);
		mSect2UIPl.setLabel(getString(R.string.OPTIONS));
		mSect2UIPl.setTextSize(0.03f);

		mPrefsUIBt = new UIButton();
		mPrefsUIBt.setTop(0.87f);
        mPrefsUIBt.setBottom(0.97f);
		mPrefsUIBt.setLeft(0.43f);
		mPrefsUIBt.setRight(0.57f);
		mPrefsUIBt.setIcon(UIButton.ICON_NONE);
		mPrefsUIBt.setMode(UIButton.MODE_BUTTON);
		mPrefsUIBt.setLabel(getString(R.string.PREFERENCES));

		mMoreAppsUIBt = new UIButton();
		// More Apps and Share sit in the bottom corners from 0.88 to 0.98. They share the
		// Preferences button's vertical band but stay clear of its 0.43 to 0.57 span.
		mMoreAppsUIBt.setTop(0.88f);
        mMoreAppsUIBt.setBottom(0.98f);
        mMoreAppsUIBt.setLeft(0.02f);
        mMoreAppsUIBt.setRight(0.12f);
        mMoreAppsUIBt.setIcon(UIButton.ICON_NONE);
        mMoreAppsUIBt.setMode(UIButton.MODE_BUTTON);
        mMoreAppsUIBt.setLabel(getString(R.string.MoreApps));

        mShareUIBt = new UIButton();
        mShareUIBt.setTop(0.88f);
        mShareUIBt.setBottom(0.98f);
        mShareUIBt.setLeft(0.92f);
        mShareUIBt.setRight(0.98f);
        // Share gets an icon and no label, unlike the other buttons.
        mShareUIBt.setIcon(UIButton.ICON_SHARE);
        mShareUIBt.setMode(UIButton.MODE_BUTTON);

		mainActivityUI.setParent(this);
		mainActivityUI.setResources(mResources);
		mainActivityUI.setDisplayMetrics(mMetrics);
		
		mainActivityUI.setTitleUIPl(mTitleUIPl);
		mainActivityUI.setSect0UIPl(mSect0UIPl);
		mainActivityUI.setSect1UIPl(mSect1UIPl);
		mainActivityUI.setSect2UIPl(mSect2UIPl);
		
		mainActivityUI.setInstallNewVersionBt(mInstallNewVersionBt);
		
		mainActivityUI.setLoadUIBt(mLoadUIBt);
		mainActivityUI.setConfigureUIBt(mConfigureUIBt);
		mainActivityUI.setCreateUIBt(mCreateUIBt);
		
		mainActivityUI.setRaceUIBt(mRaceUIBt);
		mainActivityUI.setPrefsUIBt(mPrefsUIBt);
        mainActivityUI.setMoreAppsUIBt(mMoreAppsUIBt);
        mainActivityUI.setShareUIBt(mShareUIBt);
		
		// Initial light at 0.5,0.5 with color 150,70,70. This color matches what execStep computes
		// at angle 0, and the first tick overwrites it.
		mainActivityUI.setLight(0.5f, 0.5f, 150, 70, 70);

		// Each tick runs one step and reposts itself after mMSecsPerFrame. When mBRun is false the
		// tick neither steps nor reposts, so the loop ends.
		mTimerRunnable = new Runnable() {
		       @Override 
		       public void run() {
		           if(mBRun)
		           {
		        	   execStep();
		        	   mTimerHandler.postDelayed(this, mMSecsPerFrame);
		           }
		       }
		   };		
		   
		// Created on the main thread, so its posts, and with them execStep and invalidate, run on
		// the UI thread. It is first used in onStart, after onCreate.
		mTimerHandler = new Handler();
	}

	/**
	 * Builds a request that marks the device ID from resources as a test device, then starts
	 * loading; isLoaded turns true only after a load completes.
	 */
	private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(getString(R.string.testDeviceID_0))
        .build();

    	mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * The flag defaults to true when absent and is committed as false after the inits, so the
	 * defaults are written only on the first start.
	 */
	void checkFirstStartInits() {
		boolean bFirstStart = mSharedPref.getBoolean("bFirstStart", true);
		
		if(bFirstStart) {
			performFirstStartInits();
			
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putBoolean("bFirstStart", false);
			editor.commit();
		}
	}
	
	void performFirstStartInits() {
		
		// Only when the default locale's country equals the US country does it write the second
		// unit code of each pair, e.g. speedUnits becomes the string 1.
		if(Locale.getDefault().getCountry().compareTo(Locale.US.getCountry())==0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			
			editor.putString("speedUnits",Integer.toString(PREF_SPEEDUNITS_MPH));
			editor.putString("torqueUnits",Integer.toString(PREF_TORQUEUNITS_LBFT));
			editor.putString("massUnits",Integer.toString(PREF_MASSUNITS_LB));
			editor.putString("areaUnits",Integer.toString(PREF_AREAUNITS_SQFT));
			
			editor.commit();
		}
	}
	
	/**
	 * Adds the wall time since the last tick to mSimTime. onResume resets mLastTime, so time spent
	 * paused does not advance the animation.
	 */
	void execStep() {
		long curTime = System.currentTimeMillis();
		long deltaTime = curTime - mLastTime;       
		mSimTime += deltaTime;
		mLastTime = curTime;

		// One full light cycle every 15 seconds
		double angle = mSimTime / 15000.0 * 2.0 * Math.PI;
		// angle makes one full turn per 15000 ms of sim time, and the light circles 0.5,0.5 with
		// radius 0.1. At 3750 ms the angle is pi/2, giving x 0.6 and y 0.5.
		float lightY	= (float)(0.5 - 0.1*Math.cos(angle));
		float lightX	= (float)(0.5 + 0.1*Math.sin(angle));
		double amplitude = 80.0;
		// Red follows cosine and blue follows sine around 70 with amplitude 80. At angle 0 red is
		// 150 and blue 70; at pi/2 red is 70 and blue 150.
		int r 			= (int)(70.0 + amplitude * Math.cos(angle));
		int g 			= 70; 
		int b 			= (int)(70.0 + amplitude * Math.sin(angle));
		
		mainActivityUI.setLight(lightX, lightY, r, g, b);
		// Asks the view to redraw with the new light.
		mainActivityUI.invalidate();
	}
	
	/**
	 * Sends the current setting and the language suffix; the chosen setting comes back under
	 * SETTING_LOAD_REQUEST.
	 */
	public void loadBtClicked() {
		Intent intent = new Intent(this, CarSettLoadActivity.class);
		intent.putExtra(EXTRA_DBLANGSUFIX, mDBLangSufix);
		intent.putExtra(EXTRA_CARSETTING, mCarSetting);
    	startActivityForResult(intent, SETTING_LOAD_REQUEST);
	}
	
	/**
	 * The edited setting returns together with a changed flag; mCarSetting itself is replaced only
	 * if the user picks update in the dialog.
	 */
	public void configBtClicked() {
		Intent intent = new Intent(this, CarSettConfigActivity.class);
		intent.putExtra(EXTRA_CARSETTING, mCarSetting);
		intent.putExtra(EXTRA_SOUND, mSound);
    	startActivityForResult(intent, SETTING_CONFIG_REQUEST);
	}

	public void createBtClicked() {
		// Create works on a separate copy, as the config path does, so mCarSetting stays
		// unchanged until the create activity returns RESULT_OK.
		Parcel parcel = Parcel.obtain();
		// Copies the setting through a Parcel: write it, rewind to 0 so the constructor reads from
		// the start, then recycle the parcel.
		mCarSetting.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		mTmpCarSetting = new CarSetting(parcel);
		parcel.recycle();
		createSetting(mTmpCarSetting);
	}
	
	/**
	 * The race screen always receives the shadow flag; the shadow arrays and setting name are
	 * added only when an earlier race saved them.
	 */
	public void raceBtClicked() {
		Intent intent = new Intent(this, RaceActivity.class);
		intent.putExtra(EXTRA_CARSETTING, mCarSetting);
		intent.putExtra(EXTRA_SOUND, mSound);
		
		intent.putExtra(EXTRA_BHAVESHADOW, mBHaveShadow);
		if(mBHaveShadow) {
			intent.putExtra(EXTRA_SHADOW_T, mShadowT);
			intent.putExtra(EXTRA_SHADOW_S, mShadowS);
			intent.putExtra(EXTRA_SHADOWSETTINGNAME, mShadowSettingName);
		}
		
    	startActivityForResult(intent, RUN_REQUEST);
	}

	/**
	 * Preferences return no result, so this uses a plain startActivity.
	 */
	public void prefsBtClicked() {
		Intent intent = new Intent(this, PreferencesActivity.class);
    	startActivity(intent);
	}

    public void showOtherAppDetailsPage() {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the catch
            // opens the web store page instead.
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + OTHERAPP_PACKAGE_NAME)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + OTHERAPP_PACKAGE_NAME)));
        }
        
    }

    public void moreAppsBtClicked() {
        // Same two-step fallback as above, but it runs a publisher search.
        String query = "pub:" + MY_DEVELOPER_NAME;

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=" + query)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/search?q=" + query)));
        }

    }

    public void shareBtClicked() {
        String shareString = mResources.getString(R.string.IRecommend);

        // Appends this app's store page to the localized recommendation text, then offers it
        // through a chooser.
        shareString += " https://play.google.com/store/apps/details?id=" + MY_PACKAGE_NAME;

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);

        startActivity(Intent.createChooser(sharingIntent, mResources.getString(R.string.shareUsing)));
    }

	public void installNewVersionBtClicked() {
        try {
            // If no activity can open the link, the exception is swallowed and the tap does
            // nothing.
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.torberex.mobile.motorsim2")));
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    // Creates a new setting in the CarSettCreateActivity
    public void createSetting(CarSetting carSetting) {
        // Set owner to user
        carSetting.mOwner = 1;
        
        // Launch the activity to create the new setting
        Intent intent = new Intent(this, CarSettCreateActivity.class);
        // The result returns under SETTING_CREATE_REQUEST. The owner value of 1 set above is what
        // later lets the config dialog offer update, which it hides for owner 0.
        intent.putExtra(EXTRA_CARSETTING, carSetting);
    	startActivityForResult(intent, SETTING_CREATE_REQUEST);        
    }
    
    public void updateVehicleConfig() {
    	int result;
    	
		// Only a return value of 1 shows the success dialog; any other value shows the error
		// dialog.
		result = mDataSource.updateCarSetting(mCarSetting);

		if(result == 1) {
    		showMessageDialog(getString(R.string.UpdateSettOK_Title), getString(R.string.UpdateSettOK_Message));
		}
		else {
    		showMessageDialog(getString(R.string.UpdateSettER_Title), getString(R.string.UpdateSettER_Message));
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Check which request we're responding to
	    switch(requestCode) {
	    
	    // Setting loaded
	    case SETTING_LOAD_REQUEST:
	        
	    	// Make sure the request was successfull
	        if (resultCode == RESULT_OK) {
	        	if (resultIntent != null) {
	        		// The loaded setting replaces the current one, and later launches send it.
	        		mCarSetting = resultIntent.getExtras().getParcelable(EXTRA_CARSETTING);
	             }
	        }
	        break;            
	            
	    // Config activity returned
	    case SETTING_CONFIG_REQUEST:
	        
	    	// Make sure the request was successfull
	        if (resultCode == RESULT_OK) {
	        	if (resultIntent != null) {
	        		// An unchanged configuration is dropped without a message; only a change opens
	        		// the save dialog.
	        		boolean bConfigChanged = resultIntent.getExtras().getBoolean(EXTRA_CARSETTING_BCHANGED);
	        		if(bConfigChanged) { // User modiffied the config
	        			mResultIntent = resultIntent;
	        			// Show a dialog so the user select an option
	        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    			builder.setTitle(R.string.SaveSettingChangesQuest);
		    			
		    			CharSequence items[];
		    			
		        	    // Owner 0 settings get only No and Create, so which can reach 2 only for
		        	    // user-owned settings.
		        	    if (mCarSetting.mOwner == 0) {
		            	    items = new CharSequence[] {getString(R.string.NO), getString(R.string.YES_CREATE_SETT)};
		        	    }
		        	    else {
		           	 		items = new CharSequence[] {getString(R.string.NO), getString(R.string.YES_CREATE_SETT), getString(R.string.YES_UPDATE_SETT)};
		        	    }
		    			
		    			builder.setItems(items, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					// The 'which' argument contains the index position
		    					// of the selected item
		    					dialog.dismiss();
		    					switch(which) {
		    					case 0: // No
		    						// Nothing to do
		    						break;
		    					case 1: // Create
									// Create passes the edited copy to the create screen;
									// mCarSetting changes only if that screen returns RESULT_OK.
									mTmpCarSetting = mResultIntent.getExtras().getParcelable(EXTRA_CARSETTING);
		    						createSetting(mTmpCarSetting);
		    						break;
		    					case 2: // Update
	        						// Update replaces mCarSetting before saving it, so the
	        						// replacement stays in place even if the save reports an
	        						// error.
	        						mCarSetting = mResultIntent.getExtras().getParcelable(EXTRA_CARSETTING);
	        	        			updateVehicleConfig();
		    						break;
		    					default:
		    						break;
		    					}
		    				}
		    			});
		    			
		    			builder.create().show();
	        		}
	        	}
	        }
	        break;            
	           
	    // Create activity returned	    	
	    case SETTING_CREATE_REQUEST:
	    	
	    	// Make sure all went well
	    	if (resultCode == RESULT_OK && resultIntent != null) {
	        	mCarSetting = resultIntent.getExtras().getParcelable(EXTRA_CARSETTING);
	        	showMessageDialog(getString(R.string.CreateSettOK_Title), getString(R.string.CreateSettOK_Message));
	    	}
	    	else if(resultCode != RESULT_CANCELED){
	        	// RESULT_CANCELED counts as backing out and shows nothing. Any other code,
	        	// including RESULT_OK with no data, shows the error dialog.
	        	showMessageDialog(getString(R.string.CreateSettER_Title), getString(R.string.CreateSettER_Message));
	    	}
	    	break;
	    	
	    // The race activity returned
	    case RUN_REQUEST:
	        // The interstitial shows on every race return, whatever the result code, as long as
	        // ads are on and a load has finished.
	        if(mBShowAds && mInterstitialAd.isLoaded()) {
	        	mInterstitialAd.show();
	        }	        
	        
	    	if (resultCode == RESULT_OK) {
	        	if (resultIntent != null) {
	        		// The shadow is stored only when the race reports saving one, and it is tagged
	        		// with the current setting's name.
	        		boolean bSavingShadow = resultIntent.getExtras().getBoolean(EXTRA_SAVINGSHADOW);
	        		if(bSavingShadow) {
	        			mShadowT = resultIntent.getExtras().getLongArray(EXTRA_SHADOW_T);
	        			mShadowS = resultIntent.getExtras().getFloatArray(EXTRA_SHADOW_S);
	        			mShadowSettingName = mCarSetting.mName;
	        			mBHaveShadow = true;
	        		}
	        	}
	        }
	        break;            
	    case NOADSPROMO_REQUEST:
	        
	    	// Make sure the request was successfull
	        if (resultCode == RESULT_OK) {
	        	if (resultIntent != null) {
	        		// Option 0 opens the other app's page and 2 stores the don't-remember flag;
	        		// any other value, such as 1, does nothing.
	        		int option = resultIntent.getExtras().getInt(EXTRA_NOADSPROMO_OPTION);
	        		switch(option) {
	        		case 0: // download the other app
	        			showOtherAppDetailsPage();
	        			break;
	        		case 2: // don't show again
	                    SharedPreferences.Editor editor = mSharedPref.edit();
	                    // onCreate reads this flag on later starts, so the promotion is skipped.
	                    editor.putBoolean("NoAdsPromo_dontRemember", true);
	                    editor.commit();
	        			break;
	        		default:
	        			break;
	        		}
	             }
	        }	    	
	        break;

	    }
	}
	
	public void showMessageDialog(String title, String message) {
		
		AlertDialog msgDlg;
		
		// Info dialog whose single OK button only dismisses it.
		msgDlg = new AlertDialog.Builder(this).create();
    	msgDlg.setTitle(title);
    	msgDlg.setIcon(android.R.drawable.ic_dialog_info);
    	msgDlg.setMessage(message);
    	msgDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), 
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    					return;
    				}
    			}); 		    

        msgDlg.show();
        
	}
	
    public void showOtherAppPromotion() {
		Intent intent = new Intent(this, NoAdsPromoActivity.class);
    	// The user's choice comes back under NOADSPROMO_REQUEST.
    	startActivityForResult(intent, NOADSPROMO_REQUEST);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		mBRun = true;
		// Restarts the tick loop. mSimTime is not reset, so the light carries on from where it
		// stopped.
		mStartTime = System.currentTimeMillis();
		mLastTime = mStartTime;
		
		mTimerHandler.postDelayed(mTimerRunnable, mMSecsPerFrame);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The runnable sees this on its next tick and stops reposting.
		mBRun = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mBRun = true;
		// Resetting mLastTime keeps the paused interval out of the next deltaTime.
		mLastTime = System.currentTimeMillis();

		mTimerHandler.postDelayed(mTimerRunnable, mMSecsPerFrame);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mBRun = false;
	}

	@Override
	protected void onDestroy() {
		
		// Holds no teardown steps; the timer loop has already stopped through mBRun in onStop.
		cleanup();
		
		// Call superclass onDestroy
		super.onDestroy();
	}

	private void cleanup() {
	}
}
