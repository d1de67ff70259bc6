package com.hk.melretix.activity;

import com.hk.melretix.TestBackend;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Test helper for the profile tests: a new account signed in as the register screen leaves it, and reads of the backend. */
final class ProfileSession {

    private ProfileSession() {
    }

    /** Registers a new phone account on the backend and makes its session the app's. */
    static void signIn() throws Exception {
        // The register answer goes through parserUserInfo, the same parser the app uses, and this
        // is what installs the session. The second argument is null.
        ApiUtil.parserUserInfo(TestBackend.register(), null);
    }

    /** The signed-in account's profile as the backend holds it. */
    static JSONObject profile() throws Exception {
        // The backend finds the account by msgToken, so this reads whichever account the current
        // session holds.
        String url = Urls.address + "method=listUserInfo&msgToken=" + HkUserSession.getSession().getHkToken();
        return new JSONObject(new String(fetch(url), "UTF-8")).getJSONObject("result").getJSONObject("appUserInfoResult");
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read blocks until at least one byte arrives or returns -1 at the end, so "> 0" stops
            // only at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
