/*
 * Plain stand-in for ShareSDK (not served): the signed-in platform user.
 */
package cn.sharesdk.framework;

public class PlatformDb {

    String userId;
    String userName;
    String userGender;
    String userIcon;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserGender() {
        return userGender;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
