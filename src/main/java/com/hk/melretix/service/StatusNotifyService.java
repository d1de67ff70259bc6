/*
 * Bridges SDK push events to app broadcasts. On creation the service stores itself in the static
 * instance field, and a delayed handler message then registers its push listener with
 * EventDispatcher, retrying every second while no instance exists. The listener accepts every push
 * method and rebroadcasts each command string under DeskStatusActivity.ACTION_STATUS_COMMAND.
 */
package com.hk.melretix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;
import com.hk.melretix.activity.DeskStatusActivity;
import com.hk.melretix.util.HLog;

public class StatusNotifyService extends Service {
    private static final String TAG = "StatusNotifyService";
    public static final String ACTION_STATUS_NOTIFY_SERVICE_START = "action.status.notify.service.start";

    /**
     * Static so the handler can reach this service's listener; it is set in onCreate and is not
     * cleared anywhere in this class.
     */
    public static StatusNotifyService instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        HLog.e(TAG, "EventDispatcher/onCreate", "onCreate()=" + instance);

        // Registration waits one second after creation; because instance is assigned just above,
        // the first attempt normally succeeds.
        statusHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 等待服务实例就绪后注册推送监听，未就绪则每秒重试
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    HLog.e(TAG, "EventDispatcher/getInstance", "instance=" + instance);
                    if (instance != null) {
                        EventDispatcher.getInstance().registerOnPushListener(
                                instance.mIOnPushListener, true);
                    } else {
                        statusHandler.sendEmptyMessageDelayed(1, 1000);
                    }
            }
        }


    };

    public IOnPushListener mIOnPushListener = new IOnPushListener() {
        /**
         * 将推送数据以广播转发
         */
        @Override
        public void onCommand(String data) {
            HLog.e(TAG, "EventDispatcher/onCommand", "data=" + data);

            Intent intent = new Intent(DeskStatusActivity.ACTION_STATUS_COMMAND);
            // Receivers read the raw command text from the extra named "command".
            intent.putExtra("command", data);

            sendBroadcast(intent);
        }

        /**
         * 接收所有推送
         *
         * @param method 推送方法名
         * @return 始终为 true
         */
        @Override
        public boolean filter(String method) {
            return true;
        }
    };

}
