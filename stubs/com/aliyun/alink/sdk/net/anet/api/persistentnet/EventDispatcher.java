/*
 * Plain stand-in for the IoT SDK's push dispatcher (not served): the stand-in cloud pushes through it and it
 * hands each push to the registered listeners that accept its method, on the main thread when asked.
 */
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private final Map<IOnPushListener, Boolean> listeners = new ConcurrentHashMap<IOnPushListener, Boolean>();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    /** uiThread: deliver this listener's pushes on the main thread. */
    public void registerOnPushListener(IOnPushListener listener, boolean uiThread) {
        listeners.put(listener, uiThread);
    }

    /** One push from the cloud: method names it, data is its JSON text. */
    public void dispatch(final String method, final String data) {
        for (final Map.Entry<IOnPushListener, Boolean> entry : listeners.entrySet()) {
            Runnable deliver = new Runnable() {
                @Override
                public void run() {
                    if (entry.getKey().filter(method)) {
                        entry.getKey().onCommand(data);
                    }
                }
            };
            if (entry.getValue()) {
                new Handler(Looper.getMainLooper()).post(deliver);
            } else {
                deliver.run();
            }
        }
    }
}
