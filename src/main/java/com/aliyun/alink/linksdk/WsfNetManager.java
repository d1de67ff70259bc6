/*
 * Singleton INet that forwards sends and retries to the WSFNet instance, creating that delegate on
 * first use. init must run with a Context before sending. It first fills the shared WSFConfigure
 * host address and certificate stream for the current ALinkEnv, then initializes WSFNet. Values
 * already set in WSFConfigure are left alone, so a host or certificate supplied earlier takes
 * precedence over the environment defaults.
 */
package com.aliyun.alink.linksdk;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.alink.ALinkEnv;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.AConnect;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.INet;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;
import com.aliyun.alink.sdk.net.anet.wsf.WSFConfigure;
import com.aliyun.alink.sdk.net.anet.wsf.WSFNet;

import java.io.IOException;

public class WsfNetManager implements INet {

    static class InstanceHolder {
        private static final WsfNetManager INSTANCE = new WsfNetManager();
    }

    private static String TAG = WsfNetManager.class.getSimpleName();
    private static String NET_TYPE_WSF = "WSF";
    private String netType = NET_TYPE_WSF;
    INet wsfNet = null;

    public static WsfNetManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public WsfNetManager() {
    }

    public void setNetType(String type) {
        // Only the "WSF" type is accepted; any other string, or null, leaves both fields
        // unchanged.
        if (type != null && type.equals(NET_TYPE_WSF)) {
            netType = NET_TYPE_WSF;
            wsfNet = WSFNet.getInstance();
        }
    }

    public String getNetType() {
        return netType;
    }

    public void init(Context context) {
        configure(context, ALinkConfigure.alinkEnv);

        INet inet = getDelegate();
        if (inet instanceof WSFNet) {
            ((WSFNet) inet).init(context);
            return;
        }
    }

    public void configure(Context context, ALinkEnv env) {
        if (netType.equals(NET_TYPE_WSF)) {
            String certFileName = null;

            // Sandbox and Daily use the development certificate asset, every other environment the
            // release one; for example Preview opens "cacert_release.pem".
            if (env == ALinkEnv.Sandbox || env == ALinkEnv.Daily) {
                certFileName = "cacert_dev.pem";
            } else {
                certFileName = "cacert_release.pem";
            }

            // The per-environment default host is written only when none was set before.
            if (TextUtils.isEmpty(WSFConfigure.wsfHostAddress)) {
                if (env == ALinkEnv.Sandbox) {
                    WSFConfigure.wsfHostAddress = "sandbox.gateway.example:80";
                } else if (env == ALinkEnv.Daily) {
                    WSFConfigure.wsfHostAddress = "daily.gateway.example:9999";
                } else if (env == ALinkEnv.Preview) {
                    WSFConfigure.wsfHostAddress = "preview.gateway.example:443";
                } else {
                    WSFConfigure.wsfHostAddress = "gateway.example:443";
                }
            }

            if (WSFConfigure.wsfCertificationFile == null) {
                try {
                    // The asset stream is opened here and kept open in WSFConfigure. If the asset
                    // cannot be opened, the error is logged and the field stays null, so the next
                    // configure call tries again.
                    WSFConfigure.wsfCertificationFile = context.getAssets().open(certFileName);
                } catch (IOException e) {
                    ALog.e(TAG, "setCertFile : cannot config cert file：" + e.getMessage());
                }
            }
        }
    }

    public void destroy() {
        INet inet = getDelegate();
        if (inet instanceof WSFNet) {
            ((WSFNet) inet).destroy();
            return;
        }

    }

    @Override
    public AConnect asyncSend(ARequest request, IOnCallListener listener) {
        // The cast requires a PersistentRequest; any other ARequest type throws
        // ClassCastException.
        PersistentRequest persistentRequest = (PersistentRequest) request;
        return getDelegate().asyncSend(persistentRequest, listener);
    }

    @Override
    public void retry(AConnect connect) {
        getDelegate().retry(connect);
    }

    private INet getDelegate() {
        if (wsfNet == null) {
            // Filled on first use when setNetType was never called, so init, destroy, asyncSend
            // and retry all reach the same WSFNet instance.
            wsfNet = WSFNet.getInstance();
        }
        return wsfNet;
    }
}
