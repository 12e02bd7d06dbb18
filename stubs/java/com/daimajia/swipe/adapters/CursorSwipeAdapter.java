/*
 * Part of the AndroidSwipeLayout stand-in: a cursor adapter whose rows can be swiped open.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.List;

public abstract class CursorSwipeAdapter extends CursorAdapter {
    /**
     * Any number of rows may stay open; the library's default single mode closes the others.
     */
    private final SwipeItems items = new SwipeItems();

    protected CursorSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public abstract int getSwipeLayoutResourceId(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        items.bind(v, getSwipeLayoutResourceId(position), position);
        return v;
    }

    public List<Integer> getOpenItems() {
        return items.getOpenItems();
    }

    public void closeItem(int position) {
        items.closeItem(position);
    }

    public void closeAllItems() {
        items.closeAll();
    }
}
