/*
 * Lists nearby Bluetooth peripherals found by a Smurfs pair scene, and opens DeviceOperateActivity
 * for the one that is tapped. onCreate first builds the empty list and adapter, then sets up the
 * scene, whose discovery callback appends rows to that shared list. On Android M and later, the
 * scene is entered only once coarse location access is granted, either from the permission result
 * or from onResume. It is exited in onPause.
 */
package demo.smurfs.sds.aliyun.com.sds_bluetooth_demo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.aliyun.iot.smurfs.Smurfs;
import com.aliyun.iot.smurfs.base.PairScene;
import com.aliyun.iot.smurfs.listener.PairSceneListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quanevan.android.log.Logcat_FragmentActivity;

public class MainActivity extends Activity implements  PairSceneListener{

    /**
     * Gates the options menu: when false, no items are inflated, so the logcat viewer entry cannot
     * be reached.
     */
    public static boolean ENABLE_LOGCAT=false;

    PairScene scene;

    SimpleAdapter adapter ;
    List data;
    ListView  listView ;


    private void configBLE(){
        Smurfs.preload(getApplicationContext());
        scene = Smurfs.creatPairScene(this, this);
        scene.setfilterSetting(true, true);


        // Below Android M the permission is granted at install time, so scanning starts at once.
        // Otherwise a missing grant triggers a request with code 1, and entering waits for
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
        }else{
            scene.enter();
        }
    }



    private void configListview(){
        // Built before configBLE so that discovery callbacks find a list and an adapter to update.
        // Rows come only from onDiscoverPeripheral.
        data = new ArrayList();
        adapter = new SimpleAdapter(
                this,data,R.layout.discover_list_view,new String[]{"mac","info"},new int[]{R.id.mac,R.id.info});

        listView=  new ListView(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent =new Intent();
                // The row position indexes the data list directly, and that row's mac entry is
                // passed on as a string extra.
                intent.putExtra("mac", ((Map)data.get(position)).get("mac").toString());
                intent.setClass(MainActivity.this, DeviceOperateActivity.class);
                startActivity(intent);
            }
        });
        setContentView(listView);

    }
    
    private void getData(){
        List data_nearby = new ArrayList();
        Map map =new HashMap();
        map.put("mac", "G1");
        map.put("info", "google 1");
        data_nearby.add(map);

        map = new HashMap();
        map.put("mac", "G2");
        map.put("info", "google 2");
        data_nearby.add(map);

        map = new HashMap();
        map.put("mac", "G3");
        map.put("info", "google 3");
        data_nearby.add(map);
        data=data_nearby;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configListview();
        configBLE();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(ENABLE_LOGCAT) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public void onDiscoverPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord,String mac) {

        // Adds one row per callback without checking whether the mac is already listed. For a
        // device named G1 at rssi -60 the info text is name:G1 | rssi:-60, and a null name prints
        // as name:null.
        Map map = new HashMap();
        map.put("mac", mac);
        map.put("info", "name:" + device.getName() + " | rssi:" + rssi);
        data.add(map);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logcat) {
            Logcat_FragmentActivity.start(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning stopped on pause starts again here once the permission is granted; a scene
        // that is already scanning skips enter.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            scene.enter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops on pause and is entered again on resume.
        scene.exit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result enters the scene. A denial or an empty result leaves
        // scanning off until a later onResume finds the permission granted.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            scene.enter();
        }
    }
}
