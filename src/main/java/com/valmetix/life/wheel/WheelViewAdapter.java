/*
 * Holds the given list itself rather than a copy, so the wheel's count and texts follow that list.
 */
package com.valmetix.life.wheel;

import java.util.List;

/** The texts a WheelView shows. */
public class WheelViewAdapter {

    private final List<String> items;

    public WheelViewAdapter(List<String> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public String getItemText(int index) {
        return items.get(index);
    }
}
