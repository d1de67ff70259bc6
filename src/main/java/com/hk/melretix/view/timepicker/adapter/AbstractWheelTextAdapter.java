/*
 * Makes and reuses TextView rows for WheelView. getItem and getEmptyItem both go through textView,
 * which reuses the convertView when it is a TextView and restyles it; they then set the item's
 * text or a blank. Subclasses supply getItemText and getItemsCount; here the observers are only
 * kept in a list.
 */
package com.hk.melretix.view.timepicker.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items are one line of text each: subclasses give the count and the text.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private static final int TEXT_COLOR = 0xFF585858;

    protected Context context;
    /**
     * Text size in sp, 24 unless setTextSize changes it; it is read whenever a row is styled, so a
     * change applies to rows built or reused after it.
     */
    private int textSize = 24;
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Text size of the items, in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** The text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Out of range gives no view; WheelView maps indices into range before asking.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = textView(convertView);
        CharSequence text = getItemText(index);
        // A null text shows as an empty row.
        view.setText(text == null ? "" : text);
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setText("");
        return view;
    }

    private TextView textView(View convertView) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 8 dp above and below the text, e.g. 16 px at density 2; with the text height this is the
        // row height WheelView measures.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setPadding(0, padding, 0, padding);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
