/*
 * Spinner adapter that shows each command's title as a single text row, using one layout for the
 * closed spinner and another for the drop-down; item ids are list positions, and setCommands swaps
 * in a new list and refreshes the views.
 */
package com.zalnolio.olympiatracking.commands;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class CommandsAdapter extends BaseAdapter {

    final Context mContext;
    /**
     * Holds the list reference passed in, the same one the activity keeps in mCommands.
     */
    List<StarcomUnitCommand> mCommands;

    CommandsAdapter(Context context, List<StarcomUnitCommand> commands) {
        mContext = context;
        mCommands = commands;
    }

    @Override
    public int getCount() {
        return mCommands.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, android.R.layout.simple_list_item_1);
    }

    /**
     * Reuses convertView when given, otherwise inflates the layout without a parent; both platform
     * layouts used here have a TextView as root, which the cast relies on.
     */
    private View createViewFromResource(int position, View convertView, int layout) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layout, null);
        }

        StarcomUnitCommand command = (StarcomUnitCommand) getItem(position);
        TextView text = (TextView) view;
        text.setText(command.title);
        return view;
    }

    void setCommands(List<StarcomUnitCommand> commands) {
        mCommands = commands;
        notifyDataSetChanged();
    }

}
