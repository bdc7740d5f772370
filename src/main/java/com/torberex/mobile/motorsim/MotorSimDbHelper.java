package com.torberex.mobile.motorsim;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * MotorSim Sqlite Helper
 */
public class MotorSimDbHelper extends SQLiteOpenHelper {

    SharedPreferences mSharedPref;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "CarSim.db";

    public MotorSimDbHelper(Context context, SharedPreferences sharedPref) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mSharedPref = sharedPref;
    }
    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        createDB(db);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the target version is checked. Any older database moving to 2 gets the owner
        // update. A new DATABASE_VERSION with no matching case throws, so each bump needs its own
        // case.
        switch(newVersion){
            case 2:
                // Settings added after the six presets belong to the user
                db.execSQL("Update carsetting set owner=1 where _id>6");
                break;
            default:
                // throw exception:
                throw new IllegalStateException("onUpgrade() with unknown newVersion" + newVersion);

        }


    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades keep the existing data unchanged
    }

    /**
     * The seed inserts must follow table creation. They yield ids 1 to 6, which onUpgrade relies
     * on with _id>6.
     */
    public void createDB(SQLiteDatabase db){
        // 1. Create schema
        db.execSQL(MotorSimDataSource.CREATE_CARSETTING_SCRIPT);

        // 2. Insert initial data:

        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_1);
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_2);
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_3);
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_4);
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_5);
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_6);

        SharedPreferences.Editor editor = mSharedPref.edit();
        // In a fresh table the first seed row always gets _id 1.
        editor.putInt("curCarSettingID", 1); //1-First setting...
        editor.commit();

    }




}
