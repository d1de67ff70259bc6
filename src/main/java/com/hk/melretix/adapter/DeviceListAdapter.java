/*
 * Shows device names, one row each, using the item_wifi_list layout with the name in its wifi_name
 * text. The backing list is final and owned by the adapter, and it starts empty.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hk.melretix.R;

import java.util.ArrayList;

/**
 * Rows of found devices, one name each; it starts empty.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final ArrayList<String> mItemList = new ArrayList<String>();
    private final LayoutInflater mInflator;

    public DeviceListAdapter(Context context) {
        mInflator = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public String getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; only its text is reset, which is all the row shows.
        if (view == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the list adds the row itself.
            view = mInflator.inflate(R.layout.item_wifi_list, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.wifi_name)).setText(mItemList.get(position));
        return view;
    }
}
