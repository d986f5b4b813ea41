/*
 * Static helpers: null-or-empty string tests, and two builders that wrap text in a SpannableString
 * and attach one span over part of it.
 */
package com.renlevik.android.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;

/**
 * Text helpers: emptiness tests and spans for links and subtitles.
 */
public class SpanTextUtils {

    /** Null and "" count as empty. */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The whole text, with the first occurrence of linkText made clickable. */
    public static SpannableString makeClickableSpan(String text, String linkText, ClickableSpan span) {
        SpannableString spannable = new SpannableString(text);
        // An empty linkText is skipped because indexOf would return 0 and give a zero-length span.
        // When linkText is not found, the text is returned without a span.
        int start = isEmpty(linkText) ? -1 : text.indexOf(linkText);
        if (start >= 0) {
            spannable.setSpan(span, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** The title, a line break, then the subtitle in smaller type. */
    public static SpannableString makeSubtitleSpan(String title, String subtitle) {
        SpannableString spannable = new SpannableString(title + "\n" + subtitle);
        // The span starts after the title and the newline: "Hi" and "there" make "Hi\nthere", with
        // size 0.75 over indices 3 to 8.
        spannable.setSpan(new RelativeSizeSpan(0.75f), title.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
