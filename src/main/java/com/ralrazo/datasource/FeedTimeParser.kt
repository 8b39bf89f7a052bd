package com.ralrazo.datasource

import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Parses a time string using a known pattern category.
 *
 * Supported patterns: "HH:mm:ss", "HH:mm", "h:mm a" (12-hour), "HHmm" (raw 4-digit int),
 * "UNIX" (seconds since epoch), "UNIX_MS" (milliseconds since epoch).
 */
internal fun parseFeedTime(timeString: String, pattern: String): LocalTime? {
    val trimmed = timeString.trim()
    if (trimmed.isEmpty()) return null
    // Any exception from a pattern parser becomes null, the same as a rejected value.
    return runCatching { parseByPattern(trimmed, pattern) }.getOrNull()
}

/**
 * Detects which known time pattern all non-blank [samples] match. Returns the first matching pattern
 * from the priority list, or `null` if none match or there are no non-blank [samples].
 *
 * Priority order: HH:mm:ss > HH:mm > h:mm a (12-hour) > HHmm > UNIX (seconds) > UNIX_MS (ms).
 */
internal fun detectTimePattern(samples: List<String>): String? {
    if (samples.isEmpty()) return null
    // Blank samples are ignored, so ["", "09:30"] detects "HH:mm".
    val nonBlank = samples.filter { it.isNotBlank() }
    if (nonBlank.isEmpty()) return null
    // The first pattern that fits every sample wins, so "1230" is read as HHmm (12:30), not UNIX
    // seconds.
    return KNOWN_PATTERNS.firstOrNull { pattern ->
        nonBlank.all { parseFeedTime(it, pattern) != null }
    }
}

private val KNOWN_PATTERNS = listOf("HH:mm:ss", "HH:mm", "h:mm a", "HHmm", "UNIX", "UNIX_MS")

private fun parseByPattern(value: String, pattern: String): LocalTime? = when (pattern) {
    "HH:mm:ss" -> parseHhMmSs(value)
    "HH:mm" -> parseHhMm(value)
    "h:mm a" -> parse12Hour(value)
    "HHmm" -> parseCompact(value)
    "UNIX" -> parseUnixSeconds(value)
    "UNIX_MS" -> parseUnixMillis(value)
    else -> null
}

private fun parseHhMm(value: String): LocalTime? {
    val parts = value.split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return LocalTime(h, m)
}

private fun parseHhMmSs(value: String): LocalTime? {
    val parts = value.split(":")
    if (parts.size != 3) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val s = parts[2].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59 || s !in 0..59) return null
    return LocalTime(h, m, s)
}

private fun parse12Hour(value: String): LocalTime? {
    val clean = value.uppercase().trim()
    // Uppercasing accepts "am"/"pm", and the trim after removing the suffix accepts "9:05PM" as
    // well as "9:05 PM".
    val isPm = clean.endsWith("PM")
    val isAm = clean.endsWith("AM")
    if (!isPm && !isAm) return null
    val withoutSuffix = clean.removeSuffix("AM").removeSuffix("PM").trim()
    val parts = withoutSuffix.split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 1..12 || m !in 0..59) return null
    // 12 AM becomes 00, 12 PM stays 12, and 1 PM becomes 13.
    val hour = when {
        isPm && h != 12 -> h + 12
        isAm && h == 12 -> 0
        else -> h
    }
    return LocalTime(hour, m)
}

private fun parseCompact(value: String): LocalTime? {
    // Exactly four characters: "0930" gives 09:30, "930" is rejected, and "1275" fails because its
    // minutes are 75.
    if (value.length != 4) return null
    val numeric = value.toIntOrNull() ?: return null
    val h = numeric / 100
    val m = numeric % 100
    if (h !in 0..23 || m !in 0..59) return null
    return LocalTime(h, m)
}

private fun parseUnixSeconds(value: String): LocalTime? {
    val seconds = value.toLongOrNull() ?: return null
    // Twelve digits and more are milliseconds: as seconds they would fall past the year 5000,
    // as milliseconds they fall after 1973.
    if (seconds !in -99_999_999_999L..99_999_999_999L) return null
    val instant = Instant.fromEpochSeconds(seconds)
    // The result depends on the system time zone, so one value can give different times on
    // different devices.
    return instant.toLocalDateTime(TimeZone.currentSystemDefault()).time
}

private fun parseUnixMillis(value: String): LocalTime? {
    val millis = value.toLongOrNull() ?: return null
    // Splits the millisecond value into seconds and nanoseconds: 1500 becomes 1 s plus 500,000,000
    // ns.
    val instant = Instant.fromEpochSeconds(millis / 1000, ((millis % 1000) * 1_000_000).toInt())
    return instant.toLocalDateTime(TimeZone.currentSystemDefault()).time
}
