/*
 * A SwipeRefreshLayout that adds load-more to pull-to-refresh for a first child that is either a
 * ListView or a ScrollView. onLayout finds that child; touch tracking in dispatchTouchEvent and
 * the list's scroll callbacks decide when the user has pulled up at the bottom, and loadData then
 * raises the loading flag, shows a footer and calls OnLoadListener. The caller ends a load with
 * setLoading(false), which removes the footer and clears touch tracking. noMore and clearNoMore
 * switch the footer text between the end and ready messages. The list's scroll state also hides
 * and shows an optional share button.
 */
package com.hk.melretix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hk.melretix.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefreshListView extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private ListView mListView;
    private ScrollView mScrollView;
    private OnLoadListener mOnLoadListener;
    private View mListViewFooter;
    private View mScrollViewFooter;
    /**
     * Blocks a second load until setLoading(false) is called.
     */
    private boolean isLoading = false;
    /**
     * mYDown is the raw Y at press and mLastY the latest raw Y; their difference is the upward
     * drag.
     */
    private int mYDown;
    private int mLastY;
    private int mTouchSlop;
    private Resources res;
    @SuppressLint("InflateParams")
    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setup failures are printed and leave the footers null, which noMore and clearNoMore
        // check for.
        try {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            res = context.getResources();
            mListViewFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer, null, false);
            mScrollViewFooter = LayoutInflater.from(context).inflate(R.layout.scrollview_footer, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public RefreshListView(Context context) {
        this(context, null);
    }
    private ImageView share_btn;

    public ImageView getShare_btn() {
        return share_btn;
    }

    public void setShare_btn(ImageView share_btn) {
        this.share_btn = share_btn;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lookup waits for layout, when the child exists, and repeats on each layout until it
        // succeeds.
        if (mListView == null) {
            getListView();
        }
        if (mScrollView == null) {
            getScrollView();
        }
    }
    /**
     * Only the first child is checked; the list gets this view as its single scroll listener.
     */
    private void getListView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            if (childView instanceof ListView) {
                mListView = (ListView) childView;
                mListView.setOnScrollListener(this);
                Log.d("View", "### 找到listview");
            }
        }
    }
    private void getScrollView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            if (childView instanceof ScrollView) {
                mScrollView = (ScrollView) childView;
                Log.d("View", "### 找到listview");
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates stay comparable while the content scrolls under the
                // finger.
                mYDown = (int) event.getRawY();
                mLastY = mYDown;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // On release, a list that is at the bottom after an upward drag starts a load.
                if (canLoad()) {
                    loadData();
                }
                // With a scroll view, release within 200px of its content's bottom triggers a load
                // when none is in progress.
                if (mScrollView != null && !isLoading && mScrollView.getScrollY() + mScrollView.getHeight()
                        >= mScrollView.getChildAt(0).getHeight() - 200) {
                    loadData();
                }
                break;
            default:
                break;
        }
        // Every event is still forwarded, so refresh and child scrolling keep working.
        return super.dispatchTouchEvent(event);
    }
    private boolean canLoad() {
        return isBottom() && !isLoading && isPullUp();
    }
    private boolean isBottom() {
        // Lists with fewer than 5 adapter items never count as being at the bottom.
        return mListView != null && mListView.getAdapter() != null && mListView.getAdapter().getCount() >= 5
                && mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1);
    }

    private boolean isPullUp() {
        // Pressing at 800 and moving to 760 with a slop of 24 gives 40 >= 24, which counts as a
        // pull-up.
        return (mYDown - mLastY) >= mTouchSlop;
    }
    private void loadData() {
        // Without a listener nothing happens, and the loading flag stays unset.
        if (mOnLoadListener != null) {
            // The flag is set before the callback, so a setLoading(false) made inside onLoad is
            // not overwritten.
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (isLoading) {
            if (mListView != null) {
                mListView.addFooterView(mListViewFooter);
            }
            if (mScrollView != null) {
                LinearLayout mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
                try {
                    // Removing before adding keeps a single footer at the end of the ScrollView's
                    // LinearLayout.
                    mLinearLayout.removeView(mScrollViewFooter);
                    mLinearLayout.addView(mScrollViewFooter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mListView != null) {
                try {
                    mListView.removeFooterView(mListViewFooter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mScrollView != null) {
                try {
                    LinearLayout mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
                    mLinearLayout.removeView(mScrollViewFooter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so a stale drag distance cannot satisfy isPullUp before the next press.
            mYDown = 0;
            mLastY = 0;
        }
    }
    public boolean getLoading() {
        return isLoading;
    }
    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }
    public interface OnLoadListener {
        void onLoad();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Idle restores full opacity and touch scrolling hides the button; a fling leaves
                // it as it is.
                if (share_btn != null) {
                    if (share_btn.getAlpha() != 1f) {
                        share_btn.setAlpha(1f);
                    }
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (share_btn != null) {
                    if (share_btn.getAlpha() == 1f) {
                        share_btn.setAlpha(0f);
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Also checked on each list scroll, so a list that reaches the bottom after an upward drag
        // loads without waiting for the release.
        if (canLoad()) {
            loadData();
        }
    }
    @SuppressWarnings("rawtypes")
    public static void setRefreshing(SwipeRefreshLayout refreshLayout, boolean refreshing, boolean notify) {
        // getDeclaredMethod searches only the runtime class itself, not its superclasses; a
        // missing or failing method is printed and ignored.
        Class refreshLayoutClass = refreshLayout.getClass();
        if (refreshLayoutClass != null) {
            try {
                Method setRefreshing = refreshLayoutClass.getDeclaredMethod("setRefreshing", boolean.class,
                        boolean.class);//第二个参数为Boolean.TYPE
                setRefreshing.setAccessible(true);//无视private,public等
                setRefreshing.invoke(refreshLayout, refreshing, notify);//第一个参数为要执行该方法的对象
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /* 没有更多数据了 */
    public void noMore(){
        // Hides the spinner and shows the end text on both footers; each footer has its own try so
        // a failure on one still lets the other update.
        try {
            if(mListViewFooter != null){
                ProgressBar mProgressBar=(ProgressBar) mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
                mProgressBar.setVisibility(View.INVISIBLE);
                final TextView pull_to_refresh_loadmore_text=(TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
                pull_to_refresh_loadmore_text.setText(res.getString(R.string.no_more));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        try {
            if(mScrollViewFooter != null){
                ProgressBar mProgressBar=(ProgressBar) mScrollViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
                mProgressBar.setVisibility(View.INVISIBLE);
                final TextView pull_to_refresh_loadmore_text=(TextView) mScrollViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
                pull_to_refresh_loadmore_text.setText(res.getString(R.string.no_more));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
    /* 数据装载完成后清除END */
    public void clearNoMore(){
        // Reverses noMore: shows the spinner again and sets the ready text on both footers.
        try {
            if(mListViewFooter != null){
                ProgressBar mProgressBar=(ProgressBar) mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
                mProgressBar.setVisibility(View.VISIBLE);
                final TextView pull_to_refresh_loadmore_text=(TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
                pull_to_refresh_loadmore_text.setText(res.getString(R.string.xlistview_footer_hint_ready));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        try {
            if(mScrollViewFooter != null){
                ProgressBar mProgressBar=(ProgressBar) mScrollViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
                mProgressBar.setVisibility(View.VISIBLE);
                final TextView pull_to_refresh_loadmore_text=(TextView) mScrollViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
                pull_to_refresh_loadmore_text.setText(res.getString(R.string.xlistview_footer_hint_ready));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
