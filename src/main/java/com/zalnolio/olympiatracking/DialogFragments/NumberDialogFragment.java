/*
 * Shows an AlertDialog with one numeric text field, preset to a default value, and reports the
 * parsed number through Result. The runtime class of that value picks both the keyboard type and
 * the parser, so only Long and Double values are read back from the field. create keeps the title
 * and value in fields and in the arguments Bundle, and onCreateDialog falls back to the Bundle
 * when the fields are empty. OK, unparsable input and Cancel all call textDialogClosed, with true
 * only after OK.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalnolio.olympiatracking.R;

public class NumberDialogFragment<T extends Number> extends DialogFragment {
    public interface Result<T> {
        void textDialogClosed(boolean res, T result);
    }

    private Result<T> result;

    private T defaultValue;
    private String title;

    public static <T extends Number> NumberDialogFragment<T> create(String title, T defaultValue,
                                                                    Result<T> result) {
        NumberDialogFragment<T> fragment = new NumberDialogFragment<>();
        fragment.result = result;
        fragment.defaultValue = defaultValue;
        fragment.title = title;
        // Kept in the arguments too, since a fragment rebuilt after a rotation starts empty.
        Bundle args = new Bundle();
        args.putSerializable("defaultValue", defaultValue);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (defaultValue == null) {
            defaultValue = (T) requireArguments().getSerializable("defaultValue");
            title = requireArguments().getString("title");
        }
        // Use the Builder class for convenient dialog construction
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set up the input
        final EditText input = new EditText(context);

        // Long gets a digits-only keyboard and Double one that also allows a decimal point; any
        // other Number type keeps the EditText's default input type.
        Class<?> type = defaultValue.getClass();
        if(type.equals(Long.class)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if(type.equals(Double.class)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        input.setText(String.valueOf(defaultValue));

        builder.setView(input);

        builder.setTitle(title);

        // Set up the buttons
        builder.setPositiveButton(context.getString(R.string.notifications_definition_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Class<?> type = defaultValue.getClass();
                try {
                    // Parses with the same class as the stored value, so "2.50" in a Double dialog
                    // gives 2.5; for any other type, such as Integer, nothing is parsed and the
                    // unchanged default is reported with true.
                    if(type.equals(Long.class)) {
                        defaultValue = (T) Long.valueOf(input.getText().toString());
                    } else if(type.equals(Double.class)) {
                        defaultValue = (T) Double.valueOf(input.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    // An empty field or a lone point is no number: reported like a cancel.
                    if(result != null) result.textDialogClosed(false, defaultValue);
                    return;
                }

                // The parsed value has also replaced defaultValue, the same field the Cancel
                // handler reports.
                if(result != null) result.textDialogClosed(true, defaultValue);
            }
        });
        builder.setNegativeButton(context.getString(R.string.notifications_definition_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(result != null) result.textDialogClosed(false, defaultValue);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
