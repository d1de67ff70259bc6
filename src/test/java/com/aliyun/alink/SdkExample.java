package com.aliyun.alink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aliyun.alink.business.alink.ALinkBusiness;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.alink.ALinkConstant;
import com.aliyun.alink.business.alink.ALinkRequest;
import com.aliyun.alink.business.alink.ALinkResponse;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.linksdk.WsfNetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example: each public call of the shipped SDK once, against the stand-ins. It expects
 * AlinkLoginBusiness to be initialised and signed in (the app does this at login). Answers are printed.
 * Not part of the test run: mvn -o -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void example() throws Exception {
        // Installed before run, because the requests take the account and the session from this
        // adaptor.
        SdkLogin.install();
        run(RuntimeEnvironment.getApplication());
        // Replies are delivered through the main looper. 100 passes with 20 ms pauses give them
        // about two seconds to print.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A gateway call: the account's devices. */
    public static class DeviceList implements IMTopRequest {
        /**
         * These public fields name the gateway API and version of the call.
         */
        public String API_NAME = "mtop.openalink.app.core.user.device.list";
        public String VERSION = "1.0";
        public boolean NEED_ECODE = true;

        @Override
        public void setRequestContext(String requestContext) {
        }
    }

    public static void run(Context context) {
        LinkSDK.init(context);
        // generateRequest puts the key and a sign made with the secret into the request, so both
        // are set before it.
        ALinkConfigure.alinkKey = "example-key";
        ALinkConfigure.alinkSecurity = "example-secret";

        // ALinkRequest: parameters, the signed request text, and reading it back.
        ALinkRequest request = new ALinkRequest("mtop.openalink.app.core.user.device.list");
        request.addRequestParam("target", "desk");
        // The signed text includes the current time, so it differs on every run.
        String text = request.generateRequest();
        System.out.println("request: " + text);
        System.out.println("parsed method: " + ALinkRequest.parse(text).getMethod());

        // ALinkBusiness over the persistent channel.
        WsfNetManager.getInstance().init(context);
        new ALinkBusiness(new ALinkBusiness.IListener() {
            @Override
            public boolean needUISafety() {
                return false;
            }

            @Override
            public void onSuccess(ALinkRequest req, ALinkResponse response) {
                System.out.println("alink " + req.getMethod() + ": " + response.getResult().code + " " + response.getResult().data);
            }

            @Override
            public void onFailed(ALinkRequest req, ALinkResponse response) {
                System.out.println("alink " + req.getMethod() + " failed: " + response.getResult().code);
            }
        }).request(new ALinkRequest(ALinkConstant.METHOD_GetAlinkTime));

        // MTopBusiness through the gateway, with the session the app's first cloud call registers there.
        mtopsdk.mtop.intf.Mtop.instance(context).registerSessionInfo(
                AlinkLoginBusiness.getInstance().getSessionID(), AlinkLoginBusiness.getInstance().getUserID());
        // The second argument of request comes back on the response as reqContext.
        new MTopBusiness(new MTopBusiness.IListener() {
            @Override
            public void onSuccess(IMTopRequest req, MTopResponse response) {
                System.out.println("mtop " + response.getApi() + ": " + response.data.code + " " + response.data.data);
            }

            @Override
            public boolean needUISafety() {
                return false;
            }

            @Override
            public void onFailed(IMTopRequest req, MTopResponse response) {
                System.out.println("mtop " + response.getApi() + " failed: " + response.data.code);
            }
        }).request(new DeviceList(), "example");
    }
}
