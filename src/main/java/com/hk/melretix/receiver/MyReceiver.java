/*
 * Handles push broadcasts: each incoming intent first triggers a MainActivity.ACTION_STATUS_CHANGE
 * broadcast, and then its action string picks a branch. Depending on the branch, the payload is
 * logged, a custom message is passed to processCustomMessage, or MainActivity is opened when a
 * notification is tapped. printBundle turns all extras into one log string and expands the JSON
 * held under the extra key. Any exception in onReceive is caught and logged.
 */
package com.hk.melretix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.hk.melretix.activity.MainActivity;
import com.hk.melretix.util.HLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //状态监听..
        try {
            // Sent before the extras are read, so listeners hear about every intent, including
            // those with unknown actions or those that throw later.
            Intent statusIntent = new Intent(MainActivity.ACTION_STATUS_CHANGE);
            context.sendBroadcast(statusIntent);

            // An intent without extras is read as an empty bundle, so each branch still runs.
            Bundle bundle = intent.getExtras();
            if (bundle == null) bundle = new Bundle();
            HLog.d(TAG, "onReceive", " onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            // The constant is on the left of each comparison, so a null action falls through to
            // the final else branch.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                HLog.d(TAG, "onReceive", "接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                HLog.d(TAG, "onReceive", "接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                HLog.d(TAG, "onReceive", "接收到推送下来的通知");
                // getInt yields 0 when the id key is absent.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                HLog.d(TAG, "onReceive", "接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                HLog.d(TAG, "onReceive", "用户点击打开了通知");

                //打开自定义的Activity
                Intent i = new Intent(context, MainActivity.class);
                // The whole push bundle is forwarded, so MainActivity can read the same keys that
                // printBundle logs.
                i.putExtras(bundle);
                // NEW_TASK is needed because this context is not an Activity. CLEAR_TOP reuses an
                // existing MainActivity in the task by closing the activities above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                HLog.d(TAG, "onReceive", "用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Read from the intent instead of the bundle; a missing flag counts as
                // disconnected.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                HLog.w(TAG, "onReceive", intent.getAction() + " connected state change to " + connected);
            } else {
                HLog.d(TAG, "onReceive", "Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            HLog.e(TAG, "onReceive", "e=" + e.toString());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Typed keys use their own getters: the notification id is read as an int and the
        // connection flag as a boolean. Every other key goes through getString.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or missing extra string adds nothing to the output and only logs a
                // note.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    HLog.i(TAG, "printBundle", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    // Each JSON member becomes its own line, tagged with the outer extra key. For
                    // example, {"a":1,"b":"x"} gives two lines ending "[a - 1]" and "[b - x]".
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; lines already appended stay, and the loop
                    // goes on to the next key.
                    HLog.e(TAG, "printBundle", "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        // The message is logged only while MainActivity reports itself in the foreground;
        // otherwise nothing happens to it.
        if (MainActivity.isForeground) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String extras = bundle.getString("cn.jpush.android.EXTRA");

            HLog.e(TAG, "processCustomMessage", "message=" + message);
            HLog.e(TAG, "processCustomMessage", "extras=" + extras);

        }
    }
}
