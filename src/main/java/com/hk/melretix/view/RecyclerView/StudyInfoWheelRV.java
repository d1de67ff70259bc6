/*
 * Shows a list of StudyInfo records as a horizontal wheel, with one card centred and treated as
 * selected. The adapter pads the data with mOffset invisible slots on each side, so the first and
 * last real cards can still reach the centre. onMeasure sizes each card so that 2 * mOffset cards
 * fill the width, and the adapter and scroll listener both read that mItemWidth. When a scroll
 * comes to rest, the listener snaps the nearest card to the centre, turns its adapter position
 * back into a data index in mSelected, and reports a changed selection to OnSelectListener.
 * setData must run before any selection is reported, because the listener reads mDatas.
 */
package com.hk.melretix.view.RecyclerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.bean.StudyInfo;

import java.util.ArrayList;

public class StudyInfoWheelRV extends RecyclerView{

    private static final String TAG = "StudyInfoWheelRV";
    /**
     * Created in init() before any public setter can run, so setOnItemClickListener can rely on it
     * being non-null.
     */
    private WheelAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Owned by the view: setData copies the caller's elements into it instead of keeping the
     * caller's list.
     */
    private ArrayList<StudyInfo> mDatas;
    private OnSelectListener mOnSelectListener;
    /**
     * Index into mDatas, not an adapter position; the scroll listener subtracts the mOffset
     * padding to get it.
     */
    private int mSelected;
    private Context context;

    /**
     * Starts as the XML value or default, then onMeasure overwrites it whenever the width is
     * EXACTLY.
     */
    private int mItemWidth;
    private int mItemHeight;

    private int mSelectTextColor;
    private int mUnselectTextColor;
    private float mSelectTextSize;
    private float mUnselectTextSize;

    private final int DEFAULT_WIDTH = PxUtil.dp2px(50);
    private final int DEFAULT_ITEM_HEIGHT = PxUtil.dp2px(150);
    private final int DEFAULT_SELECT_TEXT_COLOR = Color.parseColor("#3396FF");
    private final int DEFAULT_UNSELECT_TEXT_COLOR = getResources().getColor(R.color.black);
    private final int DEFAULT_SELECT_TEXT_SIZE = PxUtil.sp2px(14);
    private final int DEFAULT_UNSELECT_TEXT_SIZE = PxUtil.sp2px(14);
    private final int DEFAULT_OFFSET = 1;
    private final int DEFAULT_DIVIDER_WIDTH = PxUtil.dp2px(1);
    /**
     * -1 is a marker rather than a size: onMeasure replaces it with the measured height.
     */
    private final int DEFAULT_DIVIDER_HEIGHT = -1;
    private final int DEFAULT_DIVIVER_COLOR = Color.parseColor("#E4F1FF");

    /**
     * Number of padding slots on each side of the data and half the number of cards that fit
     * across the view.
     */
    private int mOffset;
    private float mDividerWidth;
    private float mDividerHeight;
    private int mDividerColor;
    private Paint mPaint;

    public StudyInfoWheelRV(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mDatas = new ArrayList<>();
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RecyclerView);
        // Each attribute falls back to the default above when it is not set in XML.
        mItemHeight = (int)ta.getDimension(R.styleable.RecyclerView_itemHeight, DEFAULT_ITEM_HEIGHT);
        // For example, with no itemHeight set, mItemHeight falls back to DEFAULT_ITEM_HEIGHT and
        // only becomes the requested height in onMeasure through getDefaultSize.
        mItemWidth = (int)ta.getDimension(R.styleable.RecyclerView_itemWidth, DEFAULT_WIDTH);
        mSelectTextColor = ta.getColor(R.styleable.RecyclerView_selectTextColor, DEFAULT_SELECT_TEXT_COLOR);
        mUnselectTextColor = ta.getColor(R.styleable.RecyclerView_unselectTextColor, DEFAULT_UNSELECT_TEXT_COLOR);
        mSelectTextSize = ta.getDimension(R.styleable.RecyclerView_selectTextSize, DEFAULT_SELECT_TEXT_SIZE);
        mUnselectTextSize = ta.getDimension(R.styleable.RecyclerView_unselectTextSize, DEFAULT_UNSELECT_TEXT_SIZE);
        mOffset = ta.getInteger(R.styleable.RecyclerView_itemOffset, DEFAULT_OFFSET);
        mDividerWidth = ta.getDimension(R.styleable.RecyclerView_dividerWidth, DEFAULT_DIVIDER_WIDTH);


