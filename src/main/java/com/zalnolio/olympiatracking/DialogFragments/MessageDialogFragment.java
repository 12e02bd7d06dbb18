/*
 * Builds a platform AlertDialog from the title and message stored by create(), with an OK button
 * that only closes it.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * One message with an OK button. A null title shows the message alone.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * Set only by create() as plain fields, not through the fragment's arguments Bundle.
     */
    String title;
    String message;

    public static MessageDialogFragment create(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.title = title;
        fragment.message = message;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener: tapping OK just dismisses the dialog, and nothing is reported back.
        builder.setPositiveButton(context.getString(android.R.string.ok), null);

        return builder.create();
    }
}
