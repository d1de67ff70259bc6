package com.hk.melretix.bean;

import java.util.ArrayList;

/**
 * One day of study history: its date, minutes, reminders, posture score and segments.
 */
public class HistoryInfo {

    private String date;
    private String day;
    private int duration;
    private int remind;
    private int score;
    private boolean selected;
    private ArrayList<StudyInfo> studyList = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getRemind() {
        return remind;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<StudyInfo> getStudyList() {
        return studyList;
    }
}
