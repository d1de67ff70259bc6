package com.hk.melretix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

/**
 * Styled label texts.
 */
public class TextUtil {

    /** The text underlined over its whole length, as a tappable label shows. */
    public static SpannableString getSpannable(String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
