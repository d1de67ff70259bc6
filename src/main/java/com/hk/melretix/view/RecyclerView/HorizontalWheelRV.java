/*
 * A horizontal RecyclerView that shows a strip of HistoryInfo entries, each drawn as a day label
 * with two bars, and snaps so that one entry settles in the centre slot. The constructor reads
 * styled attributes, then init attaches a horizontal LinearLayoutManager, the WheelAdapter and a
 * scroll listener. onMeasure splits an exact width into 2*mOffset+1 equal slots. The adapter pads
 * the data with mOffset invisible cells at each end so the first and last entries can reach the
 * centre slot. During a scroll, setSelectedItem recolours the visible cells; when the scroll
 * stops, the listener snaps to the nearest cell edge, updates mSelected and reports a changed
 * selection to OnSelectListener.
 */
package com.hk.melretix.view.RecyclerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.HistoryInfo;

import java.util.ArrayList;

/**
 * 学习历史-日期选择
 */
public class HorizontalWheelRV extends RecyclerView {
    private static final String TAG = "HorizontalWheelRV";
    private final int DEFAULT_WIDTH = PxUtil.dp2px(50.0F);
    private final int DEFAULT_ITEM_HEIGHT = PxUtil.dp2px(150.0F);
    private final int DEFAULT_SELECT_TEXT_COLOR = Color.parseColor("#3396FF");
    private final int DEFAULT_UNSELECT_TEXT_COLOR = getResources().getColor(R.color.black);
    private final int DEFAULT_SELECT_TEXT_SIZE = PxUtil.sp2px(14.0F);
    private final int DEFAULT_UNSELECT_TEXT_SIZE = PxUtil.sp2px(14.0F);
    /**
     * With the default of 1 the view holds 3 slots: the centre slot and one on each side.
     */
    private final int DEFAULT_OFFSET = 1;
    private final int DEFAULT_DIVIDER_WIDTH = PxUtil.dp2px(1.0F);
    /**
     * -1 is a sentinel meaning "use the measured height"; onMeasure replaces it.
     */
    private final int DEFAULT_DIVIDER_HEIGHT = -1;
    private final int DEFAULT_DIVIVER_COLOR = Color.parseColor("#E4F1FF");
    private int mItemWidth;//宽度
    private int mItemHeight;//高度
    private int mSelectTextColor;//选中状态下的字体颜色
    private int mUnselectTextColor;//未选中状态下的字体颜色
    private float mSelectTextSize;//选中状态下的字体大小
    private float mUnselectTextSize;//未选中状态下的字体大小
    /**
     * Slots on each side of the centre, and also the number of invisible padding cells at each end
     * of the adapter.
     */
    private int mOffset;//偏移项数
    private float mDividerWidth;//分割线宽度
    private float mDividerHeight;//分割线高度
    private int mDividerColor;//分割线颜色

    private ArrayList<HistoryInfo> mDatas = new ArrayList<>();
    /**
     * Index into mDatas, not an adapter position: when the cell at adapter position p sits at the
     * left edge, the centre slot shows adapter position p+mOffset, which is data index p.
     */
    private int mSelected;
    private LinearLayoutManager mLayoutManager;
    private OnSelectListener mOnSelectListener;
    private WheelAdapter mAdapter;
    private Paint mPaint;
    /**
     * Kept for the colour lookups in the adapter and in setSelectedItem.
     */
    private Context context;

    public HorizontalWheelRV(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Each attribute of the RecyclerView styleable falls back to its DEFAULT_ value when
        // absent.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RecyclerView);
        mItemHeight = (int) ta.getDimension(R.styleable.RecyclerView_itemHeight, DEFAULT_ITEM_HEIGHT);
        mItemWidth = (int) ta.getDimension(R.styleable.RecyclerView_itemWidth, DEFAULT_WIDTH);
        mSelectTextColor = ta.getColor(R.styleable.RecyclerView_selectTextColor, DEFAULT_SELECT_TEXT_COLOR);
        mUnselectTextColor = ta.getColor(R.styleable.RecyclerView_unselectTextColor, DEFAULT_UNSELECT_TEXT_COLOR);
        mSelectTextSize = ta.getDimension(R.styleable.RecyclerView_selectTextSize, DEFAULT_SELECT_TEXT_SIZE);
        mUnselectTextSize = ta.getDimension(R.styleable.RecyclerView_unselectTextSize, DEFAULT_UNSELECT_TEXT_SIZE);
        mOffset = ta.getInteger(R.styleable.RecyclerView_itemOffset, DEFAULT_OFFSET);
        mDividerWidth = ta.getDimension(R.styleable.RecyclerView_dividerWidth, DEFAULT_DIVIDER_WIDTH);
        mDividerHeight = ta.getDimension(R.styleable.RecyclerView_dividerHeight, DEFAULT_DIVIDER_HEIGHT);
        mDividerColor = ta.getColor(R.styleable.RecyclerView_dividerColor, DEFAULT_DIVIVER_COLOR);
        ta.recycle();

        mPaint = new Paint();
        mPaint.setColor(mDividerColor);
        mPaint.setStrokeWidth(mDividerWidth);
        init();
    }


