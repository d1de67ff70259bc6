/*
 * Mutable record with public id, text fields and an isFirst flag defaulting false.
 */
package com.hk.melretix.bean;

public class DeskStatus {
    public int id;
    public String date;
    public String info;
    public String method;
    public String createDate;
    public boolean isFirst = false;
}
