/*
 * Holds every parameter of one car setup and carries it between screens as a Parcelable. One
 * constructor fills it from a database cursor row. It reads the localized name and description
 * columns through a suffix, and parses two comma-separated text columns into the power curve and
 * gear ratio arrays. The other constructor reads a parcel in exactly the order writeToParcel
 * writes it, so any field added or moved must change both.
 */
package com.torberex.mobile.motorsim;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class CarSetting implements Parcelable {
    long mID;
    int mOwner;
    String mName;
    String mDescription;
    double mMass;
    /**
     * Number of rpm/power pairs; the three curve arrays are allocated to this length.
     */
    int mCurveLength;
    double[] mCurveRPM;
    double[] mCurvePower;
    double[] mCurveTorque;
    double mShiftRPM;
    double mMaxRPM;
    double mShiftNeededTime;
    /**
     * Fixed at ten slots; cursor parsing and unparcelling fill it in place rather than resizing
     * it.
     */
    double[] mGearRatios = new double[10];
    int mMaxGear;
    double mDifferentialRatio;
    double mCx;
    double mFrontalArea;
    double mTransmissionEff;
    int mWheelA, mWheelB, mWheelC;
    double mCRoll0, mCRoll1, mCRoll2;

    CarSetting(Cursor cursor, String dbLangSufix) {
        mID = cursor.getLong(cursor.getColumnIndex("_id"));
        mOwner = cursor.getInt(cursor.getColumnIndex("owner"));
        mName = cursor.getString(cursor.getColumnIndex("name"+dbLangSufix));
        mDescription = cursor.getString(cursor.getColumnIndex("description"+dbLangSufix));
        mMass = cursor.getDouble(cursor.getColumnIndex("mass"));
        mShiftRPM = cursor.getDouble(cursor.getColumnIndex("shiftRPM"));
        mMaxRPM = cursor.getDouble(cursor.getColumnIndex("maxRPM"));
        mShiftNeededTime = cursor.getDouble(cursor.getColumnIndex("shiftTime"));
        mMaxGear = cursor.getInt(cursor.getColumnIndex("maxGear"));
        mDifferentialRatio = cursor.getDouble(cursor.getColumnIndex("diffRatio"));
        mCx = cursor.getDouble(cursor.getColumnIndex("cx"));
        mFrontalArea = cursor.getDouble(cursor.getColumnIndex("frontalArea"));
        mTransmissionEff = cursor.getDouble(cursor.getColumnIndex("transmEff"));
        mWheelA = cursor.getInt(cursor.getColumnIndex("wheelA"));
        mWheelB = cursor.getInt(cursor.getColumnIndex("wheelB"));
        mWheelC = cursor.getInt(cursor.getColumnIndex("wheelC"));
        mCRoll0 = cursor.getDouble(cursor.getColumnIndex("cRoll0"));
        mCRoll1 = cursor.getDouble(cursor.getColumnIndex("cRoll1"));
        mCRoll2 = cursor.getDouble(cursor.getColumnIndex("cRoll2"));

        // The curve column alternates rpm and power values. For example "1000,20,2000,45" gives
        // two points, and an odd trailing value is dropped by the halving.
        String strPowerCurveArray[] = cursor.getString(cursor.getColumnIndex("curve")).split(",");
        mCurveLength = strPowerCurveArray.length/2;
        mCurveRPM = new double[mCurveLength];
        mCurvePower = new double[mCurveLength];
        mCurveTorque = new double[mCurveLength];
        try {
            int i;
            // A bad number stops the loop. Entries from that point on keep the zero of a new
            // array, and only a debug log records it.
            for (i = 0; i < mCurveLength; i++) {
                mCurveRPM[i] = Double.parseDouble(strPowerCurveArray[i*2]);
                mCurvePower[i] = Double.parseDouble(strPowerCurveArray[i*2+1]);
                if(mCurvePower[i] < 1) // Power below 1 is treated as zero torque
                    mCurveTorque[i] = 0.0;
                else
                    mCurveTorque[i] = mCurvePower[i]*0.7457*60*1000/(mCurveRPM[i]*2*Math.PI);
            }
        }
        catch(Exception e) {
            Log.d("CarSetting", "initFromCursor: parseDouble exception (power curve)");
        }

        String strGearArray[] = cursor.getString(cursor.getColumnIndex("gearRatios")).split(",");
        try {
            int i;
            // Ratios fill from index 0. An eleventh entry overflows the ten slots and is caught by
            // the same handler, so the first ten stay set.
            for (i = 0; i < strGearArray.length; i++) {
                mGearRatios[i] = Double.parseDouble(strGearArray[i]);
            }
        }
        catch(Exception e) {
            Log.d("CarSetting", "initFromCursor: parseDouble exception (gear ratios)");
        }
    }

    CarSetting(Parcel in) {
        mID = in.readLong();
        mOwner = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        mMass = in.readDouble();

        // The length is read first so each curve array matches what was written, since
        // Parcel.readDoubleArray needs the destination length to equal the stored one.
        mCurveLength = in.readInt();
        mCurveRPM = new double[mCurveLength];
        in.readDoubleArray(mCurveRPM);
        mCurvePower = new double[mCurveLength];
        in.readDoubleArray(mCurvePower);
        mCurveTorque = new double[mCurveLength];
        in.readDoubleArray(mCurveTorque);
        mShiftRPM = in.readDouble();
        mMaxRPM = in.readDouble();
        mShiftNeededTime = in.readDouble();
        // Reads into the ten-slot array from the field initializer, so the gear array that was
        // written must also have ten entries.
        in.readDoubleArray(mGearRatios);
        mMaxGear = in.readInt();
        mDifferentialRatio = in.readDouble();
        mCx = in.readDouble();
        mFrontalArea = in.readDouble();
        mTransmissionEff = in.readDouble();
        mWheelA = in.readInt();
        mWheelB = in.readInt();
        mWheelC = in.readInt();
        mCRoll0 = in.readDouble();
        mCRoll1 = in.readDouble();
        mCRoll2 = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mID);
        out.writeInt(mOwner);
        out.writeString(mName);
        out.writeString(mDescription);
        out.writeDouble(mMass);
        // The length goes ahead of the curve arrays so the parcel constructor can size them before
        // reading.
        out.writeInt(mCurveLength);
        out.writeDoubleArray(mCurveRPM);
        out.writeDoubleArray(mCurvePower);
        out.writeDoubleArray(mCurveTorque);
        out.writeDouble(mShiftRPM);
        out.writeDouble(mMaxRPM);
        out.writeDouble(mShiftNeededTime);
        out.writeDoubleArray(mGearRatios);
        out.writeInt(mMaxGear);
        out.writeDouble(mDifferentialRatio);
        out.writeDouble(mCx);
        out.writeDouble(mFrontalArea);
        out.writeDouble(mTransmissionEff);
        out.writeInt(mWheelA);
        out.writeInt(mWheelB);
        out.writeInt(mWheelC);
        out.writeDouble(mCRoll0);
        out.writeDouble(mCRoll1);
        out.writeDouble(mCRoll2);
    }

    /**
     * Lets Android rebuild a CarSetting from a parcel, as happens when the activities read
     * EXTRA_CARSETTING.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CarSetting createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public CarSetting[] newArray(int size) {
            return new CarSetting[size];
        }
    };

    private static CarSetting readFromParcel(Parcel in) {
        CarSetting cs = new CarSetting(in);
        return cs;
    }
}
