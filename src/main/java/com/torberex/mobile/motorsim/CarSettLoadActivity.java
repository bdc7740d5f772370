/*
 * Lists the stored car settings so the user can pick one, preview it on a speed graph, or delete
 * entries through a context menu. The current setting arrives as a parcel extra, along with a
 * language suffix that selects the localized name and description columns. Tapping a row rebuilds
 * mCarSetting from that cursor row and redraws the graph. Pressing back returns the setting as
 * RESULT_OK and stores its id as curCarSettingID. The list adapter's cursor is replaced after each
 * delete and released on destroy.
 */
package com.torberex.mobile.motorsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class CarSettLoadActivity extends Activity implements AdapterView.OnItemClickListener {

    ListView carListView;
    CarListAdapter carListAdapter;
    MotorSimDataSource dataSource;
    SharedPreferences mSharedPref;

    private SpeedGraph speedGraph;
    private CarSim mCarSim;
    private CarSimInput mCarSimInput;
    private CarSimOutput mCarSimOutput;

    int mSpeedUnits = 0;

    /**
     * Appended to column names such as name and description to read the language-specific variant;
     * CarListAdapter and CarSetting receive it for the same purpose.
     */
    String mDBLangSufix;

    Resources mResources;

    /**
     * Starts as the caller's setting and is replaced on each row tap. Its mID blocks deleting the
     * selected row and is saved on back.
     */
    private CarSetting mCarSetting = null;
    /**
     * Intent and bundle keys shared with the config and create screens.
     */
    static final String EXTRA_CARSETTING =
            "com.torberex.mobile.motorsim.EXTRA_CARSETTING";
    static final String EXTRA_CARSETTING_BCHANGED =
            "com.torberex.mobile.motorsim.EXTRA_CARSETTING_BCHANGED";

    static final String EXTRA_DBLANGSUFIX =
            "com.torberex.mobile.motorsim.EXTRA_DBLANGSUFIX";

    TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carsetting_load);

        // Runs before the CarSim and speed graph setup, which read mSpeedUnits.
        initPreferenceFields();

        mResources = this.getResources();

        Intent intent = getIntent();
        mCarSetting = intent.getExtras().getParcelable(
                EXTRA_CARSETTING);
        mDBLangSufix = intent.getStringExtra(EXTRA_DBLANGSUFIX);

        mSharedPref = getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME,
                                            Context.MODE_PRIVATE);
        dataSource = new MotorSimDataSource(this, mSharedPref);
        mSharedPref.getInt("curCarSettingID", 1);
        carListView = (ListView) findViewById(R.id.carList);
        registerForContextMenu(carListView);
        // The adapter holds the cursor from getCarsettings; it is swapped after deletes and
        // released in onDestroy.
        carListAdapter = new CarListAdapter(this, dataSource.getCarsettings(),
                mDBLangSufix);
        carListView.setAdapter(carListAdapter);
        carListView.setOnItemClickListener( this );

        titleTextView = (TextView) findViewById(R.id.curCarSettingName);
        titleTextView.setText(mCarSetting.mName);

        mCarSim = new CarSim(mCarSetting, mSpeedUnits);
        mCarSimInput = new CarSimInput();
        mCarSimOutput = new CarSimOutput();

        speedGraph = (SpeedGraph) findViewById(R.id.speedGraph);
        speedGraph.setSpeedUnits(mSpeedUnits);
        speedGraph.setSpeedUnitsLabel(mResources.getStringArray(R.array.pref_speedUnits_units)[mSpeedUnits]);
        mCarSim.drawSpeedGraph(speedGraph);
    }

    void initPreferenceFields() {
        String strAux;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        strAux = sp.getString("speedUnits", "0");

        try {
            mSpeedUnits = Integer.parseInt(strAux);
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header shows the pressed row's localized name, and each string in
        // carListCntMenuOptions becomes an item whose id and order are its array index.
        if (v.getId()==R.id.carList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor cursor = (Cursor) carListView.getItemAtPosition(info.position);
            menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name" + mDBLangSufix)));
            String[] menuItems = getResources().getStringArray(R.array.carListCntMenuOptions);
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Item ids are array indexes. Only 0 is handled, as delete; any other id is consumed with
        // no action.
        int menuItemIndex = item.getItemId();
        Cursor cursor = (Cursor) carListView.getItemAtPosition(info.position);
        long listItemID = cursor.getLong(cursor.getColumnIndex("_id"));
        switch(menuItemIndex) {
            case 0:
                // The setting in use cannot be deleted, whether it is the last tapped one or the
                // one passed in; a dialog explains instead.
                if(listItemID == mCarSetting.mID) {
                    showMessageDialog(getString(R.string.CantDeleteCurSett_Title),
                            getString(R.string.CantDeleteCurSett_Message));
                }
                else {
                    dataSource.deleteCarSetting(listItemID);
                    // A fresh cursor replaces the old one, which changeCursor closes, so the list
                    // no longer shows the deleted row.
                    carListAdapter.changeCursor(dataSource.getCarsettings());
                    carListAdapter.notifyDataSetChanged();
                }
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Cursor cursor;
        cursor = (Cursor) carListView.getItemAtPosition(position);
        // Each tap reads the whole row into a new setting, then points the existing CarSim at it
        // before redrawing.
        mCarSetting = new CarSetting(cursor, mDBLangSufix);
        mCarSim.setCarSetting(mCarSetting);
        mCarSim.drawSpeedGraph(speedGraph);
        titleTextView.setText(cursor.getString(cursor.getColumnIndex("name"+mDBLangSufix)));
    }

    @Override
    protected void onDestroy() {
        // Closes the list's cursor.
        carListAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Back always returns RESULT_OK with the selected setting and persists its id, narrowed to
        // int, as the current one.
        data.putExtra(EXTRA_CARSETTING, mCarSetting);
        setResult(RESULT_OK, data);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("curCarSettingID", (int)mCarSetting.mID);
        editor.commit();
        finish();
    }

    /**
     * Shows a one-button info dialog whose button only dismisses it.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(CarSettLoadActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
