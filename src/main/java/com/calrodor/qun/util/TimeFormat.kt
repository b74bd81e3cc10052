/*
 * Turns a UTC timestamp string into a short Chinese label for display. formatTime parses the
 * string and passes the resulting Date to formatRelative, which picks the label from the time that
 * has passed. A null input gives an empty string, and any input that does not parse is returned
 * unchanged.
 */
package com.calrodor.qun.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun formatTime(isoTime: String?): String {
    if (isoTime == null) return ""
    return try {
        // 'Z' is matched as a literal character, so the input must look like
        // 2024-05-01T08:30:00.000Z, with milliseconds; that Z means the time is read as UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(isoTime) ?: return isoTime
        formatRelative(date)
    } catch (e: Exception) {
        // Any parse error falls back to the raw input, so the caller still gets text it can
        // display.
        isoTime
    }
}

private fun formatRelative(date: Date): String {
    // A timestamp in the future gives a negative diff, which is below one minute and so shows as
    // 刚刚.
    val diff = System.currentTimeMillis() - date.time
    val minutes = 60 * 1000L
    val hours = 60 * minutes
    val days = 24 * hours
    return when {
        diff < minutes -> "刚刚"
        // Integer division truncates, so a diff of 150000 ms shows as 2分钟前.
        diff < hours -> "${diff / minutes}分钟前"
        diff < days -> "${diff / hours}小时前"
        else -> {
            val cal = Calendar.getInstance()
            cal.time = date
            val today = Calendar.getInstance()
            if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
            ) {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
            } else if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                // The year is compared in the default time zone; this branch shows month, day and
                // time, such as 03月05日 14:20.
                SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault()).format(date)
            } else {
                // Timestamps from earlier years drop the time of day.
                SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(date)
            }
        }
    }
}
