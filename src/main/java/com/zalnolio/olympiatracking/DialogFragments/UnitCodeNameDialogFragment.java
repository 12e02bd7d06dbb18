/*
 * Asks for a unit code and a name in one AlertDialog and hands both strings to Result. The code
 * field is a MaskedEditText with three groups of three characters, and a TextWatcher on it
 * rewrites the name field's hint from the typed code. OK passes the code field's text unchanged
 * along with the name text; Cancel, a back-button cancel and, on API 17 and above, any dismissal
 * report false with null strings. When create is given a code, the code field starts filled and
 * the keyboard is brought up for the name field.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.github.pinball83.maskededittext.MaskedEditText;
import com.zalnolio.olympiatracking.R;

public class UnitCodeNameDialogFragment extends DialogFragment {
    public interface Result {
        void textDialogClosed(boolean callOfSetUnit, String unitcode, String username);
    }

    Result result;

    String title;
    /**
     * Optional preset code; it stays null when the two-argument create is used, and it picks the
     * focus path at the end of onCreateDialog.
     */
    String code;
    public static UnitCodeNameDialogFragment create(String title, Result result) {
        UnitCodeNameDialogFragment fragment = new UnitCodeNameDialogFragment();
        fragment.result = result;
        fragment.title = title;
        return fragment;
    }

    public static UnitCodeNameDialogFragment create(String title, String code, Result result) {
        UnitCodeNameDialogFragment fragment = new UnitCodeNameDialogFragment();
        fragment.result = result;
        fragment.title = title;
        fragment.code = code;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Set up unit name fields
        final EditText unitName = new EditText(context);
        // Set up unitcode fields
        final MaskedEditText unitCode = new MaskedEditText.Builder(context)
                .mask("***-***-***")
                .notMaskedSymbol("*")
                .build();

        unitCode.setHint(R.string.unitcode_hint);
        // setTextDirection exists only from API 17; forcing left-to-right keeps the code's groups
        // in order when the device language is written right to left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            unitCode.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        unitCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field restores the plain hint; otherwise the dashes are stripped before
                // the code goes into the hint, so a code typed as ab1-cd2-ef3 appears there as
                // ab1cd2ef3.
                if(s.length() == 0) {
                    unitName.setHint(R.string.unit_name_hint);
                }else{
                    String code = unitCode.getText().toString().replace("-", "");
                    unitName.setHint(getString(R.string.unit_code_default_name, code));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.addView(unitCode);

        unitName.setHint(R.string.unit_name_hint);
        layout.addView(unitName);

        builder.setTitle(title);

        // Set up the buttons
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the hint, the code text is sent without removing dashes; the name text
                // may be empty.
                if(result != null) result.textDialogClosed(true, unitCode.getText().toString(), unitName.getText().toString());
            }
        });

        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(result != null) result.textDialogClosed(false, null, null);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(result != null) result.textDialogClosed(false, null, null);
            }
        });

        // The Builder's setOnDismissListener also arrived in API 17, so older devices get no
        // report on dismissal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(result != null) result.textDialogClosed(false, null, null);
                }
            });
        }

        builder.setView(layout);
        // Create the AlertDialog object and return it
        if(this.code != null) {
            unitCode.setText(this.code);
            //Move cursor and bring up keyboard
            unitName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(unitName, 0);
                    unitName.requestFocus();
                }
            }, 50);
        }else {
            // requesting focus for TextView
            unitName.requestFocus();
            //Move cursor and bring up keyboard
            unitName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(unitName, 0);
                    unitName.requestFocus();
                }
            }, 50);
        }

        return builder.create();
    }
}
