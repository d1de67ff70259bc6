package com.hk.melretix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;

import backend.BackendServer;

/** Test helper: the replacement backend on the address the build gives the app, and waiting on answers. */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    /** The backend the app talks to in this JVM, started once. */
    public static synchronized BackendServer get() throws Exception {
        if (server == null) {
            int port = URI.create(System.getProperty("melretix.host")).getPort();
            server = BackendServer.create(port);
            server.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds or ten seconds have passed. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
