/*
 * Turns a raw date string from a feed into a calendar date in the chosen format, returning null
 * instead of throwing when the text can't be read. parseFeedDate hands off to one private parser
 * per layout.
 */
package com.ralrazo.datasource

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun parseFeedDate(dateString: String, format: FeedDateFormat): LocalDate? {
    return when (format) {
        FeedDateFormat.ISO -> parseIsoDate(dateString)
        FeedDateFormat.DAY_MONTH_YEAR -> parseSlashDate(dateString, dayFirst = true)
        FeedDateFormat.MONTH_DAY_YEAR -> parseSlashDate(dateString, dayFirst = false)
        FeedDateFormat.UNIX -> parseUnixDate(dateString)
    }
}

private fun parseIsoDate(dateString: String): LocalDate? {
    return try {
        LocalDate.parse(dateString.trim())
    } catch (e: Exception) {
        null
    }
}

private fun parseSlashDate(dateString: String, dayFirst: Boolean): LocalDate? {
    // Exactly three slash-separated parts are needed; a non-number, or a day or month out of
    // range, throws inside the try and becomes null.
    val parts = dateString.trim().split("/")
    if (parts.size != 3) return null
    return try {
        val first = parts[0].toInt()
        val second = parts[1].toInt()
        val year = parts[2].toInt()
        // With parts 5 and 3, dayFirst gives day 5 of month 3; otherwise it gives day 3 of month
        // 5.
        val day = if (dayFirst) first else second
        val month = if (dayFirst) second else first
        LocalDate(year, month, day)
    } catch (e: Exception) {
        null
    }
}

private fun parseUnixDate(dateString: String): LocalDate? {
    return try {
        val epochSeconds = dateString.trim().toLong()
        // The date comes from the device's current time zone, so a timestamp near midnight can
        // fall on different days on different devices.
        Instant.fromEpochSeconds(epochSeconds)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
    } catch (e: Exception) {
        null
    }
}
