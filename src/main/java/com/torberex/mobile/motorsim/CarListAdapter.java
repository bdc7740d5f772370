/*
 * Binds each row of a car-settings cursor to the platform's stock two-line list item. newView
 * inflates the layout once per recycled row, and bindView fills the two text views from the name
 * and description columns whose names end in the stored suffix.
 */
package com.torberex.mobile.motorsim;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Lists the car settings of a cursor, each row showing the name and description columns of the
 * given language suffix.
 */
public class CarListAdapter extends CursorAdapter {

    /**
     * Appended to "name" and "description" to pick the columns; for example "_es" makes bindView
     * read name_es and description_es.
     */
    String mDBLangSufix;

    public CarListAdapter(Context context, Cursor cursor, String dbLangSufix) {
        super(context, cursor, 0);
        mDBLangSufix = dbLangSufix;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                cursor.getString(cursor.getColumnIndex("name" + mDBLangSufix)));
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                cursor.getString(cursor.getColumnIndex("description" + mDBLangSufix)));
    }
}
