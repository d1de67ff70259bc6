/*
 * Binds one view per HistoryInfo, made of a day label and two bar images whose vertical offsets
 * are scaled against maximums set by the caller. Selected items use red text and the "select" bar
 * colors, and the others use grey text and the "unselect" colors. The maximums and the pixel
 * heights read from dimension resources apply to every row, so the maximums should be set before
 * the rows are drawn.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.HistoryInfo;

import java.util.ArrayList;

public class ChartStudyHistoryAdapter extends BaseAdapter {

    private static final String TAG = "ChartStudyHistoryAdapter";
    private Context context;
    private LayoutInflater mInflator;
    private ArrayList<HistoryInfo> mItemList = new ArrayList<>();
    /**
     * Divisor in getView. It defaults to 1 and must stay positive, because 0 makes the integer
     * division throw.
     */
    private int max_remind = 1; // 最大提醒数
    private int max_duration = 1; // 最大时长
    /**
     * The constructor replaces these 1s with pixel heights from dimension resources.
     */
    private int remind_height = 1; // 提醒最大数高度
    private int duration_height = 1; // 时长最大数高度
    /**
     * getItem writes the last valid index it was asked for here.
     */
    private int clickItem = -1;

    public ArrayList<HistoryInfo> getmItemList() {
        return mItemList;
    }

    /**
     * Does not redraw anything; call notifyDataSetChanged or setmItemList afterwards so the rows
     * use the new scale.
     */
    public void setMaxRemind(int max_remind) {
        this.max_remind = max_remind;
    }

    public void setMaxDuration(int max_duration) {
        this.max_duration = max_duration;
    }

    /**
     * A null list is ignored and the current one is kept.
     */
    public void setmItemList(ArrayList<HistoryInfo> mItemList) {
        if (mItemList != null) {
            this.mItemList = mItemList;
            notifyDataSetChanged();
        }
    }

    /**
     * Adds without notifying, so the caller must refresh the view.
     */
    public void addItem(HistoryInfo device) {
        if (mItemList != null) {
            mItemList.add(device);
        }
    }

    public void clear() {
        if (mItemList != null) {
            mItemList.clear();
        }
    }

    public ChartStudyHistoryAdapter(Context context, ArrayList<HistoryInfo> mItemList) {
        this.context = context;
        mInflator = LayoutInflater.from(context);
        remind_height = context.getResources().getDimensionPixelSize(R.dimen.item_remind_height);
        duration_height = context.getResources().getDimensionPixelSize(R.dimen.item_duration_height);
        // Stored as given, possibly null; getCount and getItem handle null.
        this.mItemList = mItemList;
    }

    @Override
    public int getCount() {
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public HistoryInfo getItem(int i) {
        HistoryInfo info = null;
        // Indexes past the end return null and leave clickItem unchanged.
        if (mItemList != null && mItemList.size() > i) {
            clickItem = i;
            info = mItemList.get(i);
        }
        return info;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.chart_study_history_item, null);
            viewHolder = new ViewHolder();
            viewHolder.remind = (ImageView) convertView.findViewById(R.id.remind);
            viewHolder.duration = (ImageView) convertView.findViewById(R.id.duration);
            viewHolder.day = (TextView) convertView.findViewById(R.id.day);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HistoryInfo info = mItemList.get(position);
        if (info != null) {
            viewHolder.day.setText(String.valueOf(info.getDay()));

            if (info.isSelected()) {
                viewHolder.day.setTextColor(ContextCompat.getColor(context, R.color.red));
                viewHolder.remind.setBackgroundColor(context.getResources().getColor(R.color.orange_select));
                viewHolder.duration.setBackgroundColor(context.getResources().getColor(R.color.blue_select));
            } else {
                viewHolder.day.setTextColor(ContextCompat.getColor(context, R.color.gray_9));
                viewHolder.remind.setBackgroundColor(context.getResources().getColor(R.color.orange_unselect));
                viewHolder.duration.setBackgroundColor(context.getResources().getColor(R.color.blue_unselect));
            }
            // The offset is the unfilled part of the bar height in whole pixels: with
            // remind_height 100 and max_remind 4, remind 1 gives 100 - 100/4 = 75, remind 4 gives
            // 0 and remind 0 gives the full 100.
            int hRemind = remind_height - info.getRemind() * remind_height / max_remind;
            int hDuration = duration_height - info.getDuration() * duration_height / max_duration;
            // 按比例设置提醒和时长视图的Y轴位移
            viewHolder.remind.setTranslationY(hRemind + hDuration);
            // The duration bar moves only by its own gap, while the remind bar also adds
            // hDuration; with hRemind 75 and hDuration 100 they shift by 175 and 100.
            viewHolder.duration.setTranslationY(hDuration);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView remind;
        TextView day;
        ImageView duration;
    }

}
