/*
 * Shows a ListView of three fixed rows through a SimpleAdapter, which puts each row's
 * peripheralName and info entries into the mac and info views of the row layout. The adapter holds
 * the same list object as the data field. So tapping any row appends a new entry to that list and
 * notifies the adapter, which redraws with one more row.
 */
package demo.smurfs.sds.aliyun.com.sds_bluetooth_demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Demo1Activity extends Activity{


    SimpleAdapter adapter ;
    List data;
    ListView  listView ;
    private void getData(){
        List data_nearby = new ArrayList();
        Map map =new HashMap();
        map.put("peripheralName", "G1");
        map.put("info", "google 1");
        data_nearby.add(map);

        map = new HashMap();
        map.put("peripheralName", "G2");
        map.put("info", "google 2");
        data_nearby.add(map);

        map = new HashMap();
        map.put("peripheralName", "G3");
        map.put("info", "google 3");
        data_nearby.add(map);
        data=data_nearby;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is built, because the adapter is given the data reference
        // and would otherwise get null.
        getData();
        adapter = new SimpleAdapter(
                this,data,R.layout.discover_list_view,new String[]{"peripheralName","info"},new int[]{R.id.mac,R.id.info});

        listView=  new ListView(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Toast.makeText(getApplicationContext(),"hi", Toast.LENGTH_SHORT).show();


                Map map = new HashMap();
                map.put("peripheralName", "G11");
                map.put("info", "google 11");

                // Every tap adds another identical G11 row, and nothing checks whether one is
                // already there.
                data.add(map);

                adapter.notifyDataSetChanged();

            }
        });
        setContentView(listView);

    }
}
