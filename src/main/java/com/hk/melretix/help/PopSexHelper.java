/*
 * Shows a bottom-anchored popup with one non-cyclic wheel of two fixed labels and hands the chosen
 * label to a listener when OK is tapped. The constructor inflates the layout, configures the
 * popup, wires both buttons and then fills the wheel. Every wheel change copies the selected label
 * into mCurrentSex, so OK reads a cached value rather than querying the wheel. Cancel only
 * dismisses the popup.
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

public class PopSexHelper implements View.OnClickListener, OnWheelChangedListener {

    private View view;
    private Context context;
    private PopupWindow pop;

    private WheelView mViewSex;

    protected String[] mSexData;
    /**
     * Matches mSexData[0], and updateSex overwrites it from the wheel's starting item during
     * construction, so OK pressed before any scroll still reports a valid label.
     */
    protected String mCurrentSex = "男";

    public PopSexHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.pop_picker_height, null);
        // The last argument makes the window focusable, so it takes key and touch focus while
        // shown.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        initPop();
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        // Runs after the buttons are wired; it fills the wheel and seeds mCurrentSex, so the
        // helper is ready to show when the constructor returns.
        setUpViews(view);

    }

    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Changes the alpha of the whole activity window, not of the popup; nothing here restores it,
     * so a caller that dims on show must reset it, for example from the dismiss listener.
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The anchor view only supplies the window to attach to; position comes from Gravity.BOTTOM
     * with zero offsets.
     */
    public void show(View view) {
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        pop.setOnDismissListener(onDismissListener);
    }

    public interface OnSexListener {
        public void onSex(String sex);
    }

    private OnSexListener onSexListener;

    public void setOnSexListener(OnSexListener listener) {
        this.onSexListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            case R.id.btnOK:
                // Dismissal comes first, so any dismiss listener fires before onSex receives the
                // label.
                pop.dismiss();
                if (onSexListener != null) {
                    onSexListener.onSex(mCurrentSex);
                }
                break;
        }

    }

    private void initSexData() {
        mSexData = new String[]{"男", "女"};
    }

    private void setUpViews(View view) {
        initSexData();

        // The wheel is looked up under the id id_height in the inflated layout.
        mViewSex = (WheelView) view.findViewById(R.id.id_height);
        mViewSex.setCyclic(false);
        mViewSex.addChangingListener(this);

        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter<String>(context, mSexData);
        wheelAdapter.setTextSize(15);
        mViewSex.setViewAdapter(wheelAdapter);
        // Seven rows are requested although only two entries exist.
        mViewSex.setVisibleItems(7);

        // Syncs mCurrentSex with the wheel's initial position before any change event has fired.
        updateSex();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

        if (wheel == mViewSex) {
            updateSex();
        }
    }

    private void updateSex() {
        // If the current index falls outside mSexData, the exception is printed and mCurrentSex
        // keeps its previous label.
        try {
            int pCurrent = mViewSex.getCurrentItem();
            mCurrentSex = mSexData[pCurrent];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
