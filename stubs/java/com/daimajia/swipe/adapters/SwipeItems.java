/*
 * Part of the AndroidSwipeLayout stand-in: remembers which rows of an adapter are swiped open.
 */
package com.daimajia.swipe.adapters;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SwipeItems {
    /**
     * Holds any number of open positions, where the library's default single mode keeps at most
     * one.
     */
    private final Set<Integer> open = new HashSet<>();
    private final Map<Integer, SwipeLayout> layouts = new HashMap<>();

    void bind(View row, int swipeLayoutId, final int position) {
        View found = row.findViewById(swipeLayoutId);
        if (!(found instanceof SwipeLayout)) return;
        SwipeLayout layout = (SwipeLayout) found;
        layouts.values().remove(layout);
        layouts.put(position, layout);
        layout.setOnOpenChangeListener(new SwipeLayout.OnOpenChangeListener() {
            @Override
            public void onOpenChanged(SwipeLayout l, boolean isOpen) {
                if (isOpen) open.add(position);
                else open.remove(position);
            }
        });
        if (open.contains(position)) layout.open();
        else layout.close();
    }

    List<Integer> getOpenItems() {
        return new ArrayList<>(open);
    }

    void closeItem(int position) {
        open.remove(position);
        SwipeLayout layout = layouts.get(position);
        if (layout != null) layout.close();
    }

    void closeAll() {
        for (Integer position : getOpenItems()) closeItem(position);
    }
}
