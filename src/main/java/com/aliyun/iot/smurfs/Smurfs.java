package com.aliyun.iot.smurfs;

import android.content.Context;

import com.aliyun.iot.smurfs.base.PairScene;
import com.aliyun.iot.smurfs.base.SmurfsCentralManager;
import com.aliyun.iot.smurfs.listener.PairSceneListener;

/**
 * Entry of the Bluetooth SDK.
 */
public class Smurfs {

    /**
     * Prepares the central manager (Bluetooth state and its receiver) once per process; later calls
     * keep the first one, so the state receiver is registered only once.
     */
    public static void preload(Context context) {
        SmurfsCentralManager manager = SmurfsCentralManager.getInstance();
        // The manager's context acts as the loaded flag, so preload must set it.
        if (manager.context == null) {
            manager.preload(context);
        }
    }

    /**
     * A scene that scans for peripherals and reports them to the listener between enter and exit.
     */
    public static PairScene creatPairScene(Context context, PairSceneListener listener) {
        // Each call makes a new scene with its own filters and its own set of reported devices.
        return new PairScene(context, listener);
    }
}
