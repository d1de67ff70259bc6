package com.aliyun.iot.smurfs.base;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.iot.smurfs.listener.PairSceneListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for peripherals with Android's LE scanner between enter and exit and reports each one
 * that passes the filter settings to its listener.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PairScene {

    private final PairSceneListener listener;
    /**
     * Both filters start false, so until setfilterSetting is called every advertisement is
     * reported.
     */
    private boolean filterRepeat;
    private boolean filterNoName;
    /**
     * MAC addresses reported since the last enter; this only fills while filterRepeat is on.
     */
    private final Set<String> reported = new HashSet<String>();
    /**
     * Non-null exactly while scanning, so it also serves as the scanning flag.
     */
    private ScanCallback scanCallback;

    public PairScene(Context context, PairSceneListener listener) {
        this.listener = listener;
    }

    /**
     * @param filterRepeat a device is reported once per enter, not on every advertisement
     * @param filterNoName devices that advertise no name are not reported
     */
    public void setfilterSetting(boolean filterRepeat, boolean filterNoName) {
        this.filterRepeat = filterRepeat;
        this.filterNoName = filterNoName;
    }

    /**
     * Starts scanning; does nothing while already scanning or while Bluetooth is off (no scanner).
     */
    public void enter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            Log.i("PairScene", "enter skipped, scanning=" + (scanCallback != null));
            return;
        }
        // Cleared on each enter so that devices seen in an earlier scan are reported again.
        reported.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A missing scan record is passed on as null.
                onFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };
        Log.i("PairScene", "enter, scanning");
        scanner.startScan(scanCallback);
    }

    /**
     * Stops scanning.
     */
    public void exit() {
        if (scanCallback == null) {
            return;
        }
        // The scanner is fetched again; if Bluetooth went off meanwhile it is null and only the
        // callback is dropped.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Cleared even when stopScan could not run, so a later enter can start a new scan.
        scanCallback = null;
        Log.i("PairScene", "exit, scan stopped");
    }

    private void onFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String mac = device.getAddress();
        // The name filter runs before the repeat set, so a device without a name is not recorded
        // and can still be reported once it shows one.
        if (filterNoName && TextUtils.isEmpty(device.getName())) {
            return;
        }
        // add returns false for a MAC address already reported, and the advertisement is skipped.
        if (filterRepeat && !reported.add(mac)) {
            return;
        }
        listener.onDiscoverPeripheral(device, rssi, scanRecord, mac);
    }
}
