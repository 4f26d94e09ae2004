package com.dorvanor.android.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog; the month is zero-based, as in Calendar.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear 0 is January and 11 is December.
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }
}
