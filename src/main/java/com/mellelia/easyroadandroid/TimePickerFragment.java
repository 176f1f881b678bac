/*
 * A dialog fragment that opens a 24-hour time picker at the current time and, when the user
 * confirms, stores the choice in the app's preferences.
 */
package com.mellelia.easyroadandroid;

import android.app.Dialog;
import android.content.Context;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/** Guarda la hora elegida en "timemapa" como hora:minuto (24 h), como la lee DetalleMiRuta.guardar. */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Neither field is padded: 7:45 is stored as 7:45 and 7:05 as 7:5, so a reader must split
        // on the colon rather than rely on fixed widths.
        getActivity().getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE).edit()
                .putString("timemapa", hourOfDay + ":" + minute).apply();
    }
}
