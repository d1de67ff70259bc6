/*
 * Shows a bottom-anchored popup with two non-cyclic wheels for choosing a duration and reports it
 * as integer hours and minutes when OK is tapped. The hour wheel lists 13 labels for 0 to 12, so
 * its index equals the hour. The minute wheel lists labels in steps of five, and mMinuteList maps
 * each index to its minute value. onChanged tells the wheels apart by identity and refreshes the
 * matching cached field. setUpViews calls both updates once, so OK reports the initial positions
 * even without scrolling.
 */
package com.hk.melretix.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.hk.melretix.R;
import com.hk.melretix.view.timepicker.OnWheelChangedListener;
import com.hk.melretix.view.timepicker.WheelView;
import com.hk.melretix.view.timepicker.adapter.ArrayWheelAdapter;

public class PopStudyDurationHelper implements View.OnClickListener, OnWheelChangedListener {

    private View view;
    private Context context;
    private PopupWindow pop;

    private WheelView wv_hour;
    private WheelView wv_minute;

    protected String[] mHourData;
    protected String[] mMinuteData;
    /**
     * Index-to-minutes lookup used by updateMinute, e.g. index 3 gives 15.
     */
    protected int[] mMinuteList;
    /**
     * Both start at 0 and are then set from the wheels' starting items in setUpViews.
     */
    protected int mCurrentHour = 0;
    protected int mCurrentMinute = 0;

    public PopStudyDurationHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.pop_study_duration_helper, null);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        initPop();
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        setUpViews(view);

    }

    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    public void show(View view) {
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        pop.setOnDismissListener(onDismissListener);
    }

    /**
     * The listener is read only when OK is tapped, so it can be set any time before that.
     */
    public void setOnDurationListener(OnDurationListener listener) {
        this.onDurationListener = listener;
    }

    public interface OnDurationListener {
        public void onDuration(int hour, int minute);
    }

    private OnDurationListener onDurationListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            case R.id.btnOK:
                // The popup closes before onDuration runs, so any dismiss listener fires first.
                pop.dismiss();
                if(onDurationListener != null){
                    onDurationListener.onDuration(mCurrentHour, mCurrentMinute);
                }
                break;
        }

    }

    private void initHourData() {
        // Thirteen labels for 0 to 12 hours; single digits get a leading zero, so index 7 reads
        // "07" and index 12 reads "12", each followed by the unit text.
        mHourData = new String[13];
        for (int i = 0; i < mHourData.length; i++) {
            if (i < 10) {
                mHourData[i] = "0" + i + " 小时";
            } else {
                mHourData[i] = String.valueOf(i) + " 小时";
            }
        }
    }

    private void initMinuteData() {
        // Twelve labels cover 0 to 55 minutes in steps of five.
        mMinuteData = new String[12];
        mMinuteList = new int[13];
        for (int i = 0; i < mMinuteData.length; i++) {
            mMinuteList[i] = i * 5;
            // Only i = 0 and i = 1 give single-digit values (0 and 5), so only they are
            // zero-padded: i = 1 gives "05", i = 2 gives "10".
            if (i < 2) {
                mMinuteData[i] = "0" + i * 5 + " 分钟";
            } else {
                mMinuteData[i] = String.valueOf(i * 5) + " 分钟";
            }
        }
    }

    private void setUpViews(View view) {
        initHourData();
        initMinuteData();

        wv_hour = (WheelView) view.findViewById(R.id.wv_hour);
        wv_minute = (WheelView) view.findViewById(R.id.wv_minute);
        wv_hour.setCyclic(false);
        wv_minute.setCyclic(false);
        wv_hour.addChangingListener(this);
        wv_minute.addChangingListener(this);


        ArrayWheelAdapter hourAdapter = new ArrayWheelAdapter<String>(context, mHourData);
        hourAdapter.setTextSize(15);
        wv_hour.setViewAdapter(hourAdapter);

        ArrayWheelAdapter minuteAdapter = new ArrayWheelAdapter<String>(context, mMinuteData);
        minuteAdapter.setTextSize(15);
        wv_minute.setViewAdapter(minuteAdapter);

        wv_hour.setVisibleItems(7);
        wv_minute.setVisibleItems(7);

        updateHour();
        updateMinute();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

        // One listener serves both wheels, so the wheel reference decides which cached field to
        // refresh.
        if (wheel == wv_hour) {
            updateHour();
        } else if (wheel == wv_minute) {
            updateMinute();
        }
    }

    private void updateHour() {
        try {
            // No lookup is needed because the labels start at 0 hours and rise by one per index.
            mCurrentHour = wv_hour.getCurrentItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMinute() {
        try {
            int pCurrent = wv_minute.getCurrentItem();
            // Converts the index to minutes, e.g. index 11 gives 55; an out-of-range index is
            // printed and the previous minute value stays.
            mCurrentMinute = mMinuteList[pCurrent];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
