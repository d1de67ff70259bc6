package com.hk.valbevik.bean;

/**
 * A city of the picker: its name and its pinyin (for the section rows a fixed "0", "1", "2").
 */
public class City {

    private String name;
    /**
     * On section rows this holds the fixed "0", "1" or "2", not pinyin, so not every value is
     * letters.
     */
    private String pinyin;

    public City(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }
}
