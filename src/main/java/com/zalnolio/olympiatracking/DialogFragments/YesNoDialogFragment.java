/*
 * Shows a two-button AlertDialog with a title and message and hands the button clicks straight to
 * the listeners passed to create.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class YesNoDialogFragment extends DialogFragment {
    String title;
    String message;

    /**
     * Either listener may be null; AlertDialog buttons close the dialog anyway, so a null callback
     * just closes it with no further action.
     */
    DialogInterface.OnClickListener yesCallback;
    DialogInterface.OnClickListener noCallback;

    public static YesNoDialogFragment create(String title, String message,
                                             DialogInterface.OnClickListener yesCallback,
                                             DialogInterface.OnClickListener noCallback) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();

        fragment.title = title;
        fragment.message = message;

        fragment.yesCallback = yesCallback;
        fragment.noCallback = noCallback;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        // Button labels come from the platform's own yes and no strings, so they follow the device
        // language rather than the app's resources.
        builder.setPositiveButton(context.getString(android.R.string.yes), yesCallback);
        builder.setNegativeButton(context.getString(android.R.string.no), noCallback);

        return builder.create();
    }
}
