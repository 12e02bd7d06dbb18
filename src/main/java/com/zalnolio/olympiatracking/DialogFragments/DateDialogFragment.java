/*
 * Shows the platform date picker preset to the date given to create, and passes the chosen year,
 * month and day to a Result callback when the user sets a date. The picker is built on a context
 * whose resources retry a formatted string lookup that hits a mismatched conversion, using %s
 * instead, so that lookup does not throw. Dismissing without setting a date calls nothing.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.IllegalFormatConversionException;

public class DateDialogFragment extends DialogFragment {
	private Result result;
	private String title;
	
	/**
	 * Zero until create sets them; month follows the picker's zero-based convention, so 0 is
	 * January.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;

	public static DateDialogFragment create 
		       (String title,
					    int year,
					    int month,
					    int day,
					    Result result) {
		
		DateDialogFragment frag = new DateDialogFragment(); 
		frag.result = result;
		frag.title = title;
		frag.year = year;
		frag.month = month;
		frag.day = day;
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // Wrap the resources so that a string with a mismatched format conversion
        // falls back to formatting its arguments with %s instead of throwing.
		ContextWrapper contextWrapper = new ContextWrapper(getActivity()) {
            Resources wrappedResources;
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                // Built once on first request and reused, keeping the same assets, metrics and
                // configuration as the activity's resources.
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch (IllegalFormatConversionException ifce) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", ifce);
                                String template = super.getString(id);
                                // Example: if the conversion that failed is 'd', every "%d" in the
                                // raw template becomes "%s", which formats any argument type.
                                template = template.replaceAll("%" + ifce.getConversion(), "%s");
                                // Formats with the locale of the resources' configuration.
                                return String.format(getConfiguration().locale, template, formatArgs);
                            }
                        }
                    };
                }
                return wrappedResources;
            }
        };
		
		Dialog dateDialog = 
				new DatePickerDialog
				    (contextWrapper, 
				     new DatePickerDialog.OnDateSetListener() {
						   public void onDateSet(DatePicker view, 
								                     int year, 
								                     int month, 
								                     int day) {
							
							if (result != null) {
								// isClosedWithOk is always true here, since this listener only
								// runs when a date is set.
								result.dateDialogClosed
								    (true, 
								     year, 
								     month, 
								     day);
							}
						}
					}, 
				    year, 
				    month, 
				    day);
		
		dateDialog.setTitle(title);
		return dateDialog;
	}

	
	public interface Result {
		void dateDialogClosed(boolean isClosedWithOk,
							  int year, int month, int day);
	}

}
