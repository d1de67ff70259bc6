package com.hk.melretix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.sdk.android.openaccount.Environment;
import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.linksdk.MtopNet;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.sds.HkAlinkLoginAdaptor;
import com.hk.melretix.service.LocationService;
import com.hk.melretix.util.HLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import cn.jpush.android.api.JPushInterface;

/**
 * The app's process: starts the image loader, the storage folders, the IoT login and cloud link, push
 * and location, and holds what every screen shares.
 */
public class HkApplication extends Application {

    private static final String TAG = "HkApplication";

    /**
     * Set in onCreate; null before then, so getInstance and getMAC must not run earlier.
     */
    public static HkApplication application;

    /** The app's one location client; MainActivity takes the city from it. */
    public LocationService locationService;

    public static HkApplication getInstance() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code started further down can already reach the application.
        application = this;
        // The image loader has to be initialised before any screen calls displayImage.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        GVariable.mkdirFile();
        // Order: LinkSDK first, then the login adaptor handed to AlinkLoginBusiness, then MtopNet,
        // whose gateway calls take their token from that login.
        LinkSDK.init(this);
        HkAlinkLoginAdaptor adaptor = new HkAlinkLoginAdaptor();
        // ONLINE here matches ALinkConfigure.alinkEnv's starting value of Online.
        adaptor.init(this, Environment.ONLINE, new IAlinkLoginCallback() {
            @Override
            public void onSuccess() {
                HLog.i(TAG, "initLogin", "OpenAccount ready");
            }

            @Override
            public void onFailure(int code, String message) {
                // Failures are only logged; start-up goes on without a ready login.
                HLog.e(TAG, "initLogin", "code=" + code + " message=" + message);
            }
        });
        AlinkLoginBusiness.getInstance().init(adaptor);
        MtopNet.getInstance().init(this);
        JPushInterface.init(this);
        // Uses the application context so the location client holds no screen.
        locationService = new LocationService(getApplicationContext());
    }

    /** The id this installation sends as "requestId". */
    public String getAppId() {
        // ANDROID_ID can change on a factory reset, and from Android 8 on it differs per signing
        // key.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The Wi-Fi MAC address the app sends as "deviceId". */
    public static String getMAC() {
        // Needs the application field, so it works only after onCreate.
        WifiManager wifi = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Empty when there is no Wi-Fi manager or connection info; on Android 6 and later the
        // platform returns the fixed placeholder 02:00:00:00:00:00 instead of the real address.
        return info == null ? "" : info.getMacAddress();
    }

    /** A transparent status bar over the screen's own top, with dark icons when lightBar. */
    public static void setStatus(Activity activity, boolean lightBar) {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their window as it
        // is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window win = activity.getWindow();
        // Without this flag the window ignores the status bar colour.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Colour 0 is fully transparent.
        win.setStatusBarColor(0);
        // The content is laid out under the status bar, so each screen must pad its own top.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The light bar flag exists from Android 6 on; on 5.x the icons stay light.
        if (lightBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // This replaces all of the decor view's system UI flags rather than adding to them.
        win.getDecorView().setSystemUiVisibility(flags);
    }

    /** Image options that show the given picture while loading, for an empty address and on failure. */
    public static DisplayImageOptions options(int defaultImage) {
        // One picture stands in for loading, an empty address and failure; the results are cached
        // in memory and on disk.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /** Closes every open screen. */
    public void exitApp() {
        // Iterates over a copy, so GVariable.activities may change while the screens finish.
        for (Activity activity : new ArrayList<>(GVariable.activities)) {
            activity.finish();
        }
    }
}
