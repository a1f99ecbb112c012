/*
 * Builds short labels from timestamp strings and from item summaries. formatOrderRelative parses
 * the text with parse and compares calendar days against the current time using isSameDay and
 * isYesterday. Text that no pattern accepts goes to fallbackClock instead. formatItemsPreview
 * works on its own, from a count and a comma-separated list of names.
 */
package com.prileno.customer.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeHelper {

    /**
     * Tried in order and the first successful parse wins. The 'Z' and XXX patterns are read in
     * UTC; the rest use the device time zone. A pattern also accepts text that only starts with
     * its form, so the longer ISO forms come before the plain one that is their prefix.
     */
    private val parsePatterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss"
    )

    /** Today / Yesterday / date — always with clock time. */
    fun formatOrderRelative(createdAt: String?): String {
        // A missing timestamp is shown as today, with no clock time.
        if (createdAt.isNullOrBlank()) return "Today"
        val date = parse(createdAt.trim()) ?: return fallbackClock(createdAt.trim())
        val now = Calendar.getInstance()
        val orderCal = Calendar.getInstance().apply { time = date }
        val timeLabel = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date)
        return when {
            isSameDay(now, orderCal) -> "Today, $timeLabel"
            isYesterday(now, orderCal) -> "Yesterday, $timeLabel"
            else -> {
                val dayLabel = SimpleDateFormat("d MMM", Locale.getDefault()).format(date)
                "$dayLabel, $timeLabel"
            }
        }
    }

    /**
     * A positive itemCount wins over the number of names: itemCount 5 with "Milk, Eggs, Bread"
     * gives "📦 5 items (Milk, Eggs…)", while a null count with "Milk" gives "📦 1 item (Milk)".
     */
    fun formatItemsPreview(itemCount: Int?, itemsSummary: String?): String? {
        val names = itemsSummary
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        val count = when {
            itemCount != null && itemCount > 0 -> itemCount
            names.isNotEmpty() -> names.size
            else -> 0
        }
        if (count <= 0) return null
        return when {
            names.isEmpty() -> "📦 $count item${if (count == 1) "" else "s"}"
            names.size == 1 -> "📦 $count item (${names[0]})"
            count <= 2 -> "📦 $count items (${names.take(2).joinToString(", ")})"
            else -> "📦 $count items (${names.take(2).joinToString(", ")}…)"
        }
    }

    /**
     * A new formatter is made per pattern and per call. Strict parsing makes out-of-range fields,
     * such as month 13, fail instead of rolling over.
     */
    private fun parse(raw: String): Date? {
        for (pattern in parsePatterns) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    if (pattern.contains("'Z'") || pattern.contains("XXX")) {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                }
                // A failed parse throws, which moves on to the next pattern; null means no pattern
                // matched.
                return sdf.parse(raw)
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun fallbackClock(raw: String): String {
        val timePart = when {
            // Index 10 is the separator after the date part in both forms, so characters 11 to 15
            // hold hours and minutes; any other text is cut to its first 16 characters.
            raw.length >= 16 && raw[10] == ' ' -> raw.substring(11, 16)
            raw.length >= 16 && raw[10] == 'T' -> raw.substring(11, 16)
            else -> null
        }
        return timePart ?: raw.take(16)
    }

    private fun isSameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    private fun isYesterday(now: Calendar, order: Calendar): Boolean {
        // Cloned so the caller's now is not shifted; add on DAY_OF_YEAR carries across the start
        // of a year.
        val y = now.clone() as Calendar
        y.add(Calendar.DAY_OF_YEAR, -1)
        return isSameDay(y, order)
    }
}
