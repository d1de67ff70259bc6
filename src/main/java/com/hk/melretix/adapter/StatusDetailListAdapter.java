/*
 * Lists desk status records as rows that show a creation date, a text and an optional divider.
 * setList stores the caller's own list object without copying or notifying. The caller therefore
 * edits that list directly and then calls notifyDataSetChanged.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.DeskStatus;

import java.util.ArrayList;

public class StatusDetailListAdapter extends BaseAdapter {

    private static final String TAG = "StatusDetailListAdapter";
    private Context context;
    private LayoutInflater mInflator;
    /**
     * setList or setmItemList replaces this; until then an empty list is shown.
     */
    private ArrayList<DeskStatus> mItemList = new ArrayList<>();

    public ArrayList<DeskStatus> getmItemList() {
        return mItemList;
    }

    /**
     * Unlike setList, this triggers a redraw; null is ignored.
     */
    public void setmItemList(ArrayList<DeskStatus> mItemList) {
        if (mItemList != null) {
            this.mItemList = mItemList;
            notifyDataSetChanged();
        }
    }

    public void addItem(DeskStatus device) {
        if (mItemList != null) {
            mItemList.add(device);
        }
    }

    /**
     * Stores the reference without notifying, and StatusDetailActivity follows it with
     * notifyDataSetChanged. The null check tests the current field, not the argument.
     */
    public void setList(ArrayList<DeskStatus> mItemList) {
        if (this.mItemList != null) {
            this.mItemList = mItemList;
        }
    }

    public void clear() {
        if (mItemList != null) {
            mItemList.clear();
        }
    }

    public StatusDetailListAdapter(Context context) {
        this.context = context;
        mInflator = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public DeskStatus getItem(int i) {
        // Indexes past the end give null instead of throwing.
        return mItemList != null && mItemList.size() > i ? mItemList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.item_status_detail_list, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_divide = (TextView) convertView.findViewById(R.id.tv_divide);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time); // Item时间
            viewHolder.active = (TextView) convertView.findViewById(R.id.active); // 记录
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DeskStatus info = mItemList.get(position);
        if (info != null) {
            // A recycled view may still show another row's divider, so the divider is explicitly
            // hidden again when isFirst is false.
            if (info.isFirst) {
                viewHolder.tv_divide.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_divide.setVisibility(View.GONE);
            }
            // String.valueOf turns a null field into the text "null".
            viewHolder.time.setText(String.valueOf(info.createDate));
            viewHolder.active.setText(String.valueOf(info.info));
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView tv_divide;
        private TextView time;
        private TextView active;
    }

}
