/*
 * Wheel adapter that shows each element of a List as text, passing CharSequence items through
 * unchanged and converting others with toString.
 */
package com.hk.melretix.view.timepicker.adapter;

import android.content.Context;

import java.util.List;

public class ListWheelAdapter<T> extends AbstractWheelTextAdapter {

    // items
    private List<T> list;

    /**
     * Constructor
     *
     * @param list the items
     */
    public ListWheelAdapter(Context context, List<T> list) {
        super(context);
        this.list = list;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index outside the list yields null instead of throwing, and the count always follows
        // the list's current size.
        if (index >= 0 && index < list.size()) {
            T item = list.get(index);
            if (item instanceof CharSequence) {
                return (CharSequence) item;
            }
            return item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return list.size();
    }
}
