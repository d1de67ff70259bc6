package com.hk.melretix.activity;

import com.hk.melretix.TestBackend;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.sds.HkUserSession;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backend.Accounts;
import backend.Records;

/** Test helper: a new account registered on the backend and signed in, and its record book there. */
final class DeskTestUser {

    private DeskTestUser() {
    }

    /** Registers a new phone account, makes it the app's session and returns its record book. */
    static Records.Book signIn() throws Exception {
        // Turns the register answer into the app's session. The user id used below is read from
        // that session.
        ApiUtil.parserUserInfo(TestBackend.register(), null);
        Accounts.User user = new Accounts.User();
        user.id = HkUserSession.getSession().getUserId();
        // The book is looked up by the session's user id, so it holds the signed-in account's
        // records.
        return Records.of(TestBackend.get()).book(user);
    }

    /** One call of the backend's API with this query, as the answer's text. */
    static String call(String query) throws Exception {
        String host = TestBackend.get().host();
        try (InputStream in = new URL(host + "client/desk/app.do?" + query).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token. An empty
            // body throws NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
