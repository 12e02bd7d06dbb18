/*
 * Shows the platform time picker preset to a given hour and minute and reports the picked time
 * through the Result callback. create stores the title, start time and callback in fields, and
 * onCreateDialog reads them to build the TimePickerDialog, so create must be used before the
 * fragment is shown.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class HourDialogFragment extends DialogFragment {
    public interface Result {
        void hourDialogClosed(boolean completed, int hour, int minute);
    }

    private Result result;

    private String title;
    private int hour, minute;

    public static HourDialogFragment create(
            String title,
            int hour,
            int minute,
            Result result)
    {
        HourDialogFragment fragment = new HourDialogFragment();
        fragment.result = result;
        fragment.title = title;
        fragment.hour = hour;
        fragment.minute = minute;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Follows the device's 12- or 24-hour clock setting, so the picker shows AM/PM only when
        // the user's clock does.
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());

        final TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // The picker's values, not the stored fields, are passed on, with completed set to
                // true.
                if(result != null) result.hourDialogClosed(true, hour, minute);
            }
        }, hour, minute, is24Hour);

        dialog.setTitle(title);
        return dialog;
    }
}
