/*
 * Shows the names as a single-choice list with the entry at selected checked, and reports back
 * through the Result passed to create(). A tap on an entry closes the dialog at once and reports
 * that index as confirmed. Cancel reports the original index unconfirmed. Closing the dialog by
 * back or an outside touch reports nothing, because only the list and the negative button have
 * listeners.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalnolio.olympiatracking.R;

/**
 * Single-choice list of unit type names. The listener gets the chosen index on a tap, or the
 * index given to create() with confirmed false on Cancel.
 */
public class UnitTypeDialogFragment extends DialogFragment {
    public interface Result {
        void unitTypeDialogClosed(boolean confirmed, int index);
    }

    /**
     * The entry checked when the list opens, and the index handed back on Cancel; -1 opens with
     * nothing checked.
     */
    private int selected;
    private CharSequence[] names;
    private Result result;

    public static UnitTypeDialogFragment create(int selected, CharSequence[] names, Result result) {
        UnitTypeDialogFragment fragment = new UnitTypeDialogFragment();
        fragment.selected = selected;
        fragment.names = names;
        fragment.result = result;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.unit_type_title));
        builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap both selects and confirms, so no OK button is needed; which is the tapped
                // position in names.
                dialog.dismiss();
                if (result != null) result.unitTypeDialogClosed(true, which);
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the index given to create(), not any tapped one, since a tap would
                // already have closed the dialog.
                if (result != null) result.unitTypeDialogClosed(false, selected);
            }
        });

        return builder.create();
    }
}
