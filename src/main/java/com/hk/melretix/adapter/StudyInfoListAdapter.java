/*
 * Feeds a list of StudyInfo records to an AdapterView, showing each record's duration, remind
 * count and start~end time in a study_pager_item row. Rows are recycled through a ViewHolder kept
 * in the view's tag, and setmItemList is the only list change that notifies the view.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.StudyInfo;

import java.util.ArrayList;

public class StudyInfoListAdapter extends BaseAdapter {
    private static final String TAG = "StudyInfoListAdapter";
    private ArrayList<StudyInfo> mItemList = new ArrayList<StudyInfo>();
    private LayoutInflater mInflator;
    private Context context;
    public ArrayList<StudyInfo> getmItemList() {
        return mItemList;
    }

    /**
     * Ignores null; addItem and clear change the list in place without notifying, so callers must
     * call notifyDataSetChanged after them.
     */
    public void setmItemList(ArrayList<StudyInfo> mItemList) {
        if(mItemList!=null) {
            this.mItemList = mItemList;
            notifyDataSetChanged();
        }
    }
    public void addItem(StudyInfo itemInfo){
        if(mItemList!=null) {
            mItemList.add(itemInfo);
        }
    }
    /**
     * Replaces the list without notifying the view; a null list is ignored.
     */
    public void setList(ArrayList<StudyInfo> mItemList){
        if(mItemList!=null) {
            this.mItemList = mItemList;
        }
    }
    public void clear(){
        if(mItemList!=null) {
            mItemList.clear();
        }
    }

    public StudyInfoListAdapter(Context pcontext) {
        context = pcontext;
        mInflator = LayoutInflater.from(pcontext);
    }

    @Override
    public int getCount() {
        return mItemList!=null?mItemList.size():0;
    }

    @Override
    public StudyInfo getItem(int i) {
        // Returns null for an index at or past the end instead of throwing.
        return mItemList!=null&&mItemList.size()>i?mItemList.get(i):null;
    }

    @Override
    public long getItemId(int i) {
        // Item ids are just positions, so they change when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Inflated without a parent, so the holder is created only once per row view and then
            // reused.
            view = mInflator.inflate(R.layout.study_pager_item, null);
            viewHolder = new ViewHolder();
            viewHolder.duration= (TextView)view.findViewById(R.id.duration);
            viewHolder.remind_num=(TextView)view.findViewById(R.id.remind_num);
            viewHolder.study_time = (TextView)view.findViewById(R.id.study_time);
            view.setTag(viewHolder);
        } else {
            // A recycled row carries the holder created when it was first inflated.
            viewHolder = (ViewHolder)view.getTag();
        }
        StudyInfo studyInfo = mItemList.get(position);
        // A null entry leaves the row's old text in place, so a recycled view keeps showing the
        // previous item's values.
        if(studyInfo!=null) {
            viewHolder.duration.setText(String.valueOf(studyInfo.getDuration()));
            viewHolder.remind_num.setText(String.valueOf(studyInfo.getRemind()));
            viewHolder.study_time.setText(studyInfo.getStartTime()+"~"+studyInfo.getEndTime());
        }
        return view;
    }

    static class ViewHolder {
        private TextView duration,remind_num,study_time;
    }
}
