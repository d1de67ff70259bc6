package com.hk.melretix.util;

import java.util.regex.Pattern;

/**
 * Input rules of the account and profile screens.
 */
public class CheckString {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    private static final Pattern NICK = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}$");
    private static final Pattern NOT_NICK_CHAR = Pattern.compile("[^\\u4e00-\\u9fa5A-Za-z0-9_]");

    /** An 11-digit mainland mobile number. */
    public static boolean isMobileNO(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /** 6 to 16 letters or digits. */
    public static boolean password(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /** 2 to 16 Chinese characters, letters, digits or underscores. */
    public static boolean isNickRight(String nick) {
        return nick != null && NICK.matcher(nick).matches();
    }

    /** Drops every character a nickname may not hold. */
    public static String stringFilter(String str) {
        return NOT_NICK_CHAR.matcher(str).replaceAll("");
    }
}
