/*
 * Static helpers that turn epoch-millis timestamps into Chinese-locale date strings, amounts in
 * cents into yuan strings, and dp values into pixels, and that shorten strings from the front or
 * the back.
 */
package com.pellerio.pddprice;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class U {
    private U() {
    }

    /**
     * Timestamps of 0 or less format as an "unknown time" placeholder; day and month return an
     * empty string instead.
     */
    public static String dt(long ts) {
        return ts <= 0 ? "时间未知" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    public static String day(long ts) {
        return ts <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts));
    }

    public static String month(long ts) {
        return ts <= 0 ? "" : new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date(ts));
    }

    public static String fileStamp(long ts) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date(ts));
    }

    public static String yuan(long cents) {
        // The value is in cents: 12345 formats as ¥123.45.
        return String.format(Locale.CHINA, "¥%.2f", cents / 100d);
    }

    /**
     * The result can be max + 1 characters long because of the ellipsis; for example, "abcdef"
     * with max 3 gives "abc…".
     */
    public static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "…";
    }

    public static String tail(String value, int count) {
        if (value == null) {
            return "";
        }
        // Keeps the last count characters: "abcdef" with 2 gives "ef".
        return value.length() <= count ? value : value.substring(value.length() - count);
    }

    public static int dp(Context context, float value) {
        if (context == null) {
            // With no context the density is taken as 1 and the value is truncated; otherwise 10
            // dp at density 1.5 rounds to 15 px.
            return (int) value;
        }
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
