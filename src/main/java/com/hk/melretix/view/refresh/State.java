/*
 * Refresh lifecycle states: reset, pulled for release, loading and complete.
 */
package com.hk.melretix.view.refresh;

public enum State {

    /**
     * 重置状态
     */
    RESET,

    /**
     * 松开刷新
     */
    PULL,

    /**
     * 加载中
     */
    LOADING,

    /**
     * 加载完成
     */
    COMPLETE
}
