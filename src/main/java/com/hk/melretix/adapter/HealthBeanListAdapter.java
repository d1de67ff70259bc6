/*
 * Shows HealthBean records, one row each, with createDate in the time view and info in the active
 * view. The rows come from a list the caller passes through setList. Rows are recycled through a
 * ViewHolder kept in the view's tag, so each inflated row looks up its two TextViews only once.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.HealthBean;

import java.util.ArrayList;

/**
 * 健康豆记录列表: one row per record, its time and its text.
 */
public class HealthBeanListAdapter extends BaseAdapter {

    private LayoutInflater mInflator;
    /**
     * Starts as an empty list so getCount is 0 before setList is called; setList may also store
     * null.
     */
    private ArrayList<HealthBean> mItemList = new ArrayList<>();

    public HealthBeanListAdapter(Context context) {
        mInflator = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself (no copy), so the caller's remove/clear show after
     * notifyDataSetChanged.
     */
    public void setList(ArrayList<HealthBean> mItemList) {
        this.mItemList = mItemList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public HealthBean getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout params of the row's root in its XML are
            // not applied.
            convertView = mInflator.inflate(R.layout.item_health_bean_list, null);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.active = (TextView) convertView.findViewById(R.id.active);
            // The else branch reads this holder back; a recycled view here is always one inflated
            // by this branch.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HealthBean info = mItemList.get(position);
        viewHolder.time.setText(info.createDate);
        viewHolder.active.setText(info.info);
        return convertView;
    }

    static class ViewHolder {
        private TextView time;
        private TextView active;
    }
}
