package com.hk.valbevik.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin helpers over pinyin4j.
 */
public class PingYinUtil {

    /**
     * The first letter of each character's pinyin (lower case, first reading of a character
     * with several); characters without pinyin (letters, digits) are kept as they are.
     * "北京" gives "bj", "beijing" gives "beijing".
     */
    public static String converterToFirstSpell(String chines) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder spell = new StringBuilder();
        // A null argument throws NullPointerException here.
        for (char c : chines.toCharArray()) {
            String[] pinyin = null;
            // Characters up to 128 skip the lookup and are copied as they are.
            if (c > 128) {
                try {
                    // pinyin4j gives null for a character with no pinyin, such as punctuation;
                    // that character is then copied.
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    // On this exception pinyin stays null, so the character is copied unchanged.
                    e.printStackTrace();
                }
            }
            // Only the first letter of the first reading is kept.
            spell.append(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : c);
        }
        return spell.toString();
    }
}
