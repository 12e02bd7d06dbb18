/*
 * Feeds the argument list of the selected command: each row shows a parameter's title and its
 * toString() value. The activity swaps the command with setCommand and reads it back with
 * getCommand, and the parameter objects it returns are the ones the edit dialogs change and
 * makeItSo sends.
 */
package com.zalnolio.olympiatracking.commands;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnolio.olympiatracking.R;

public class StarcomCommandArgumentAdapter extends BaseAdapter {

    private final Context mContext;
    private StarcomUnitCommand mCommand;

    StarcomCommandArgumentAdapter(Context context, StarcomUnitCommand command) {
        mContext = context;
        mCommand = command;
    }

    /**
     * Passing null empties the list, because getCount then returns 0.
     */
    void setCommand(StarcomUnitCommand command) {
        mCommand = command;
        notifyDataSetChanged();
    }

    /**
     * Zero rows for a null command or a command without params, so the list view never asks for a
     * row in those cases.
     */
    @Override
    public int getCount() {
        if (mCommand == null) {
            return 0;
        }
        if (mCommand.params == null)
            return 0;
        return mCommand.params.size();
    }

    @Override
    public Object getItem(int position) {
        if (mCommand == null) {
            return null;
        }
        if (mCommand.params == null)
            return null;
        // Returns the live parameter object, not a copy.
        return mCommand.params.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given; otherwise inflates command_item_view into the parent without
     * attaching it, as a ListView requires.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.command_item_view, parent, false);
        }

        TextView line1 = convertView.findViewById(android.R.id.text1);
        TextView line2 = convertView.findViewById(android.R.id.text2);

        StarcomCommandParam param = mCommand.params.get(position);

        if (mCommand == null || mCommand.params == null) {
            line1.setText("...");
            line2.setText("?????");
        } else {
            line1.setText(param.title);
            line2.setText(param.toString());
        }

        return convertView;
    }

    /**
     * The returned command is the object whose params the dialogs edit, so reading it reflects
     * every accepted change.
     */
    public StarcomUnitCommand getCommand() {
        return mCommand;
    }
}
