package com.aliyun.iot.smurfs.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the peripherals a PairScene finds while it is entered.
 */
public interface PairSceneListener {

    /**
     * One scan report: the device, its signal strength, the raw advertising record and its MAC address.
     */
    void onDiscoverPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord, String mac);
}
