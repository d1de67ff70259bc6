/*
 * Robolectric tests that run the demo's activities against a shadowed Bluetooth adapter and LE
 * scanner, with no radio present. Before each test, setUp clears the SmurfsCentralManager
 * singleton, switches the logcat flag off, enables the adapter and grants coarse location. Tests
 * then queue fake scan results or bonded devices, start activities, and advance the main looper or
 * its clock. Each check reads the activity's list data, the TextViews, the scanner's active scans,
 * registered receivers or started intents. The tests cover the scan list and permission flow,
 * connecting to a device, scan timeouts, state broadcasts, the Demo1 list and the logcat menu.
 */
package demo.smurfs.sds.aliyun.com.sds_bluetooth_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aliyun.iot.smurfs.Smurfs;
import com.aliyun.iot.smurfs.base.PairScene;
import com.aliyun.iot.smurfs.base.SmurfsCentralManager;
import com.aliyun.iot.smurfs.listener.CentralManagerUpdateStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanevan.android.log.Logcat_FragmentActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDemoTest {

    /**
     * The default adapter, fetched again in each setUp; its shadow holds the scan results and
     * bonded devices that the tests queue.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Reflection nulls the static field instance of SmurfsCentralManager, so tests that count
        // its receivers and listeners do not share one manager with earlier tests.
        java.lang.reflect.Field instance = SmurfsCentralManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This static flag outlives a test, and the logcat test sets it true, so it is reset here.
        MainActivity.ENABLE_LOGCAT = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before any activity starts, because the tests expect a scan to be
        // running right after setup.
        shadowOf(adapter).setEnabled(true);
        // With the permission granted, MainActivity starts scanning in setup; the permission test
        // revokes it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A peripheral the radio reports in every LE scan; connectable ones accept GATT at once. */
    private BluetoothDevice radio(String mac, String name, int rssi, boolean connectable) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        if (connectable) {
            shadowOf(device).setGattConnectionInterceptor(gatt -> gatt.connect());
        }
        // Each call adds one result to the shadow scanner, so calling twice with one address gives
        // a duplicate report.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(new byte[0]), rssi, 0));
        return device;
    }

    /**
     * The id must belong to a TextView, or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DeviceOperateActivity operate(String mac) {
        // setup() runs create, start and resume, so the activity has begun its work on the address
        // in the "mac" extra before it is returned.
        return Robolectric.buildActivity(DeviceOperateActivity.class,
                new Intent().putExtra("mac", mac)).setup().get();
    }

    @Test
    public void startListsScannedPeripheralsAndPauseStopsTheScan() {
        radio("F4:5C:89:96:F0:5A", "Desk", -61, false);
        // Filtered by the demo's settings: a second report of the same device, a device without a name.
        radio("F4:5C:89:96:F0:5A", "Desk", -61, false);
        radio("00:11:22:33:44:55", null, -50, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Of three reports, only the first named, unrepeated one becomes a row.
        assertEquals(1, main.data.size());
        Map row = (Map) main.data.get(0);
        assertEquals("F4:5C:89:96:F0:5A", row.get("mac"));
        // The info text is "name:<name> | rssi:<rssi>", here name:Desk and rssi -61.
        assertEquals("name:Desk | rssi:-61", row.get("info"));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // Pausing the activity must remove its scan from the shadow scanner.
        controller.pause();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void withoutPermissionItAsksAndEntersOnlyWhenGranted() {
        // Denied before the activity starts, so setup asks for the permission instead of scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        radio("F4:5C:89:96:F0:5A", "Desk", -60, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // An empty grant array does not count as granted, so no scan runs and no row appears.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[0]);
        assertEquals(0, main.data.size());
        // 0 is PackageManager.PERMISSION_GRANTED, so the scan now runs and lists the queued
        // device.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertEquals(1, main.data.size());
    }

    @Test
    public void tappedRowOpensDeviceOperateWhichConnectsWhenTheScanFindsIt() {
        radio("F4:5C:89:96:F0:5A", "Desk", -60, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks the first row, the only device queued.
        main.listView.performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceOperateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("F4:5C:89:96:F0:5A", started.getStringExtra("mac"));

        DeviceOperateActivity operate = Robolectric.buildActivity(DeviceOperateActivity.class, started).setup().get();
        // Runs the callbacks posted to the main looper so that the scan match and the connection
        // reach the state TextView.
        shadowOf(Looper.getMainLooper()).idle();
        // The text means connected, which needs the connectable device set up by radio.
        assertEquals("已连接", text(operate, R.id.state));
        assertEquals("蓝牙：powerOn", text(operate, R.id.bluetooth));
    }

    @Test
    public void bondedDeviceConnectsAtOnceAndAnUnfoundOneStopsScanningAfterTheTimeout() {
        Smurfs.preload(RuntimeEnvironment.getApplication());
        BluetoothDevice bonded = adapter.getRemoteDevice("18:7A:93:06:16:A6");
        // A bonded device with this address lets DeviceOperateActivity connect without scanning.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // The address is matched whatever its case.
        assertEquals("正在连接已配对设备…", text(operate("18:7a:93:06:16:a6"), R.id.state));
        // Exactly one GATT was opened on the bonded device.
        assertEquals(1, shadowOf(bonded).getBluetoothGatts().size());

        // Only Desk is reported, so the sought address 00:11:22:33:44:55 is never found.
        radio("F4:5C:89:96:F0:5A", "Desk", -60, true);
        DeviceOperateActivity operate = operate("00:11:22:33:44:55");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        assertEquals("正在扫描设备…", text(operate, R.id.state));
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        // At 6800 ms the scan is still active; after 300 ms more (7100 ms in all) it must have
        // stopped, so the timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6800));
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        // The state text means the scan timed out with no device found.
        assertEquals("扫描超时，未找到设备", text(operate, R.id.state));
    }

    /** Two sought, one then found: the other's timeout still stops the scan. */
    @Test
    public void aFoundDeviceLeavesTheTimeoutOfOneStillSought() {
        Smurfs.preload(RuntimeEnvironment.getApplication());
        // Two activities each seek an address, so one shared scan has two pending timeouts.
        operate("00:11:22:33:44:55");
        operate("F4:5C:89:96:F0:5A");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanResult found = new ScanResult(adapter.getRemoteDevice("F4:5C:89:96:F0:5A"), ScanRecord.parseFromBytes(new byte[0]), -60, 0);
        // Delivers the second address to the first registered callback, with callback type 1
        // (ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1, found);
        // 7100 ms is past the timeout seen in the test above, so the still-unfound address must
        // end the scan even though the other was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    /** Preloads with an activity keep one state receiver (on the application). */
    @Test
    public void preloadTwiceWithAnActivityKeepsOneStateReceiver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both preloads are given the same plain Activity, and the receiver is still counted on
        // the application.
        SmurfsCentralManager.getInstance().preload(activity);
        SmurfsCentralManager.getInstance().preload(activity);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size());
    }

    @Test
    public void demo1ListsThreeRowsAndEachTapAddsOneAndToasts() {
        Demo1Activity demo = Robolectric.buildActivity(Demo1Activity.class).setup().get();
        assertEquals(3, demo.listView.getCount());
        // Position 1 exists among 3 rows; after this click there are 4, so position 3 below is
        // valid.
        demo.listView.performItemClick(null, 1, 1);
        demo.listView.performItemClick(null, 3, 3);
        // Two clicks add two rows: 3 + 2 = 5.
        assertEquals(5, demo.listView.getCount());
        assertEquals("G11", ((Map) demo.listView.getItemAtPosition(4)).get("peripheralName"));
        // Each tap also shows a toast, and the latest one reads "hi".
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAndOnReachTheStateListenersOncePerChange() {
        // Two starts of the demo preload twice; the state receiver must still be registered once.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        final List<String> states = new ArrayList<String>();
        CentralManagerUpdateStateListener listener = new CentralManagerUpdateStateListener() {
            @Override
            public void onStateUpdate(String state) {
                states.add(state);
            }
        };
        SmurfsCentralManager manager = SmurfsCentralManager.getInstance();
        manager.addUpdateStateListener(listener);
        // The same listener is added twice, yet each state must be recorded once.
        manager.addUpdateStateListener(listener);
        int[] switched = {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF};
        // Of the five broadcasts, TURNING_OFF and TURNING_ON add nothing, while OFF, ON and OFF
        // add powerOff, powerOn and powerOff, which gives the three entries asserted below.
        for (int state : switched) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            // Idling after each broadcast delivers them one at a time, in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList("powerOff", "powerOn", "powerOff"), states);
        // The manager's centralStatus keeps the last reported state.
        assertEquals("powerOff", manager.centralStatus);
    }

    @Test
    public void logcatMenuItemOnlyWithTheFlagOpensTheLogScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A PopupMenu is used only to get an empty Menu to fill.
        Menu menu = new PopupMenu(main, main.listView).getMenu();
        main.onCreateOptionsMenu(menu);
        // With the flag off, no item is added.
        assertEquals(0, menu.size());

        MainActivity.ENABLE_LOGCAT = true;
        // The same menu is filled again, now with the flag on, so the logcat item exists.
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_logcat)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Logcat_FragmentActivity.class.getName(), started.getComponent().getClassName());
        Logcat_FragmentActivity log = Robolectric.buildActivity(Logcat_FragmentActivity.class, started).setup().get();
        // The log screen's first content child is taken to be its ListView of lines.
        ListView lines = (ListView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter may still be empty after setup, so the main looper is idled repeatedly for
        // up to five seconds of wall-clock time until a line appears.
        long end = System.currentTimeMillis() + 5000;
        while (lines.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // What logcat printed for this pid (a host without logcat gives the one line saying so).
        assertTrue(lines.getAdapter().getCount() > 0);
    }
}
