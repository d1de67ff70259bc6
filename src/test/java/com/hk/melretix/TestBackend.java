package com.hk.melretix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;

import backend.BackendServer;

/** Test helper: the replacement backend on the address the build gives the app, and waiting on answers. */
public final class TestBackend {

    private static BackendServer server;
    private static int phones;

    private TestBackend() {
    }

    /** The backend the app talks to in this JVM, started once. */
    public static synchronized BackendServer get() throws Exception {
        if (server == null) {
            // The server listens on the port of the address the build passes in melretix.host, so
            // the app reaches it. The property must be a URI with an explicit port.
            int port = URI.create(System.getProperty("melretix.host")).getPort();
            server = BackendServer.create(port);
            server.start();
        }
        return server;
    }

    /** Registers a new phone account on the backend as RegisterActivity does; returns the answer's result. */
    public static org.json.JSONObject register() throws Exception {
        // Each call in this JVM gets its own number: 0 gives 13900000000 and 7 gives 13900000007.
        // %04d keeps the number at eleven digits up to 9999.
        String query = String.format("client/desk/app.do?method=register&mobile=1390000%04d&password=abc123", phones++);
        // The "\\A" delimiter makes the whole response body a single token.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(get().host() + query).openStream(), "UTF-8")) {
            return new org.json.JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result");
        }
    }

    /** Runs the main looper until the condition holds or ten seconds have passed. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper, so answers handed over from background
            // threads reach the UI before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
