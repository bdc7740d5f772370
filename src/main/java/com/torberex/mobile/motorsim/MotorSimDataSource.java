/*
 * Stores vehicle configurations in one SQLite table, carsetting. The constructor opens a writable
 * database through MotorSimDbHelper. On first creation, the helper runs CREATE_CARSETTING_SCRIPT
 * and the six INSERT_CARSETTING_SCRIPT presets defined here. Reads return either a raw Cursor or a
 * CarSetting built from the matching row. Update and insert share
 * getContentValuesForVehicleConfig, which turns a CarSetting's numbers, curve and gear ratios into
 * column values. Lookup, update and delete find a row by its autoincrement _id, passed as a string
 * bind argument.
 */
package com.torberex.mobile.motorsim;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class MotorSimDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MotorSimDbHelper dbHelper;

    public MotorSimDataSource(Context context, SharedPreferences sharedPref) {
        dbHelper = new MotorSimDbHelper(context,sharedPref);
        // getWritableDatabase runs the helper's onCreate or onUpgrade when needed, so a fresh
        // install has the table and preset rows before any method here queries it.
        database = dbHelper.getWritableDatabase();
    }


    public Cursor getCarsettings(){
        // Returns every row and column in no guaranteed order; the caller owns the cursor and must
        // close it.
        return database.rawQuery("select * from carsetting", null);
    }


    /**
     * Returns null when no row has this _id, logging instead of throwing. dbLangSufix is only
     * passed on to the CarSetting constructor, which reads the row before the cursor is closed.
     */
    public CarSetting getCarsetting(int id, String dbLangSufix){

        CarSetting newCarSetting = null;

        String query = "select * from carsetting WHERE _id=?";

        Cursor c = database.rawQuery(query, // query
                new String[]{"" + id});

        if (!c.moveToNext()) {
            Log.d("MotorSimDataSource", "onItemClick error: moveToNext is false");
        }else{
            newCarSetting = new CarSetting(c, dbLangSufix);
        }
        c.close();

        return newCarSetting;
    }


    /**
     * Rewrites the physics columns of the row whose _id equals vc.mID and returns the number of
     * rows changed, 0 if no row has that _id. Owner, names and descriptions stay untouched because
     * the shared values do not include them.
     */
    public int updateCarSetting(CarSetting vc) {

        ContentValues values = getContentValuesForVehicleConfig(vc);

        // updating row
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { "" + vc.mID };
        return database.update("carsetting", values, whereClause, whereArgs);
    }

    /**
     * Returns the new _id, or -1 if SQLite rejects the row. Every column except _id is not null,
     * so owner and the four text columns are added to the shared values. The same name and
     * description fill both the base and _es columns.
     */
    public long insertCarSetting(CarSetting vc, String name, String description){

        // Create a new map of values, where column names are the keys
        ContentValues values = getContentValuesForVehicleConfig(vc);
        values.put("owner", vc.mOwner);
        values.put("name", name);
        values.put("name_es", name);
        values.put("description", description);
        values.put("description_es",description);


        // Insert the new row, returning the primary key value of the new row
        return database.insert(
                "carsetting",
                null,
                values);
    }

    /**
     * Returns the count of deleted rows, 0 if the id is absent; with AUTOINCREMENT a deleted id is
     * not handed out again.
     */
    public int deleteCarSetting(long id){

        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { "" + id };
        return database.delete("carsetting", whereClause, whereArgs);
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator on any device locale, so the stored text
     * always has the same number format.
     */
    public ContentValues getContentValuesForVehicleConfig(CarSetting vc){

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        // curve:
        StringBuilder curveStrBuilder = new StringBuilder();
        // Only the first mCurveLength points are written, as one flat list of rpm,power pairs. For
        // example, length 2 with rpm {0, 1090} and power {0, 21} gives
        // 0.000,0.000,1090.000,21.000, and length 0 gives an empty string.
        for(int i=0;(i<vc.mCurveLength);i++){
            if(i>0){
                curveStrBuilder.append(",");
            }
            curveStrBuilder.append(String.format(Locale.ENGLISH,"%.3f,%.3f",vc.mCurveRPM[i],vc.mCurvePower[i]));
        }

        // transmission gear ratios:
        StringBuilder gearRatiosStrBuilder = new StringBuilder();
        // Every ratio is written, rounded to two decimals, so {2.66, 1.78} becomes 2.66,1.78.
        for(int i=0;i<vc.mGearRatios.length;i++){
            if(i>0){
                gearRatiosStrBuilder.append(",");
            }
            gearRatiosStrBuilder.append(String.format(Locale.ENGLISH,"%.2f",vc.mGearRatios[i]));
        }

        values.put("curve", curveStrBuilder.toString());
        values.put("mass", vc.mMass);
        values.put("shiftRPM", vc.mShiftRPM);
        values.put("maxRPM", vc.mMaxRPM);
        values.put("shiftTime", vc.mShiftNeededTime);
        values.put("gearRatios", gearRatiosStrBuilder.toString());
        values.put("maxGear", vc.mMaxGear);
        values.put("diffRatio", vc.mDifferentialRatio);
        values.put("cx", vc.mCx);
        values.put("frontalArea", vc.mFrontalArea);
        values.put("transmEff", vc.mTransmissionEff);
        values.put("wheelA", vc.mWheelA);
        values.put("wheelB", vc.mWheelB);
        values.put("wheelC", vc.mWheelC);
        values.put("cRoll0", vc.mCRoll0);
        values.put("cRoll1", vc.mCRoll1);
        values.put("cRoll2", vc.mCRoll2);

        return values;
    }

    /**
     * Values are given by position with no column names, so their order must match
     * CREATE_CARSETTING_SCRIPT. The order is: null so _id autoincrements, owner 0, English and
     * Spanish name and description, mass, curve pairs, shiftRPM, maxRPM, shiftTime, gear ratios,
     * maxGear, diffRatio, cx, frontalArea, transmEff, wheelA, wheelB, wheelC, and cRoll0 to
     * cRoll2. Adding a table column means changing all six scripts.
     */
    public static final String INSERT_CARSETTING_SCRIPT_1 =  "insert into carsetting values (null," +
            "0,\"125hp Sedan Car\",\"Berlina de 125hp\",\"125hp Sedan Car Preset\",\"Berlina Preconfigurado con 125hp\"" +
            "                                   ,1500,\"0,0,1090, 21,2180, 47,3270, 75, " +
            "4500,108, 5450,121, 6000, 125, 6330,124, 6650,121, 7640,50 \", " +
            "6600, 7200,0.3 ,\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",5, " +
            "5.4 ,0.32 ,2.2,0.77,215,50,17,1,0.1,0.01)";

    public static final String INSERT_CARSETTING_SCRIPT_2 =  "insert into carsetting values (null," +
            "0,\"220hp GTI Car\",\"GTI de 220hp\",\"220hp GTI Car Preset\",\"GTI Preconfigurado con 220hp\"" +
            "                                               ,1500,\"0,0,1170, 36,2350, 82,3520,132, 4850,190," +
            " 5870,212, 6460, 220, 6815,219, 7160,214, 8225,142\", " +
            "6900, 7500,0.25,\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",6, " +
            "6.0 ,0.31 ,2.2,0.77,225,45,17,1,0.1,0.01)";

    public static final  String INSERT_CARSETTING_SCRIPT_3 =  "insert into carsetting values (null," +
            "0,\"344hp Sports Car\",\"Deportivo de 344hp\",\"344hp Sports Car Preset\",\"Deportivo Preconfigurado con 344hp\"" +
            "                             ,1500,\"0,0,1000, 60,2000,128,3000,198," +
            " 4000,268, 5000,335, 5500, 344, 5800,339, 6100,328, 7000,210\", " +
            "5800, 6400,0.2 ,\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",6, " +
            "4.26,0.3  ,2.2,0.77,275,40,18,1,0.1,0.01)";

    public static final  String INSERT_CARSETTING_SCRIPT_4 = "insert into carsetting values (null," +
            "0,\"650hp Super Sports Car\",\"Súper Deportivo de 650hp\",\"650hp Super Sports Car Preset\",\"Súper Deportivo Preconfigurado con 650hp\"     " +
            ",1500,\"0,0,1135,113,2270,241,3410,374, 4540,506, 5680," +
            "632, 6250, 650, 6590,640, 6930,619, 7960,396\", " +
            "7000, 7800,0.17,\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",6, " +
            "4.73,0.29 ,2.2,0.77,285,30,20,1,0.1,0.01)";

    public static final  String INSERT_CARSETTING_SCRIPT_5 = "insert into carsetting values (null," +
            "0,\"1000hp Hyper Sports Car\",\"Hiper Deportivo de 1000hp\",\"1000hp Hiper Sports Car Preset\",\"Hiper Deportivo Preconfigurado con 1000hp\" " +
            ",1500,\"0,0,1180,173,2360,370,3545,575, 4720,778, 5910,972, 6500,1000," +
            " 6855,984, 7210,952, 8280,609\", " +
            "7200, 8000,0.15,\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",6, " +
            "3.68,0.285,2.2,0.77,345,30,20,1,0.1,0.01)";

    public static final  String INSERT_CARSETTING_SCRIPT_6 = "insert into carsetting values (null," +
            "0,\"F1\",\"F1\",\"Formula One Car\",\"Coche de Fórmula 1\"" +
            "                                                                                   , 650," +
            "\"0,0,3267,143,6535,307,9815,477,13070," +
            "646,16365,807,18000, 830,18980,817,19965," +
            "791,22930,506\",19000,19500,0.10," +
            "\"0,2.66,1.78,1.30,1.0,0.74,0.6,0.5,0.43,0.39\",6," +
            "10.81,0.7  ,1.2,0.8 ,325,55,13,1,0.1,0.01)";

    /**
     * On a fresh table the six presets run in order and get _id 1 to 6. MotorSimDbHelper.onUpgrade
     * treats rows with a higher _id as user rows.
     */
    public static final  String CREATE_CARSETTING_SCRIPT =  "create table carsetting (" +
            "_id integer primary key autoincrement," +
            "owner integer not null," +
            "name text not null," +
            "name_es text not null," +
            "description text not null," +
            "description_es text not null," +
            "mass real not null," +
            "curve text not null," +
            "shiftRPM integer not null," +
            "maxRPM integer not null," +
            "shiftTime real not null," +
            "gearRatios text not null," +
            "maxGear integer not null," +
            "diffRatio real not null," +
            "cx real not null," +
            "frontalArea real not null," +
            "transmEff real not null," +
            "wheelA integer not null," +
            "wheelB integer not null," +
            "wheelC integer not null," +
            "cRoll0 real not null," +
            "cRoll1 real not null," +
            "cRoll2 real not null" +
            ")";





}
