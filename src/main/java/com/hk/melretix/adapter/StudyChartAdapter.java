/*
 * Binds a list of HistoryInfo records to RecyclerView columns that together draw a line chart.
 * Each column shows a trimmed date and shifts a dot layout down by an offset scaled from either
 * the remind count or the duration. It also hands its neighbours' offsets to a StudyLineView so
 * that segments join adjacent dots. The isRemind flag, fixed at construction, picks the metric,
 * colours and backgrounds in both the holder and the bind step. setMaxValue sets the value that
 * maps to the top of the 100dp drawing area, and the listener passed to setOnItemClickLitener is
 * attached to rows as they are bound.
 */
package com.hk.melretix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.HistoryInfo;
import com.hk.melretix.util.HLog;
import com.hk.melretix.view.RecyclerView.PxUtil;
import com.hk.melretix.view.RecyclerView.StudyLineView;

import java.util.ArrayList;

public class StudyChartAdapter extends RecyclerView.Adapter<StudyChartAdapter.ViewHolder> {
    private static final String TAG = "StudyChartAdapter";
    private LayoutInflater mInflater;       //用于将一个XML定义的布局文件（layout）转换为一个View。
    /**
     * Only setmItemList notifies RecyclerView; addItem and clear change this list in place, so the
     * caller must call notifyDataSetChanged itself.
     */
    private ArrayList<HistoryInfo> mItemList = new ArrayList<>();
    /**
     * Stays at least 1 because setMaxValue ignores non-positive values, so the divisions in
     * onBindViewHolder never divide by zero.
     */
    private int max_value = 1;//最大值，用于绘图比例换算
    private int value_height = 1;//画图区域高度
    /**
     * Position last returned by getItem; -1 before any call.
     */
    private int clickItem = -1;
    private Context context;
    /**
     * Subtracted from every offset so the dot's centre, not its top edge, lands at the value's
     * height.
     */
    int dotRadiu = PxUtil.dp2px(3f);//画点半径
    private boolean isRemind ;

    public ArrayList<HistoryInfo> getmItemList() {
        return mItemList;
    }

    public void setMaxValue(int max){
        // A new maximum only affects rows bound afterwards; rows already on screen keep their old
        // offsets until they are rebound.
        if(max>0){
            max_value = max;
        }
    }

    public void setmItemList(ArrayList<HistoryInfo> mItemList) {
        if (mItemList != null) {
            this.mItemList = mItemList;
            notifyDataSetChanged();
        }
    }

    /**
     * The list is kept as given rather than copied, and value_height becomes 100dp in pixels.
     */
    public StudyChartAdapter(Context context, ArrayList<HistoryInfo> mItemList, boolean remind) {
        mInflater = LayoutInflater.from(context);
        this.mItemList = mItemList;
        this.context = context;
        value_height = PxUtil.dp2px(100f);
        this.isRemind = remind;
    }

    public void addItem(HistoryInfo itemInfo) {
        if (mItemList != null) {
            mItemList.add(itemInfo);
        }
    }
    public void clear(){
        if (mItemList != null) {
            mItemList.clear();
        }
    }
    /**
     * Returns null when asked again for the position it last returned, so a second request for the
     * same column yields null. Otherwise it records the position and returns the item, or returns
     * null if the position is past the end.
     */
    public HistoryInfo getItem(int position){
        if(clickItem==position)return null;
        if (mItemList != null&&mItemList.size()>position) {
            clickItem = position;
            return mItemList.get(position);
        }
        return null;
    }

