package com.hk.melretix.view.timepicker;

/**
 * Listener for taps on a wheel item, reporting the tapped index.
 */
public interface OnWheelClickedListener{


    /**
     * Callback method to be invoked when current item clicked
     * @param wheel
     *            the wheel view
     * @param itemIndex
     *            the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