    private void init() {
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        // The decoration is added only when colour, height and width are all non-zero; the default
        // height of -1 passes this check.
        if (mDividerColor != 0 && mDividerHeight != 0 && mDividerWidth != 0) {
            addItemDecoration(new DividerItemDecoration());
        }
        mAdapter = new WheelAdapter();
        setAdapter(mAdapter);
        // This listener drives both the live recolouring and the snap at rest.
        addOnScrollListener(new OnWheelScrollListener());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthSpec);
        int widthSpecMode = MeasureSpec.getMode(widthSpec);
        int widthSize = 0;
        // EXACTLY derives the item width from the given width, e.g. 300px with mOffset 1 gives
        // 300/3 = 100px per slot; the other modes size the view from the item width, e.g. 50dp * 3
        // = 150dp.
        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                widthSize = widthSpecSize;
                // Overwrites the attribute value, so holder widths and all snap and scroll
                // arithmetic follow the measured width.
                mItemWidth = widthSize / (mOffset * 2 + 1);
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                widthSize = mItemWidth * (mOffset * 2 + 1);
                break;
        }

        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, and mItemHeight only for
        // UNSPECIFIED.
        int heightSize = getDefaultSize(mItemHeight,heightSpec);

        // The sentinel is replaced on the first measure only; later measures keep that first
        // height.
        if (mDividerHeight == DEFAULT_DIVIDER_HEIGHT){
            mDividerHeight = heightSize;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * The listener is handed to the adapter, which reports data indices, not adapter positions.
     */
    public  void setOnItemClickListener(OnItemClickLitener mOnItemClickLitener){
        mAdapter.setmOnItemClickLitener(mOnItemClickLitener);
    }

    /**
     * 设置提醒、时长的最大值
     */
    public void setListParmer(int max_remind,int max_duration) {
        // Non-positive maxima are ignored, so the adapter's divisors keep their previous value,
        // initially 1.
        if (max_remind > 0){
            mAdapter.max_remind = max_remind;
        }
        if (max_duration > 0){
            mAdapter.max_duration = max_duration;
        }

        // No notify is issued here, so bars that are already bound keep their old offsets until
        // they are bound again.
        mAdapter.remind_height = getResources().getDimensionPixelSize(R.dimen.item_remind_height);
        mAdapter.duration_height = getResources().getDimensionPixelSize(R.dimen.item_duration_height);
    }

    /**
     * 设置数据
     */
    public void setData(ArrayList<HistoryInfo> datas) {
        // A null list is ignored and the current data is kept; otherwise the entries are copied
        // into the view's own list, so later changes to the caller's list have no effect.
        if (datas != null) {
            mDatas.clear();
            this.mDatas.addAll(datas);
            mAdapter.notifyDataSetChanged();
            // Resets the wheel so the first entry is centred.
            setSelect(0);
            scrollTo(0, 0);
        }
    }

    public int getItemCount(){
        // Counts only the real entries; the adapter's count also includes the padding cells.
        return mDatas != null ? mDatas.size() : 0;
    }

    /**
     * 设置监听
     */
    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * Placing adapter position p at the left edge centres data index p, because mOffset padding
     * cells come before the data. This does not call OnSelectListener.
     */
    public void setSelect(int position) {
        mSelected = position;
        mLayoutManager.scrollToPositionWithOffset(mSelected, 0);
    }

    /**
     * 滚动
     */
    public void smoothScroll(int position) {
        // Distance is the first visible cell's left edge (zero or negative) plus whole slots. With
        // mItemWidth 100, first visible 2 at left -30 and target 5, the view scrolls -30 + 300 =
        // 270px, leaving position 5 at the left edge and data index 5 centred.
        int firstVisiblePos = mLayoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePos == -1 || mLayoutManager.findViewByPosition(firstVisiblePos) == null)
            return;
        Rect rect = new Rect();
        mLayoutManager.findViewByPosition(firstVisiblePos).getHitRect(rect);
        smoothScrollBy(rect.left + (position - firstVisiblePos) * mItemWidth, 0);
    }

    /**
     * 获取选中项（第几个）
     */
    public int getSelected() {
        return mSelected;
    }

    public interface OnSelectListener {
        void onSelect(int position, HistoryInfo item);
    }

    /**
     * 监听滚动状态
     */
    private class OnWheelScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Starts at -1 so the first settle always reports; setData and setSelect do not reset it.
         */
        int lastSelected = -1;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == SCROLL_STATE_IDLE) {
                int firstVisiblePos = mLayoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePos == -1)
                    return;
                Rect rect = new Rect();
                mLayoutManager.findViewByPosition(firstVisiblePos).getHitRect(rect);
                // If more than half of the first cell is off screen, the view scrolls forward by
                // its right edge; otherwise it scrolls back by its left edge. With a width of 100,
                // left -60 scrolls +40 and selects first+1, while left -30 scrolls -30 and keeps
                // first. That smooth scroll ends in another idle state with left at 0, which gives
                // the same index, and lastSelected suppresses a repeat call.
                if (Math.abs(rect.left) > mItemWidth / 2) {
                    smoothScrollBy(rect.right, 0);
                    mSelected = firstVisiblePos + 1;
                } else if (Math.abs(rect.left) <= mItemWidth / 2) {
                    smoothScrollBy(rect.left, 0);
                    mSelected = firstVisiblePos;
                }
                if (mOnSelectListener != null) {
                    if (lastSelected != mSelected) {
                        mOnSelectListener.onSelect(mSelected, mDatas.get(mSelected));
                        lastSelected = mSelected;
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Recolours on every scroll frame so the highlight follows the finger.
            setSelectedItem();
        }
    }

    public interface OnItemClickLitener{
        void onItemClick(View view, int position);
    }
    /**
     * 转换选中状态
     */
    private void setSelectedItem(){
        // Walks 2*mOffset+1 cells starting at the first visible cell, or at the next cell once
        // more than half of the first is off screen, and highlights only the middle one (i ==
        // mOffset). Padding cells get recoloured too but stay invisible.
        int firstVisiblePos = mLayoutManager.findFirstVisibleItemPosition();
        if(firstVisiblePos == -1)return;
        Rect rect = new Rect();
        mLayoutManager.findViewByPosition(firstVisiblePos).getHitRect(rect);
        boolean overScroll = false;

        if (Math.abs(rect.left) > mItemWidth / 2)
            overScroll = true;
        ViewGroup view;
        for (int i = 0; i < mOffset * 2 + 1; i++) {
            if (overScroll) {
                view = (LinearLayout) mLayoutManager.findViewByPosition(firstVisiblePos + i + 1);
            } else {
                view = (LinearLayout) mLayoutManager.findViewByPosition(firstVisiblePos + i);
            }
            if (i == mOffset) {
                //更改颜色
                ImageView remind = ((ImageView) view.findViewById(R.id.remind));
                ImageView duration = ((ImageView) view.findViewById(R.id.duration));
                TextView day = ((TextView)view.findViewById(R.id.day));
                day.setTextColor(ContextCompat.getColor(context,R.color.red));
                remind.setBackgroundColor(context.getResources().getColor(R.color.orange_select));
                duration.setBackgroundColor(context.getResources().getColor(R.color.blue_select));
            } else {
                ImageView remind = ((ImageView) view.findViewById(R.id.remind));
                ImageView duration = ((ImageView) view.findViewById(R.id.duration));
                TextView day = ((TextView)view.findViewById(R.id.day));
                day.setTextColor(ContextCompat.getColor(context,R.color.gray_9));

                remind.setBackgroundColor(context.getResources().getColor(R.color.orange_unselect));
                duration.setBackgroundColor(context.getResources().getColor(R.color.blue_unselect));
            }
        }
    }

    /**
     * 分割线
     */
    private class DividerItemDecoration extends ItemDecoration {

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
            // Bounds of the centre slot: with a width of 100 and mOffset 1, x runs from 100 to
            // 200, and a band mDividerHeight tall is centred vertically.
            float startX = mItemWidth * mOffset;
            float startY = getMeasuredHeight()/2 - mDividerHeight/2;
            float endX = mItemWidth * (mOffset+1);
            float endY =  getMeasuredHeight()/2 + mDividerHeight/2;
        }
    }


    /**
     * 适配器
     */
    public class WheelAdapter extends RecyclerView.Adapter<WheelAdapter.WheelHolder> {
        /**
         * The public fields are written by setListParmer and read during binding.
         */
        private OnItemClickLitener mOnItemClickLitener;
        public int max_remind = 1;
        public int max_duration = 1;
        public int remind_height = 1;
        public int duration_height = 1;
        /**
         * Last index returned by getItem; -1 before any call.
         */
        public int clickItem = -1;
        public void setmOnItemClickLitener(OnItemClickLitener mOnItemClickLitener){
            this.mOnItemClickLitener = mOnItemClickLitener;
        }
        @Override
        public WheelHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            WheelHolder holder = new WheelHolder(LayoutInflater.from(getContext()).inflate(R.layout.chart_study_history_item, parent, false));
            // Uses mItemWidth as measured at creation time.
            holder.layout_item.getLayoutParams().width =  mItemWidth;
            return holder;
        }

        @Override
        public int getItemCount() {
            // 10 entries with mOffset 1 give 12 cells; an empty list gives 0, so no padding
            // appears.
            return mDatas.size() == 0 ? 0 : mDatas.size() + mOffset * 2;
        }

        @Override
        public void onBindViewHolder(final WheelHolder holder, int position) {
            // Padding cells sit below mOffset or past the last entry; with mOffset 1 and 10
            // entries, positions 0 and 11. They are hidden but keep their width so the real
            // entries can reach the centre.
            if (position < mOffset || position > mDatas.size()+mOffset-1) {
                holder.layout_item.setVisibility(View.INVISIBLE);
                holder.layout_item.getLayoutParams().width = mItemWidth + 1;
            } else {
                // 数据项显示
                holder.layout_item.setVisibility(View.VISIBLE);
                holder.layout_item.getLayoutParams().width =  mItemWidth;

                // Adapter position minus the leading padding gives the data index.
                HistoryInfo info = mDatas.get(position - mOffset);
                if (info != null) {
                    holder.day.setText(String.valueOf(info.getDay()));
                    holder.day.setTag(position - mOffset);
                    // Colour comes from the entry's own isSelected flag, not from mSelected;
                    // setSelectedItem overrides it while scrolling.
                    if(info.isSelected()){
                        holder.day.setTextColor(ContextCompat.getColor(context,R.color.red));
                        holder.remind.setBackgroundColor(context.getResources().getColor(R.color.orange_select));
                        holder.duration.setBackgroundColor(context.getResources().getColor(R.color.blue_select));
                    }else{
                        holder.day.setTextColor(ContextCompat.getColor(context,R.color.gray_9));
                        holder.remind.setBackgroundColor(context.getResources().getColor(R.color.orange_unselect));
                        holder.duration.setBackgroundColor(context.getResources().getColor(R.color.blue_unselect));
                    }
                    // Each bar is shifted down by its unfilled share: with remind_height 100,
                    // max_remind 5 and remind 2, the result is 100 - 200/5 = 60. Multiplying
                    // before dividing keeps integer precision. The remind bar is shifted by both
                    // offsets.
                    int hRemind= remind_height  - (info.getRemind() *  remind_height  / (max_remind)) ;
                    int hDuration= duration_height  - (info.getDuration() *  duration_height  / (max_duration)) ;
                    holder.remind.setTranslationY(hRemind+hDuration);
                    holder.duration.setTranslationY(hDuration);
                    // The click listener is attached only if one is present at bind time; a
                    // listener set later takes effect once cells are rebound.
                    if(mOnItemClickLitener != null){
                        holder.itemView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mOnItemClickLitener.onItemClick(holder.itemView, position - mOffset);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Returns the entry only when i differs from the last index returned and is below the
         * size; asking again for the same index returns null.
         */
        public HistoryInfo getItem(int i){
            HistoryInfo data = null;
            if(clickItem != i){
                if(mDatas != null){
                    if(mDatas.size() > i){
                        clickItem = i;
                        data = mDatas.get(i);
                    }
                }
            }
            return data;
        }

        class WheelHolder extends RecyclerView.ViewHolder {
            LinearLayout layout_item;
            ImageView remind,duration;
            TextView day;
            public WheelHolder(View itemView) {
                super(itemView);
                // Views are looked up once per holder and reused on every bind.
                layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
                remind = (ImageView) itemView.findViewById(R.id.remind);
                duration = (ImageView) itemView.findViewById(R.id.duration);
                day = (TextView) itemView.findViewById(R.id.day);
                remind.setScaleType(ImageView.ScaleType.FIT_XY);//充满
            }
        }
    }
}
