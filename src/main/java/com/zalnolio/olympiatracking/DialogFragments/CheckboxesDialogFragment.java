/*
 * Shows a multi-choice alert dialog built from a caller-supplied names array and boolean array,
 * and reports the checked states to a Result callback when OK is pressed. The create factory is
 * the only place the title, arrays and callback are set, so it must be used before the dialog is
 * built. Checkbox taps write straight into the caller's status array, so changes stay in that
 * array even when Cancel closes the dialog without calling the callback.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class CheckboxesDialogFragment extends DialogFragment {
	private boolean[] status;
	private CharSequence[] names;
	private Result result;
	private String title;
	
	
	public static CheckboxesDialogFragment create
			(String title, 
			 boolean[] status, 
			 CharSequence[] names, 
			 Result result) {
		
		CheckboxesDialogFragment frag = 
				new CheckboxesDialogFragment(); 
		
		frag.title = title;
		frag.status = status;
		frag.names = names;
		frag.result = result;
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMultiChoiceItems(names,
				status, 
				new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, 
													 int which, 
													 boolean isChecked) {
					// which indexes names and status alike, so both arrays must have the same
					// length.
					status[which] = isChecked; 
				}
			});
		
		// Falls back to English labels when the fragment has no activity.
		String strOk = (context == null ? "OK" : context.getString(android.R.string.ok) );
		String strCancel = (context == null ? "Cancel" : context.getString(android.R.string.cancel) );
		builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
				
				if (result != null) {
					result.checkboxesDialogClosed(true, status);
				}
			}
		});
		builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}

	
	public interface Result {
		public void checkboxesDialogClosed
				(boolean isClosedWithOK, 
				 boolean[] status);
	}
}