        // The -1 default survives here and passes the non-zero test in init(), so the decoration
        // is added unless XML sets zero.
        mDividerHeight = ta.getDimension(R.styleable.RecyclerView_dividerHeight, DEFAULT_DIVIDER_HEIGHT);
        mDividerColor = ta.getColor(R.styleable.RecyclerView_dividerColor, DEFAULT_DIVIVER_COLOR);
        ta.recycle();
        mPaint = new Paint();
        mPaint.setColor(mDividerColor);
        mPaint.setStrokeWidth(mDividerWidth);
        init();
    }

    /**
     * Runs at the end of the constructor, after every attribute is read, because the divider test
     * and the adapter depend on those fields.
     */
    private void init() {
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        // A zero colour, height or stroke width turns the divider decoration off.
        if (mDividerColor != 0 && mDividerHeight != 0 && mDividerWidth != 0) {
            addItemDecoration(new DividerItemDecoration());
        }
        // 两边各填充(mOffset)条数据
        mAdapter = new WheelAdapter();
        // The adapter is an inner class and reads mDatas, mOffset and mItemWidth straight from
        // this view.
        setAdapter(mAdapter);
        addOnScrollListener(new OnWheelScrollListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width,height;
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        switch (widthSpecMode){
            case MeasureSpec.EXACTLY:
                width = widthSpecSize;//match_parent 或者具体dp

                // For example, a 1080 px EXACTLY width with mOffset 1 gives 1080 / 2 = 540 px
                // cards. mOffset 0 would divide by zero here.
                mItemWidth = width / (mOffset * 2);
                Log.v(TAG, "onMeasure--> "
                        + " ,mItemWidth=" + mItemWidth);
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                // For wrap_content, the width is derived the other way round: 2 * mOffset cards of
                // the current mItemWidth.
                width = mItemWidth * (mOffset * 2);
                break;
            default:
                width = mItemWidth * (mOffset * 2);
        }

        height = getDefaultSize(mItemHeight, heightMeasureSpec);
        // This runs only on the first measure, because the height then replaces the -1 marker and
        // later passes keep that value.
        if (mDividerHeight == DEFAULT_DIVIDER_HEIGHT) {
            mDividerHeight = height;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * 设置item点击事件
     * @param mOnItemClickLitener
     */
    public void setOnItemClickListener(OnItemClickLitener mOnItemClickLitener) {
        mAdapter.setmOnItemClickLitener(mOnItemClickLitener);
    }

    /**
     * A null list is ignored and leaves the current data shown.
     */
    public void setData(ArrayList<StudyInfo> datas) {
        if (datas == null) {
            return;
        }
        // Clearing and refilling the same list keeps the adapter and listener pointing at one
        // shared instance.
        mDatas.clear();
        mDatas.addAll(datas);
        mAdapter.notifyDataSetChanged();
        // Resets mSelected to 0 and scrolls adapter position 0 into view before the half-card
        // nudge below.
        setSelect(0);
        scrollTo(0,0);
        // For example, with 540 px cards this shifts the strip by 270 px.
        scrollBy(mItemWidth/2,0);
    }

    /**
     * Counts only real records, unlike WheelAdapter.getItemCount, which adds 2 * mOffset padding
     * slots.
     */
    public int getItemCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * The value is stored as given and also passed to the layout manager as an adapter position.
     */
    public void setSelect(int position) {
        mSelected = position;
        mLayoutManager.scrollToPosition(mSelected);
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * Runs on every scroll step. If the first visible card has moved more than half a card off the
     * left edge, the centre card is taken to be the next one. It then looks up the 2 * mOffset + 1
     * views starting there.
     */
    private void setSelectedItem() {
        int firstVisiblePos = mLayoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePos == -1) {
            return;
        }
        Rect rect = new Rect();
        final View v = mLayoutManager.findViewByPosition(firstVisiblePos);
        v.getHitRect(rect);
        boolean overScroll = false;
        // For example, with 540 px cards a rect.left of -300 exceeds 270, so the window starts one
        // position later.
        if (Math.abs(rect.left) > mItemWidth / 2) {
            //超过一半，中心元素为firstVisiblePos+1,否则为firstVisiblePos
            overScroll = true;
        }

        // For example, mOffset 1 gives three views, and i == 1 is the centre one.
        for (int i = 0; i < mOffset * 2 + 1; i++) {
            LinearLayout layout;//中心控件，非中心控件

            if(overScroll) {
                layout = (LinearLayout) mLayoutManager.findViewByPosition(firstVisiblePos + i + 1);
            } else {
                layout = (LinearLayout) mLayoutManager.findViewByPosition(firstVisiblePos + i);
            }

            if(i == mOffset) {

            }
        }
    }

    /**
     * Maps adapter positions to records by shifting them mOffset slots; positions outside the data
     * are blank spacers.
     */
    public class WheelAdapter extends RecyclerView.Adapter<WheelAdapter.WheelHolder> {

        private OnItemClickLitener mOnItemClickLitener;
        /**
         * Remembers the last index returned by getItem; -1 means none yet.
         */
        public int clickItem = -1;

        public void setmOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        /**
         * Sets each card's width to the current mItemWidth when the view is created, so a rebound
         * view keeps the width it was created with.
         */
        @Override
        public WheelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            WheelHolder holder = new WheelHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.study_pager_item, parent, false));
            holder.layout_item.getLayoutParams().width = mItemWidth;
            holder.layout_item.getLayoutParams().height = PxUtil.dp2px(90);
            return holder;
        }

        @Override
        public int getItemCount() {
                // For example, 5 records with mOffset 1 give 7 positions. An empty list gives 0,
                // so no bare padding is shown.
                return mDatas.size() == 0?0:mDatas.size() + mOffset * 2;
        }

        @Override
        public void onBindViewHolder(final WheelHolder holder, int position) {
            // With 5 records and mOffset 1, positions 0 and 6 are hidden spacers and position 3
            // shows record 2.
            if(position < mOffset || position > mDatas.size() + mOffset - 1) {
                holder.layout_item.setVisibility(View.INVISIBLE);
            } else {
                holder.layout_item.setVisibility(View.VISIBLE);
                final int realPosition = position - mOffset;
                StudyInfo studyInfo = mDatas.get(realPosition);

                if (studyInfo != null) {
                    holder.duration.setText(String.valueOf(studyInfo.getDuration()));
                    holder.remind_num.setText(String.valueOf(studyInfo.getRemind()));
                    holder.study_time.setText(studyInfo.getStartTime() + "~" + studyInfo.getEndTime()) ;
                    if (mOnItemClickLitener != null) {
                        holder.itemView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mOnItemClickLitener.onItemClick(holder.itemView, realPosition);
                            }
                        });
                    }
                }
            }
        }
        /**
         * Returns the record only when i differs from the previous call and is in range. Asking
         * for the same index twice in a row returns null the second time.
         */
        public StudyInfo getItem(int i) {
            StudyInfo studyInfo = null;
            if (clickItem != i && mDatas!= null&& mDatas.size()>i) {
                clickItem = i;
                studyInfo = mDatas.get(i);

            }
            return studyInfo;
        }
        class WheelHolder extends RecyclerView.ViewHolder {
            LinearLayout layout_item;
            TextView remind_num; //练习次数
            TextView duration; //单个练习时长
            TextView study_time; //时间段
            public WheelHolder(View itemView) {
                super(itemView);
                layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
                remind_num = (TextView) itemView.findViewById(R.id.remind_num);
                duration = (TextView) itemView.findViewById(R.id.duration);
                study_time = (TextView) itemView.findViewById(R.id.study_time);
            }
        }
    }

    /**
     * Works out the bounds of the centre slot: from mOffset cards in to one card further,
     * vertically centred on mDividerHeight.
     */
    private class DividerItemDecoration extends ItemDecoration {

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
            float left,top,right,bottom;
            // For example, with 540 px cards and mOffset 1, the slot runs from x = 540 to x =
            // 1080.
            left = mItemWidth * mOffset;
            top = getMeasuredHeight() / 2 - mDividerHeight / 2;
            right = mItemWidth * (mOffset + 1);
            bottom = getMeasuredHeight() / 2 + mDividerHeight / 2;
        }
    }


    /**
     * Snaps the wheel when a scroll stops and turns the resting position into a selection.
     */
    private class OnWheelScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Starts at -1, so the first time scrolling comes to rest with data loaded the listener is
         * called.
         */
        int lastSelected = -1;

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Snapping and selection happen only once the scroll has stopped, so a fling is not
            // interrupted.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int firstVisiblePos = mLayoutManager.findFirstVisibleItemPosition();
                if(firstVisiblePos == -1){

                }else{
                    Rect rect = new Rect();
                    final View v = mLayoutManager.findViewByPosition(firstVisiblePos);
                    v.getHitRect(rect);
                    Log.e(TAG, "onScrollStateChanged-->"
                            + "firstVisiblePos=" + firstVisiblePos);

                    // A quarter-card threshold decides the direction. For example, with 540 px
                    // cards, rect.left -200 exceeds 135, so the wheel moves forward by rect.right
                    // - 270 = 340 - 270 = 70 px.
                    if (Math.abs(rect.left) > mItemWidth / 4) {//以rect.left左边点为准，
                        Log.i(TAG, "onScrollStateChanged-->"
                                + "rect.right=" + rect.right);
                        smoothScrollBy(rect.right - mItemWidth/2, 0);//移动到右边点离中间距少于一半的位置。
                        // The centred card is firstVisiblePos + 1; its data index is that less the
                        // mOffset padding slots.
                        mSelected = firstVisiblePos + 1 - mOffset ;
                    } else if (Math.abs(rect.left) <= mItemWidth / 4) {
                        Log.v(TAG, "onScrollStateChanged-->"
                                + "rect.left=" + rect.left);
                        // The last-slot check stops the forward nudge when the first visible
                        // position equals the data size with no offset. In that case the wheel is
                        // scrolled back instead.
                        if(Math.abs(rect.left) == 0 && firstVisiblePos == mDatas.size()) {
                            smoothScrollBy(-(rect.left + mItemWidth/2), 0);
                        }else {
                            smoothScrollBy(rect.left + mItemWidth/2, 0);//移动到左边点离中间小于一半的位置。
                        }
                        // Scrolled back, an exactly aligned last slot centres the last card.
                        mSelected = firstVisiblePos == mDatas.size() ? mDatas.size() - 1 : firstVisiblePos - 0 ;
                    }

                    if (mOnSelectListener != null) {
                        //如果选中的item不是原来选中的那个，才回调
                        if(lastSelected != mSelected) {
                            // Reads mDatas.get(mSelected), so mSelected must be a valid data index
                            // at this point.
                            mOnSelectListener.onSelect(mSelected, mDatas.get(mSelected ));
                            lastSelected = mSelected ;
                        }else{
                            lastSelected = mSelected ;
                        }
                    }
                }
            }
        }

        /**
         * Refreshes the centre-card lookup on every scroll delta, not only when scrolling comes to
         * rest.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            setSelectedItem();
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
    public interface OnSelectListener {
        void onSelect(int position, StudyInfo studyInfo);
    }
}
