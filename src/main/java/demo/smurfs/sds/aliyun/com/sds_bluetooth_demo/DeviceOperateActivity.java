/*
 * Registers for Bluetooth state updates, then asks the manager to connect. The gatt field holds
 * the first connection the code learns of, from connect's return or from gattCallback, and decides
 * what stateView shows. When connect returns null, a delayed notFound check shows not found if no
 * callback came within SCAN_TIMEOUT. onDestroy undoes the pending check, the listener, the scan
 * request and the gatt in turn.
 */
package demo.smurfs.sds.aliyun.com.sds_bluetooth_demo;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.aliyun.iot.smurfs.base.SmurfsCentralManager;
import com.aliyun.iot.smurfs.listener.CentralManagerUpdateStateListener;

/**
 * Connects to the device whose mac it is opened with (extra "mac") through SmurfsCentralManager and
 * shows the connection state and the Bluetooth state.
 */
public class DeviceOperateActivity extends Activity implements CentralManagerUpdateStateListener {

    /** SmurfsCentralManager stops a scan-then-connect request after this long. */
    private static final int SCAN_TIMEOUT = 7000;

    private String mac;
    private TextView stateView;
    private TextView bluetoothView;
    private BluetoothGatt gatt;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_operate);
        mac = getIntent().getStringExtra("mac");
        ((TextView) findViewById(R.id.mac)).setText(mac);
        stateView = (TextView) findViewById(R.id.state);
        bluetoothView = (TextView) findViewById(R.id.bluetooth);

        SmurfsCentralManager manager = SmurfsCentralManager.getInstance();
        manager.addUpdateStateListener(this);
        // Shows the manager's current state at once rather than waiting for the first update.
        onStateUpdate(manager.centralStatus);

        // A bonded device is connected at once; otherwise the manager scans and connects when found.
        BluetoothGatt direct = manager.connect(mac, gattCallback);
        // The callback may have reported already (a radio that answers at once): its state stays.
        if (gatt == null && direct != null) {
            gatt = direct;
            stateView.setText(R.string.demo_connecting);
        } else if (gatt == null) {
            stateView.setText(R.string.demo_scanning);
            handler.postDelayed(notFound, SCAN_TIMEOUT);
        }
    }

    /**
     * Runs on the main thread through handler; a non-null gatt means the callback arrived in the
     * meantime, so its text is kept.
     */
    private final Runnable notFound = new Runnable() {
        @Override
        public void run() {
            if (gatt == null) {
                stateView.setText(R.string.demo_not_found);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread, where onCreate, notFound and onDestroy also run, so
                    // they all see one field; storing g also lets onDestroy close a connection
                    // made after a scan.
                    gatt = g;
                    // Every state other than connected, such as connecting or disconnecting, shows
                    // as disconnected.
                    stateView.setText(newState == BluetoothProfile.STATE_CONNECTED
                            ? R.string.demo_connected : R.string.demo_disconnected);
                }
            });
        }
    };

    @Override
    public void onStateUpdate(String state) {
        bluetoothView.setText(getString(R.string.demo_bluetooth, state));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending check keeps it from writing to the views of a destroyed screen.
        handler.removeCallbacks(notFound);
        SmurfsCentralManager manager = SmurfsCentralManager.getInstance();
        manager.removeUpdateStateListener(this);
        // Cancels a scan-then-connect request that may still be waiting for this mac.
        manager.stopScanRequest(mac);
        if (gatt != null) {
            gatt.close();
        }
    }
}
