/*
 * Shows the test_list_activity layout and does nothing else.
 */
package com.hk.melretix.test;

import android.app.Activity;
import android.os.Bundle;

import com.hk.melretix.R;

public class ListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_list_activity);
    }
}
