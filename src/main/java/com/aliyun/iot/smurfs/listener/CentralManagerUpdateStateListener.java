package com.aliyun.iot.smurfs.listener;

/**
 * Told by SmurfsCentralManager when Bluetooth is switched off or on.
 */
public interface CentralManagerUpdateStateListener {

    /**
     * @param state "powerOff" or "powerOn"
     */
    void onStateUpdate(String state);
}
