/*
 * Shows a three-button screen. Each handler passes its option, 0, 1 or 2, to returnOption.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class NoAdsPromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_ads_promo);

    }

    public void option0BtClicked(View view) {
        returnOption(0);
    }


    public void option1BtClicked(View view) {
        returnOption(1);

    }

    public void option2BtClicked(View view) {
        returnOption(2);

    }

    /**
     * Returns the chosen option to the calling activity with RESULT_OK, under the extra key it
     * must read back, then closes this screen.
     */
    public void returnOption(int option){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.torberex.mobile.motorsim.EXTRA_NOADSPROMO_OPTION",
                option);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();

    }
}
