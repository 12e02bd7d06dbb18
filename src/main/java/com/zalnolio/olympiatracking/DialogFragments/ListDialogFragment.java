/*
 * Shows a titled list of choices in an AlertDialog and reports which key was picked. create stores
 * a LinkedHashMap of keys to display text and copies its keys, in order, into cachedKeys.
 * OptionsAdapter shows the map values by position, and the item click maps the tapped position
 * back to a key through the same array. The chosen key is written into defaultKey before Result is
 * told, and Cancel reports the current defaultKey with false.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ListDialogFragment extends DialogFragment {
    public interface Result {
        void listDialogClosed(boolean res, String optionDescription);
    }

    private Result result;

    private String title;
    private String defaultKey;

    private LinkedHashMap<String, String> options;

    public ListDialogFragment() {
    }

    public static ListDialogFragment create(
            String title,
            LinkedHashMap<String, String> options,
            String defaultKey,
            Result result) {
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.result = result;
        fragment.title = title;
        fragment.defaultKey = defaultKey;
        fragment.options = options;
        // Adapter positions and click positions both index this array, so its order must match the
        // map's insertion order, and options must not gain or lose keys after create.
        fragment.cachedKeys = options.keySet().toArray();
        return fragment;
    }

    private Object[] cachedKeys;

    class OptionsAdapter extends BaseAdapter {

        public int getCount() {
            return options == null ? 0 : options.size();
        }

        /**
         * Finds the display text for a row: the position picks a key from cachedKeys, and the key
         * picks the map value; with options {a=Apple, b=Banana}, position 1 yields Banana.
         */
        public Object getItem(int position) {
            String key = (String) cachedKeys[position];
            return options.get(key);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one; otherwise inflates the platform
            // one-line layout, whose root is a TextView, which the cast below relies on.
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            String val = (String) getItem(position);
            ((TextView)convertView).setText(val);
            return convertView;
        }

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // build a list
        final ListView listView = new ListView(context);
        listView.setAdapter(new OptionsAdapter());

        if(options != null) {
            // Scrolls the list to the default key's row; with the keys above and defaultKey b,
            // indexOf gives 1.
            ArrayList<String> keys = new ArrayList<>(options.keySet());
            listView.setSelection(keys.indexOf(defaultKey));
        }

        builder.setView(listView);

        builder.setTitle(title);

        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(result != null) result.listDialogClosed(false, defaultKey);
            }
        });

        // Create the AlertDialog object and return it
        final Dialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's key, not its shown text, becomes defaultKey and goes to the
                // callback: tapping row 0 above sends listDialogClosed(true, "a").
                defaultKey = (String) cachedKeys[position];
                if(result != null) result.listDialogClosed(true, defaultKey);
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
