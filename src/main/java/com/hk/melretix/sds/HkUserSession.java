package com.hk.melretix.sds;

/**
 * The signed-in user's profile and tokens, as the backend's account answers give them
 * (ApiUtil.parserUserInfo); one session for the whole process.
 */
public class HkUserSession {

    /** Session id of the IoT cloud's login, saved under "sessionID". */
    public static String sessionID;

    private static HkUserSession session;

    private boolean login;
    private String hkToken;
    private String isBindMobile;
    private String userId;
    private String nickName;
    private String age;
    private String birthday;
    private String userImg;
    private String height;
    private String weight;
    private String gender;
    private String city;
    private String healthBean;

    public static HkUserSession getSession() {
        return session;
    }

    public static void setSession(HkUserSession newSession) {
        session = newSession;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getHkToken() {
        return hkToken;
    }

    public void setHkToken(String hkToken) {
        this.hkToken = hkToken;
    }

    public String getIsBindMobile() {
        return isBindMobile;
    }

    public void setIsBindMobile(String isBindMobile) {
        this.isBindMobile = isBindMobile;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHealthBean() {
        return healthBean;
    }

    public void setHealthBean(String healthBean) {
        this.healthBean = healthBean;
    }
}
