package com.hk.melretix.view.calendar;

/**
 * A calendar day: year, month (1 to 12) and day of the month.
 */
public class CustomDate {

    public int year;
    public int month;
    public int day;

    public CustomDate() {
    }

    /**
     * Values are stored as given, with no range check.
     */
    public CustomDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
