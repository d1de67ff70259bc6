/*
 * Checks how the JPush broadcasts sent through the application are handled. A receiver registered
 * here records each MainActivity.ACTION_STATUS_CHANGE broadcast, and Robolectric's shadow of the
 * application reports any activity that was started. A received notification must cause one
 * status-change broadcast and start nothing, while an opened one causes a second broadcast and
 * starts MainActivity with the alert text.
 */
package com.hk.melretix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.hk.melretix.HkApplication;
import com.hk.melretix.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** JPush's intents reach MyReceiver through the manifest: each one reloads the main screen, a tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void pushReloadsAndTapOpensMain() {
        HkApplication app = HkApplication.getInstance();
        List<String> heard = new ArrayList<>();
        // Registered on the application, so it hears the reload broadcast sent after each push
        // intent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(MainActivity.ACTION_STATUS_CHANGE));

        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 5));
        // Broadcasts are delivered on the main looper, so it has to idle before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 5).putExtra("cn.jpush.android.ALERT", "坐姿不正"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP is
        // expected alongside it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertEquals("坐姿不正", main.getStringExtra("cn.jpush.android.ALERT"));
    }
}
