/*
 * A dialog fragment that opens a date picker on today's date and, when the user confirms, writes
 * the chosen date to the app's preferences; a cancel writes nothing.
 */
package com.mellelia.easyroadandroid;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/** Guarda la fecha elegida en "datemapa" como mes:dia:año (mes desde 1), como la lee DetalleMiRuta.guardar. */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Calendar months run from 0 to 11, hence the +1: January 15 is stored as 1:15: followed
        // by the year, with no zero padding.
        getActivity().getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE).edit()
                .putString("datemapa", (month + 1) + ":" + day + ":" + year).apply();
    }
}
