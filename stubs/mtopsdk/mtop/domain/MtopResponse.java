/*
 * Plain stand-in for the mtop gateway SDK (not served): the gateway's answer, its return code and the body.
 */
package mtopsdk.mtop.domain;

public class MtopResponse {

    public static final String SUCCESS = "SUCCESS";
    public static final String NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";
    public static final String NO_NETWORK = "ANDROID_SYS_NO_NETWORK";
    public static final String SESSION_EXPIRED = "FAIL_SYS_SESSION_EXPIRED";
    public static final String ILLEGAL_SIGN = "FAIL_SYS_ILLEGAL_SIGN";
    public static final String TRAFFIC_LIMIT = "FAIL_SYS_TRAFFIC_LIMIT";
    public static final String API_NOT_FOUND = "FAIL_SYS_API_NOT_FOUNDED";

    private final String api;
    private final String v;
    private final String retCode;
    private final String retMsg;
    private final byte[] bytedata;

    public MtopResponse(String api, String v, String retCode, String retMsg, byte[] bytedata) {
        this.api = api;
        this.v = v;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.bytedata = bytedata;
    }

    public String getApi() {
        return api;
    }

    public String getV() {
        return v;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public boolean isApiSuccess() {
        return SUCCESS.equals(retCode);
    }

    public boolean isIllegelSign() {
        return ILLEGAL_SIGN.equals(retCode);
    }

    public boolean is41XResult() {
        return TRAFFIC_LIMIT.equals(retCode);
    }

    public boolean isNetworkError() {
        return NETWORK_ERROR.equals(retCode) || NO_NETWORK.equals(retCode);
    }

    public boolean isNoNetwork() {
        return NO_NETWORK.equals(retCode);
    }

    public boolean isSessionInvalid() {
        return SESSION_EXPIRED.equals(retCode);
    }
}
