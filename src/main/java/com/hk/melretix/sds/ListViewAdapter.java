package com.hk.melretix.sds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.hk.melretix.R;

/**
 * Rows of the device setup list: one per entry of the config JSON's boneAppList, showing its name.
 */
public class ListViewAdapter extends BaseAdapter {

    private final JSONArray list;
    private final LayoutInflater inflater;

    public ListViewAdapter(Context context, JSONArray list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_wifi_list, parent, false);
        }
        ((TextView) view.findViewById(R.id.wifi_name)).setText(list.getJSONObject(position).getString("name"));
        return view;
    }
}
