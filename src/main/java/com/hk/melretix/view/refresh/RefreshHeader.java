package com.hk.melretix.view.refresh;

/**
 * Header view driven by the refresh container through state callbacks and live pull offsets.
 */
public interface RefreshHeader {

    /**
     * 松开刷新
     */
    void pull();

    /**
     * 重置状态
     * <p>手动恢复一些特定的富状态
     */
    void reset();

    /**
     * 刷新中
     * <p/>
     * <p>手动驱动头部显示数据
     */
    void refreshing();

    /**
     * 刷新完成
     * <p/>
     * <p>手动恢复一些特定的富状态
     */
    void complete();

    /**
     * 实时回调头部的可见偏移量
     *
     * @param percent       拉出头部可见高度百分比，一般指当前偏移量与头部高度之比
     * @param offset        拉出头部可见高度
     * @param headerHeight  头长度
     * @param isTouching    是否正在拖动
     * @param currentStatus 当前刷新状态
     */
    void onPositionChange(float percent, float offset, float headerHeight, boolean isTouching,
                          State currentStatus);
}
