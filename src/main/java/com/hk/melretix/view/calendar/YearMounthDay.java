package com.hk.melretix.view.calendar;

/**
 * A day that has study records, marked on the calendar (month 1 to 12).
 */
public class YearMounthDay {

    /**
     * Fields start at 0; the setters store values as given.
     */
    private int year;
    private int mounth;
    private int day;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMounth() {
        return mounth;
    }

    public void setMounth(int mounth) {
        this.mounth = mounth;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
