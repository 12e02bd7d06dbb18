/*
 * Asks for one line of text in an alert dialog prefilled with a default, and reports the outcome
 * to a Result callback. OK stores the edited text in defaultValue and reports it with true; Cancel
 * and cancelling report false with the last stored value. Because buttons dismiss the dialog, on
 * API 17 and later every dismissal also reports false, including the one that follows OK.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class GetTextDialogFragment extends DialogFragment {

	private Result result;
	private String title;	
	private String defaultValue;

	public static GetTextDialogFragment create
				 (String title, 
					String defaultValue,
					Result result) {
		
		GetTextDialogFragment dialog = 
				new GetTextDialogFragment(); 
		
		dialog.result = result;
		dialog.defaultValue = defaultValue;
		dialog.title = title;
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context ctx = getActivity();
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(ctx);
		// The EditText is created in code with no input type or id, and becomes the dialog's whole
		// content through setView.
		final EditText input = new EditText(ctx);
		input.setText(defaultValue);
		builder.setTitle(title);
		
		// ctx is used without a null check, so the dialog must be created while attached to an
		// activity.
		builder.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Kept in defaultValue so later false reports from the dismiss listener carry the
				// confirmed text.
				defaultValue = input.getText().toString();
				if (result != null) {
					result.textDialogClosed
					   (true, 
					    defaultValue);
				}
			}
		});
		
		builder.setNegativeButton(ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (result != null) {
					result.textDialogClosed
					   (false, 
					   defaultValue);					
			}
		  }
		});

		// A cancelled dialog reports the text as not confirmed.
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (result != null) {
							result.textDialogClosed
									(false,
											defaultValue);
						}
					}
				});

		// setOnDismissListener is only available from API 17 on.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (result != null) {
								result.textDialogClosed
										(false,
												defaultValue);
							}
						}
					});
		}

		builder.setCancelable(false); // prevent user from exiting

		builder.setView(input);

		return builder.create();
	}

	public interface Result {
		void textDialogClosed(boolean isClosedWithOk,
							  String text);
	}

}
