package org.quanevan.android.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows this process's log lines (logcat of its own pid), read once when the screen opens.
 * The views are made in code: this package's R holds a library's fixed ids, not this app's.
 */
public class Logcat_FragmentActivity extends FragmentActivity {

    private final List<String> lines = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, Logcat_FragmentActivity.class);
        // Starting an activity from a context that is not an activity, such as a service or the
        // application, needs a new task, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        setContentView(listView);
        // The read blocks until logcat exits, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> read = readLog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // lines backs the adapter, so it is changed only on the main thread and
                        // followed by notifyDataSetChanged.
                        lines.addAll(read);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /** The log lines of this pid as logcat prints them; on failure the one line saying why. */
    private static List<String> readLog() {
        List<String> read = new ArrayList<String>();
        try {
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-v", "brief", "--pid=" + Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                read.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // The failure is shown as a list line instead of being thrown.
            read.add("logcat: " + e.getMessage());
        }
        return read;
    }
}
