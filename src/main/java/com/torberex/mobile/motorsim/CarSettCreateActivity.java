/*
 * Saves the current car setting as a new stored setting under a name and description typed by the
 * user. On save it inserts through MotorSimDataSource and records the new id as the current
 * setting in shared preferences. It then returns the named setting as RESULT_OK. Cancel, the back
 * key and a failed insert all return RESULT_CANCELED.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class CarSettCreateActivity extends Activity {

    CarSetting mCarSetting;
    MotorSimDataSource dataSource;
    SharedPreferences mSharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carsetting_create);
        Intent intent = getIntent();
        mSharedPref = getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        dataSource = new MotorSimDataSource(this, mSharedPref);
        // The setting to store comes from the caller's extra, which must be present, because
        // onSaveBtClicked inserts and updates it directly.
        mCarSetting = intent.getExtras().getParcelable(
                        CarSettLoadActivity.EXTRA_CARSETTING);
    }

    public void onCancelBtClicked (View view ) {
        cancel();
    }

    public void onSaveBtClicked (View view ) {
        EditText etSettingName, etSettingDesc;
        String settingName, settingDesc;
        etSettingName = (EditText) findViewById(R.id.settingName);
        settingName = etSettingName.getText().toString();
        // An empty name does nothing: the screen stays open and no result is set.
        if(settingName.compareTo("")!=0) {
            etSettingDesc = (EditText) findViewById(R.id.settingDescription);
            settingDesc = etSettingDesc.getText().toString();
            Intent data = new Intent();
            long newID = dataSource.insertCarSetting(mCarSetting, settingName, settingDesc);
            // insertCarSetting signals failure with -1; any other value is taken as the new row
            // id.
            if (newID != -1) {
                // save new id to Shared Preferences
                SharedPreferences sharedPref = getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The id is narrowed to int under the same key that CarSettLoadActivity writes
                // when the user leaves it.
                editor.putInt("curCarSettingID", (int) newID);
                editor.commit();
                // The returned setting carries the new id, name and description, so the caller
                // holds what was stored.
                mCarSetting.mID = newID;
                mCarSetting.mName = settingName;
                mCarSetting.mDescription = settingDesc;
                data.putExtra(CarSettLoadActivity.EXTRA_CARSETTING, mCarSetting);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