    //define interface
    public static interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }
    /**
     * Read at bind time, so rows bound while it is null get no click handler until they are bound
     * again.
     */
    private OnItemClickLitener mOnItemClickLitener;
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public int getItemCount() { return mItemList.size(); }//Item的个数

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //把布局文件转换为需要的View，然后在viewHolder对象中完成初始化，最后把viewHolder的对象返回就好了。
        View v = LayoutInflater.from(context).inflate(R.layout.study_chart_rv_item,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        HLog.v("GalleryAdapter","onBindViewHolder","position="+position);
            HistoryInfo itemInfo = mItemList.get(position);
            if(itemInfo ==null)return;
            // substring(5) drops the first five characters of the date; a date shorter than five
            // characters throws.
            viewHolder.tv_date.setText(itemInfo.getDate().substring(5));
            if(itemInfo.isSelected()) {
                viewHolder.tv_info.setVisibility(View.VISIBLE);
                if(isRemind) {
                    viewHolder.tv_info.setText(itemInfo.getRemind()+"次");
                    viewHolder.tv_date.setTextColor(ContextCompat.getColor(context,R.color.red_remind));
                    viewHolder.tv_dot.setBackgroundResource(R.drawable.red_circle_bg);
                }else{
                    viewHolder.tv_info.setText(itemInfo.getDuration()+"分钟");
                    viewHolder.tv_date.setTextColor(ContextCompat.getColor(context,R.color.blue_text));
                    viewHolder.tv_dot.setBackgroundResource(R.drawable.blue_circle_bg);
                }
            }else{
                // INVISIBLE rather than GONE keeps the label's space, so the column layout does
                // not shift when the selection changes.
                viewHolder.tv_info.setVisibility(View.INVISIBLE);
                viewHolder.tv_date.setTextColor(ContextCompat.getColor(context,R.color.gray_9));
                viewHolder.tv_dot.setBackgroundResource(R.drawable.gray_circle_bg);
            }
            // Offset from the top of the area is value_height minus the scaled value minus
            // dotRadiu, multiplying before the integer division to keep precision. With
            // value_height 300, dotRadiu 9 and max_value 60, a duration of 30 gives 300 - 9000/60
            // - 9 = 141. A duration of 0 gives 291, and a duration of 60 gives -9.
            int trans = 0;
            if(isRemind){
                trans = value_height-(value_height * itemInfo.getRemind()) / max_value-dotRadiu;
            }else {
                trans = value_height - (value_height * itemInfo.getDuration()) / max_value-dotRadiu;
            }
            viewHolder.layout_v_line.setTranslationY(trans);
            // The offset is also stored as the view's tag.
            viewHolder.layout_v_line.setTag(trans);
            // A single item draws no polyline, because it has no neighbour to join.
            if(mItemList.size()>1) {
                // Each neighbour offset uses the same formula as trans; -1 is passed in place of
                // an offset for a side that has no neighbour.
                if (position == 0) {//绘制右侧线段
                    if(isRemind){
                        int trans1 = value_height - (value_height * mItemList.get(position + 1).getRemind()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(-1,trans,trans1);
                    }else {
                        int trans1 = value_height - (value_height * mItemList.get(position + 1).getDuration()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(-1,trans,trans1);
                    }
                } else if (position == mItemList.size() - 1) {//绘制左侧线段
                    if(isRemind){
                        int trans_1 = value_height - (value_height * mItemList.get(position - 1).getRemind()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(trans_1,trans,-1);
                    }else {
                        int trans_1 = value_height - (value_height * mItemList.get(position - 1).getDuration()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(trans_1,trans,-1);
                    }
                } else {
                    if(isRemind){                                            //两个线段
                        int trans_1 = value_height - (value_height * mItemList.get(position - 1).getRemind()) / max_value-dotRadiu;
                        int trans1 = value_height - (value_height * mItemList.get(position + 1).getRemind()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(trans_1,trans,trans1);
                    }else {
                        int trans_1 = value_height - (value_height * mItemList.get(position - 1).getDuration()) / max_value-dotRadiu;
                        int trans1 = value_height - (value_height * mItemList.get(position + 1).getDuration()) / max_value-dotRadiu;
                        viewHolder.study_line_view.setData(trans_1,trans,trans1);
                    }
                }
            } else {
                // A recycled view still holds the segments of the list it showed before.
                viewHolder.study_line_view.setData(-1,trans,-1);
            }

        HLog.e("StudyChartAdapter","parseDeskRecord/","position="+position+" ,max_value="+max_value
                +" ,Duration="+itemInfo.getDuration() +" ,trans="+trans+"  ,value_height="+value_height);

            // The click handler captures the position from this bind, so it reports that position
            // until the row is rebound.
            if(mOnItemClickLitener!=null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout_item;
        LinearLayout layout_v_line;
        StudyLineView study_line_view;
        TextView tv_date;
        TextView tv_info;
        TextView tv_dot;

        public ViewHolder(View view){
            super(view);
            layout_item = (LinearLayout)view.findViewById(R.id.layout_item);
            layout_v_line =(LinearLayout)view.findViewById(R.id.layout_v_line);
            study_line_view = (StudyLineView)view.findViewById(R.id.study_line_view);
            tv_dot=(TextView)view.findViewById(R.id.tv_dot);
            tv_info=(TextView)view.findViewById(R.id.tv_info);
            tv_date=(TextView)view.findViewById(R.id.tv_date);
            // isRemind cannot change after construction, so colours and backgrounds set once per
            // holder stay correct when the holder is recycled. The line width is 1.5dp in both
            // modes.
            if(isRemind){
                int color = ContextCompat.getColor(context,R.color.red_remind);
                tv_info.setBackgroundResource(R.mipmap.info_remind);
                study_line_view.setLineParams(PxUtil.dp2px(1.5f),color,0);
            }else {
                int color = ContextCompat.getColor(context,R.color.blue_text);
                tv_info.setBackgroundResource(R.mipmap.info_duration);
                study_line_view.setLineParams(PxUtil.dp2px(1.5f),color,0);
            }
        }
    }

}
