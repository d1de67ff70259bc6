/*
 * Plain stand-in for Baidu location (not served): start() reports one fix on the main thread. Its city comes
 * from the setting melretix.city; with none set, the fix is a server error.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        // One fix per start(), ignoring the option: Baidu's client repeats fixes at the scan span
        // (when it is at least 1000 ms) and gives a city only when the option asks for the
        // address.
        main.post(new Runnable() {
            @Override
            public void run() {
                BDLocation fix = new BDLocation();
                String city = System.getProperty("melretix.city");
                if (city == null || city.isEmpty()) {
                    fix.setLocType(BDLocation.TypeServerError);
                } else {
                    fix.setLocType(BDLocation.TypeNetWorkLocation);
                    fix.setCity(city);
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
