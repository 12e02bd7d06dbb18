/*
 * Part of the AndroidSwipeLayout stand-in: a list adapter whose rows can be swiped open.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    /**
     * Any number of rows may stay open; the library's default single mode closes others when one
     * opens.
     */
    private final SwipeItems items = new SwipeItems();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : generateView(position, parent);
        items.bind(v, getSwipeLayoutResourceId(position), position);
        fillValues(position, v);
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
