/*
 * Plain stand-in for the IoT SDK's page router (not served): extras given to the page a URL names.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.os.Bundle;

public class ExtraBundle {

    private final Bundle extras = new Bundle();

    public ExtraBundle putExtras(Bundle bundle) {
        extras.putAll(bundle);
        return this;
    }

    public void navigateForResult(Activity activity, String url, int requestCode) {
        activity.startActivityForResult(ARouter.intent(activity, url, extras), requestCode);
    }
}
