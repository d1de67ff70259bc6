/*
 * A bottom popup with one wheel that offers two choices. The wheel keeps mCurrentSex in step with
 * its position through onChanged. OK dismisses the popup and passes the current value to the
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

public class PopGuideHelper implements View.OnClickListener, OnWheelChangedListener {

    /**
     * Equals the first wheel entry, so OK without scrolling returns this value.
     */
    protected String mCurrentSex = "男";
    protected String[] mSexData;
    private WheelView mViewSex;
    private Context context;
    private View view;

    private PopupWindow pop;

    private OnSexListener onSexListener;

    public PopGuideHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.pop_guide_help, null);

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

    public void setOnSexListener(OnSexListener listener) {
        this.onSexListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            // The listener gets the value after the popup is dismissed; a null listener means OK
            // only closes it.
            case R.id.btnOK:
                pop.dismiss();
                if (onSexListener != null) {
                    onSexListener.onSex(mCurrentSex);
                }
                break;
        }
    }

    private void initSexData() {
        // Must run before the adapter and updateSex read the array, which setUpViews ensures.
        mSexData = new String[]{"男", "女"};
    }

    private void setUpViews(View view) {
        initSexData();
        // This layout reuses the id_height wheel id for this choice.
        mViewSex = (WheelView) view.findViewById(R.id.id_height);

        mViewSex.setCyclic(false);
        mViewSex.addChangingListener(this);
        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter(context, mSexData);
        wheelAdapter.setTextSize(15);
        mViewSex.setViewAdapter(wheelAdapter);
        mViewSex.setVisibleItems(7);
        updateSex();
    }

    /**
     * Any other wheel is ignored, since only one wheel has this class as its listener.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mViewSex) {
            updateSex();
        }
    }

    /**
     * Any index error is logged and the previous value is kept.
     */
    private void updateSex() {
        try {
            int pCurrent = mViewSex.getCurrentItem();
            mCurrentSex = mSexData[pCurrent];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnSexListener {
        void onSex(String sex);
    }

}
