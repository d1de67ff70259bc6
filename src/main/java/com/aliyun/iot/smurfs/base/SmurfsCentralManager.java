/*
 * Keeps one shared Bluetooth LE manager that tracks whether the adapter is on and connects to
 * devices by MAC address. preload must run first: it stores the application context and registers
 * a receiver that updates centralStatus and notifies the registered state listeners. connect tries
 * a bonded device directly. Otherwise it queues a ConnectParam, starts a scan and arms a 7-second
 * stop timer. Every scan result goes through onDeviceFound, which connects the matching queued
 * request, drops it, and stops scanning once the queue is empty.
 */
package com.aliyun.iot.smurfs.base;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aliyun.iot.smurfs.listener.CentralManagerUpdateStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SmurfsCentralManager {
	private static SmurfsCentralManager instance;
    private List<CentralManagerUpdateStateListener> stateListeners;
	/**
	 * Creates the instance lazily on the first call. The listener list is set up here rather than
	 * in the private constructor, so the instance must be obtained through this method.
	 */
	public static SmurfsCentralManager getInstance(){
		if(instance==null){
			instance=new SmurfsCentralManager();
			instance.stateListeners=new ArrayList<CentralManagerUpdateStateListener>();
		}
		return instance;
	}

    /**
     *  监听蓝牙开关状态
     */
    public void addUpdateStateListener(CentralManagerUpdateStateListener listener){
        // Duplicate registrations are ignored, judged by the listener's equals, so each listener
        // is notified at most once per event.
        if(!this.stateListeners.contains(listener)){
            this.stateListeners.add(listener);
        }

    }
    public void removeUpdateStateListener(CentralManagerUpdateStateListener listener){
        this.stateListeners.remove(listener);
    }

    public boolean isBroadcase=false;

    /**
     * One pending scan-to-connect request: the context and GATT callback to use once a device with
     * this MAC address turns up in a scan.
     */
    public class ConnectParam{
        Context context;
        BluetoothGattCallback callback;
        String macAddress;
        public ConnectParam(Context context,BluetoothGattCallback callback,String macAddress) {
            this.context=context;
            this.callback=callback;
            this.macAddress=macAddress;
        }
    }
	/**
	 * Starts as powerOn. preload lowers it to powerOff when there is no adapter or it is disabled,
	 * and after that the state receiver switches it between the two values.
	 */
	public String centralStatus="powerOn";
    public Context context;
	private BluetoothAdapter bluetoothAdapter;
    /**
     * Pending requests waiting for a scan hit. scheduleConnect keeps at most one entry per MAC
     * address, compared case-insensitively.
     */
    private ArrayList<ConnectParam> connectParams;

    /**
     * Created on first use with the main looper, so the scan timeout runs on the main thread.
     */
    private Handler handler;
    /**
     * The currently armed timeout. It is replaced and posted again on every scheduleConnect.
     */
    private Runnable stopScanTask;

    /**
     * 蓝牙适配器开关状态变化的广播接收器
     * 此处用来监听蓝牙的开关状态
     */
    private BroadcastReceiver stateReceiver;


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) private SmurfsCentralManager(){
        connectParams=new ArrayList<ConnectParam>();
		// Null on hardware without Bluetooth; connect checks for this before using it.
		bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
	}

	public void preload(Context context){
		// The application context is kept rather than the caller's, and every later connect and
		// scan depends on this being set.
		this.context=context.getApplicationContext();
		if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled()){
            centralStatus= "powerOff";
		}

        //添加广播接收器 (on the application; a later preload replaces the earlier one)
        if(stateReceiver!=null){
            this.context.unregisterReceiver(stateReceiver);
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which matches no case and so
                    // sends no event.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    Log.i("SmurfsCM", "onReceive,state=" + state);
                    String event="";
                    switch (state){
                        case BluetoothAdapter.STATE_OFF:
                        {
                            //关闭
                            event="powerOff";
                            SmurfsCentralManager.this.centralStatus=event;
                        }
                        break;
                        case BluetoothAdapter.STATE_ON:
                        {
                            //打开
                            event="powerOn";
                            SmurfsCentralManager.this.centralStatus=event;
                        }
                        break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                        {
                            //正在打开
                        }break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        {
                            //正在关闭
                        }break;
                    }

                    // Only the settled on and off states produce an event. The turning-on and
                    // turning-off states leave it empty and notify no one.
                    if(!event.equals("")) {

                        JSONObject eventArg=new JSONObject();
                        try {
                            eventArg.put("event",event);
                            eventArg.put("data","");
                            eventArg.put("uuid","");
                            // Listeners receive only the event string, in registration order.
                            for(CentralManagerUpdateStateListener stateListener:SmurfsCentralManager.this.stateListeners){
                                stateListener.onStateUpdate(event);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        };
        this.context.registerReceiver(stateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));

	}

    /**
     * 传入macAddress：连接制定的蓝牙设备
     * android 4.3来支持ble设备，低于该版本的设备无法执行ble操作。
     * @param macAddress 设备的MAC地址
     * @return 已配对设备直接连接时返回BluetoothGatt，否则返回null并扫描连接（没有蓝牙适配器时不扫描）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothGatt connect(String macAddress, BluetoothGattCallback callback) {
        //尝试在已经bond的设备列表里面去寻找要连接的蓝牙设备
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter!=null ? bluetoothAdapter.getBondedDevices() : null;
        if(boundedDevices!=null){
            for(BluetoothDevice device:boundedDevices){
                // Addresses are compared case-insensitively, so upper- and lower-case forms of the
                // same address match.
                if(device.getAddress().toLowerCase().equals(macAddress.toLowerCase())){
                    //尝试连接
                    Log.i("SmurfsCM","\u5c1d\u8bd5\u76f4\u63a5\u8fde\u63a5\u8bbe\u5907");
                    // Without a context from preload, a bonded match is not connected; the method
                    // then skips scanning too and returns null.
                    if(this.context!=null) {
                        // autoConnect false asks for a direct connection, and the resulting
                        // BluetoothGatt goes back to the caller.
                        return device.connectGatt(this.context, false, callback);
                    }
                }
            }
        }

        //尝试去扫描连接设备
        if(this.context!=null && bluetoothAdapter!=null) {
            // On the scan path the method returns null, so the caller learns of the connection
            // only through the callback.
            scheduleConnect(this.context, callback, macAddress);
        }

        Log.i("SmurfsCM","-- \u5c1d\u8bd5\u626b\u63cf\u8fde\u63a5\u8bbe\u5907");
        return null;
    }

    /**
     * Replaces any pending request for the same MAC with this one, so the newest callback wins,
     * then starts a scan and arms the timeout.
     */
    private void scheduleConnect(Context context, BluetoothGattCallback callback, String macAddress) {

        //去除重复的任务
        ArrayList<ConnectParam> marks=new ArrayList<ConnectParam>();
        for (ConnectParam param:connectParams){
            if(param.macAddress.toLowerCase().equals(macAddress.toLowerCase())){
                marks.add(param);
            }
        }
        connectParams.removeAll(marks);

        //添加连接参数，供后面扫描到设备时启动连接
        ConnectParam param=new ConnectParam(context,callback,macAddress);
        connectParams.add(param);

        //开始扫描
        startScan();

        //设定扫描的超时设定
        if(this.handler==null){
            this.handler=new Handler(Looper.getMainLooper());
        }
        // Cancelling the old timer before posting a new one means each new request gives every
        // pending request a fresh 7000 ms window.
        handler.removeCallbacks(stopScanTask);

        stopScanTask=new Runnable() {
            @Override
            public void run() {
                Log.i("SmurfsCM","automatically stop scan after timeout. timeout:"+7000);
                stopScan();
            }
        };
        // When it fires, stopScan ends the scan but leaves connectParams untouched, so unmatched
        // requests stay queued until a later scan finds their device or they are replaced.
        handler.postDelayed(stopScanTask,7000);
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    /**
     * Runs for every scan result from either scan API. It connects the first pending request whose
     * MAC matches the device, removes that request, and stops scanning once nothing else is
     * pending. Results for unknown devices only trigger the same stop check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void onDeviceFound(BluetoothDevice device,int rssi,byte[] scanRecord){

        Log.d("SmurfsCM","\u626b\u63cf\u5230\u8bbe\u5907-- mac:"+device.getAddress()+" ||  name:"+device.getName());
        // Compares against two fixed addresses only to log a warning. This has no effect on
        // connecting.
        if(device.getAddress().toLowerCase().equals("F4:5C:89:96:F0:5A".toLowerCase())||
                device.getAddress().toLowerCase().equals("18:7A:93:06:16:A6".toLowerCase())){
            Log.w("SmurfsCM","\u627e\u5230\u6d4b\u8bd5\u8bbe\u5907!!!!!!!!!");
        }
        ConnectParam item = null;
        for (ConnectParam connectParam:this.connectParams){

            Log.d("SmurfsCM","task item mac:"+connectParam.macAddress);

            if(connectParam.macAddress.toLowerCase().equals(device.getAddress().toLowerCase())){
                Log.d("SmurfsCM","\u542f\u52a8\u8fde\u63a5\u5230\u8bbe\u5907-- mac:"+device.getAddress()+" ||  name:"+device.getName());
                device.connectGatt(connectParam.context,false,connectParam.callback);
                //移除timeout任务 (only for the last pending request; the others keep it)
                if(this.handler!=null && this.connectParams.size()==1){
                    handler.removeCallbacks(stopScanTask);
                }
                item = connectParam;
                break;
            }
        }
        if (item!=null) {
            // Removal happens after the loop so the list is not changed while it is being
            // iterated.
            this.connectParams.remove(item);
        }

        stopScanRequest();
    }

    /**
     * API levels above LOLLIPOP (22 and later) use BluetoothLeScanner with low-power settings, and
     * API 21 and lower use the older startLeScan. Callbacks are rebuilt whenever stopScan has
     * cleared the one this path needs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan(){
        Log.i("SmurfsCM", "-- \u8bbe\u5907\u5f00\u59cb\u626b\u63cf");
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP){
            BluetoothLeScanner bScanner = this.bluetoothAdapter.getBluetoothLeScanner();

            if(scanCallback==null) {
                initScanCallbacks();
            }
            if(bScanner!=null) {
                bScanner.startScan(null, scanSettings, scanCallback);
            }

        }else{
            if(this.leScanCallback==null){
                initScanCallbacks();
            }
            bluetoothAdapter.startLeScan(this.leScanCallback);
        }
    }

	/**
	 * Clearing the callback after stopping marks the scan as finished, so the next startScan
	 * creates fresh callbacks. On newer API levels the else branch runs once scanCallback is
	 * already null, and it then stops and clears any remaining legacy callback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopScan() {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP&&scanCallback!=null){
            BluetoothLeScanner bScanner=this.bluetoothAdapter.getBluetoothLeScanner();
            // 蓝牙关闭时扫描器为null
            if(bScanner!=null) {
                bScanner.stopScan(this.scanCallback);
            }
            Log.i("SmurfsCM","-- \u8bbe\u5907\u505c\u6b62\u626b\u63cf");
            scanCallback=null;
        }else{
            if(this.leScanCallback!=null){
                bluetoothAdapter.stopLeScan(this.leScanCallback);
                Log.i("SmurfsCM","-- \u8bbe\u5907\u505c\u6b62\u626b\u63cf");
                leScanCallback=null;
            }
        }
	}

	/**
	 * Stops scanning only when no connect request is pending, so one caller cannot end a scan that
	 * other requests still wait on.
	 */
	public void stopScanRequest(){
		if(this.connectParams.size()==0){
			stopScan();
		}
	}


    /**
     * Drops every pending request for this MAC, compared case-insensitively, then stops the scan
     * if that left the queue empty. The armed timeout is not cancelled and will still call
     * stopScan.
     */
    public void stopScanRequest(String macAddress){
        //去除重复的任务
        ArrayList<ConnectParam> marks=new ArrayList<ConnectParam>();
        for (ConnectParam param:connectParams){
            if(param.macAddress.toLowerCase().equals(macAddress.toLowerCase())){
                marks.add(param);
            }
        }
        connectParams.removeAll(marks);
        stopScanRequest();
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initScanCallbacks() {

		// The legacy callback is created only when a context is set and the device reports BLE
		// support.
		if(this.context!=null && this.context.getPackageManager()!=null && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
		this.leScanCallback=new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                onDeviceFound(device, rssi, scanRecord);
            }
        };
        }

		// On API 22 and later both callbacks are built here, and both route results into
		// onDeviceFound.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP){
             this.scanSettings=new ScanSettings.Builder()
                     .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

				scanCallback=new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
                        if (Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP){
                            onDeviceFound(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
                        }

					}

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        // A failed start is only logged, and no retry is made.
                        Log.e("SmurfsCM","api21+ \u542f\u52a8\u626b\u63cf\u5931\u8d25,error:"+errorCode);
                    }
                };

		}

	}

}
