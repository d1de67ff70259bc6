/*
 * Plain stand-in for the IoT SDK's page router (not served): opens the page a URL names. Every page is the
 * stand-in PageActivity, which does what the named page does when the user finishes it.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ARouter {

    public static void navigate(Context context, String url) {
        context.startActivity(intent(context, url, null));
    }

    static Intent intent(Context context, String url, Bundle extras) {
        Intent intent = new Intent(context, PageActivity.class);
        intent.setData(Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
