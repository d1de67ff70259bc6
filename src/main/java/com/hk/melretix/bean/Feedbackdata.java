package com.hk.melretix.bean;

/**
 * One row of the feedback conversation: the user's message or a reply (type 1 left, 2 right),
 * the id of the feedback entry it belongs to, its date and text.
 */
public class Feedbackdata {

    private int id;
    private String date;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
