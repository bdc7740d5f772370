/*
 * Supplies the five configuration pages of the car setting editor to a ViewPager. The constructor
 * builds every fragment up front from the given CarSetting and unit indexes, in a fixed order:
 * engine power, gears, resistances, measurements, other. getItem, getCount and getPageTitle all
 * rely on that order. The adapter also registers itself as the pager's page change listener, so
 * any scroll state change makes each page run stopAutos.
 */
package com.torberex.mobile.motorsim;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class CarSettConfigPageAdapt extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the pages in position order. The typed fields below point at the same instances, so
     * the scroll listener can reach each one.
     */
    private List<Fragment> fragments;
    Context mContext;
    ViewPager mPager;

    ConfigPowerFragment mConfigPowerFragment;
    ConfigGearsFragment mConfigGearsFragment;
    ConfigResistFragment mConfigResistFragment;
    ConfigMeasFragment mConfigMeasFragment;
    ConfigOtherFragment mConfigOtherFragment;


    public CarSettConfigPageAdapt(Context context, FragmentManager fm,
                                  int torqueUnits, int massUnits, int areaUnits,
                                  CarSetting cs, ViewPager pager) {
        super(fm);
        mContext = context;
        fragments = new ArrayList<Fragment>();
        mPager = pager;
        // The listener is registered before the fragments exist. This works because the
        // constructor sets all five fields before it returns, and onPageScrollStateChanged
        // dereferences every one of them.
        pager.setOnPageChangeListener(this);
        // Only the power page gets the torque units, the resistance page the area units and the
        // measurement page the mass units.
        mConfigPowerFragment = ConfigPowerFragment.newInstance(torqueUnits,
                cs.mShiftRPM, cs.mMaxRPM, cs.mCurveRPM, cs.mCurvePower,
                cs.mCurveTorque, cs.mCurveLength);
        fragments.add(mConfigPowerFragment);
        mConfigGearsFragment = ConfigGearsFragment.newInstance(cs.mDifferentialRatio,
                                            cs.mGearRatios, cs.mMaxGear);
        fragments.add(mConfigGearsFragment);
        mConfigResistFragment = ConfigResistFragment.newInstance(areaUnits,
                                            cs.mCx, cs.mFrontalArea,
                                            cs.mCRoll0, cs.mCRoll1, cs.mCRoll2);
        fragments.add(mConfigResistFragment);
        mConfigMeasFragment = ConfigMeasFragment.newInstance(massUnits,
                                            cs.mMass,
                                            cs.mWheelA, cs.mWheelB, cs.mWheelC);
        fragments.add(mConfigMeasFragment);
        mConfigOtherFragment = ConfigOtherFragment.newInstance(
                                            cs.mShiftNeededTime, cs.mTransmissionEff);
        fragments.add(mConfigOtherFragment);
    }

    public Fragment getItem(int position) {
         // Returns the prebuilt instance for the position; a position outside 0 to 4 throws from
         // the list.
         return fragments.get(position);
     }

     @Override
     public int getCount() {
         return fragments.size();
     }

    @Override
    public CharSequence getPageTitle(int position){
        // Get the title, based on the position
        switch (position){
            // Titles must stay in the same order as the fragments added in the constructor; any
            // other position gets no title.
            case 0:
                return mContext.getString(R.string.ENGINE);
            case 1:
                return mContext.getString(R.string.GEARS);
            case 2:
                return mContext.getString(R.string.RESISTANCES);
            case 3:
                return mContext.getString(R.string.MEASUREMENTS);
            case 4:
                return mContext.getString(R.string.OTHER);
            default:
                return null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs on every scroll state change (idle, dragging, settling), so stopAutos reaches all
        // five pages, whichever page is shown.
        mConfigPowerFragment.stopAutos();
        mConfigGearsFragment.stopAutos();
        mConfigResistFragment.stopAutos();
        mConfigMeasFragment.stopAutos();
        mConfigOtherFragment.stopAutos();
    }
}
