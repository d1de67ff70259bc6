/*
 * Shows a list of StudyInfo records in an AdapterView using item_wifi_list rows, each holding a
 * single wifi_name TextView. The ViewHolder is stored in the view's tag on first inflation and
 * read back when the row is reused.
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

public class WifiListAdapter extends BaseAdapter {
    private static final String TAG = "WifiListAdapter";
    private ArrayList<StudyInfo> mItemList = new ArrayList<StudyInfo>();
    private LayoutInflater mInflator;
    private Context context;
    public ArrayList<StudyInfo> getmItemList() {
        return mItemList;
    }

    /**
     * Only this setter notifies the view; addItem, setList and clear need a separate
     * notifyDataSetChanged call.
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

    public WifiListAdapter(Context pcontext) {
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
        // Ids are positions, so they shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = mInflator.inflate(R.layout.item_wifi_list, null);
            viewHolder = new ViewHolder();
            viewHolder.wifi_name= (TextView)view.findViewById(R.id.wifi_name);
            view.setTag(viewHolder);
        } else {
            // A recycled row carries the holder created when it was first inflated.
            viewHolder = (ViewHolder)view.getTag();
        }
        StudyInfo studyInfo = mItemList.get(position);
        // wifi_name receives the record's duration converted to text; a null entry leaves a
        // recycled row's previous text unchanged.
        if(studyInfo!=null) {
            viewHolder.wifi_name.setText(String.valueOf(studyInfo.getDuration()));
        }
        return view;
    }

    static class ViewHolder {
        private TextView wifi_name;
    }
}
