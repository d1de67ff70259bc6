/*
 * Mutable record holding a public numeric id and three string fields, with no behaviour.
 */
package com.hk.melretix.bean;

public class HealthBean {
    public int id;
    public String info;
    public String method;

    public String createDate;
}
