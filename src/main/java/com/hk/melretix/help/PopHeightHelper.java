/*
 * A bottom popup with one wheel of heights from 100 cm to 170 cm. The wheel keeps mCurrentHeight
 * in step with its position through onChanged. OK dismisses the popup and passes that label to the
 * listener, and Cancel only dismisses it.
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

public class PopHeightHelper implements View.OnClickListener, OnWheelChangedListener {

    /**
     * Equals the first wheel entry, so OK without scrolling returns it.
     */
    protected String mCurrentHeight = "100 cm";
    protected String[] mHeightData;
    private WheelView mViewHeight;
    private Context context;
    private View view;

    private PopupWindow pop;

    private OnHeightListener onHeightListener;

    public PopHeightHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.pop_picker_height, null);

        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT, true);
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
        // PopupWindow only closes on outside touches when it has a background on older platform
        // versions, so an empty drawable is set.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        // The alpha applies to the whole activity window, from 0 to 1; the popup never resets it,
        // so callers restore it, for example from a dismiss listener.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    public void show(View v) {
        pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        pop.setOnDismissListener(listener);
    }

    public void setOnHeightListener(OnHeightListener listener) {
        this.onHeightListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            // The listener gets the full label, for example "150 cm", not a number, after the
            // popup is dismissed.
            case R.id.btnOK:
                pop.dismiss();
                if (onHeightListener != null) {
                    onHeightListener.onHeight(mCurrentHeight);
                }
                break;
        }
    }

    private void initHeightData() {
        // 71 entries: index i holds i+100, so index 0 is "100 cm" and index 70 is "170 cm".
        mHeightData = new String[71];
        for (int i = 0; i < mHeightData.length; i++) {
            mHeightData[i] = String.valueOf(i + 100) + " cm";
        }
    }

    private void setUpViews(View view) {
        initHeightData();
        mViewHeight = (WheelView) view.findViewById(R.id.id_height);

        mViewHeight.setCyclic(false);
        mViewHeight.addChangingListener(this);
        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter(context, mHeightData);
        wheelAdapter.setTextSize(15);
        mViewHeight.setViewAdapter(wheelAdapter);
        mViewHeight.setVisibleItems(7);
        // The array must be filled before this runs, which the order of steps in setUpViews
        // ensures.
        updateHeight();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mViewHeight) {
            updateHeight();
        }
    }

    /**
     * Any index error is logged and the previous label is kept.
     */
    private void updateHeight() {
        try {
            int pCurrent = mViewHeight.getCurrentItem();
            mCurrentHeight = mHeightData[pCurrent];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnHeightListener {
        void onHeight(String height);
    }

}
