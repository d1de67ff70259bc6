package com.aliyun.alink.business.mtop;

/**
 * The business part of a gateway answer: its code ("1000" is success), message, description and data.
 */
public class MTopResponseData {

    /**
     * Compare as text; only "1000" means success.
     */
    public String code;

    public String msg;

    public String description;

    /**
     * Left as Object because its shape depends on the API called.
     */
    public Object data;

    @Override
    public String toString() {
        return "{code=" + code + ", msg=" + msg + ", description=" + description + ", data=" + data + "}";
    }
}
