/*
 * Lists the date layouts a feed may use, each with a display label and a live sample built from
 * the current date or moment.
 */
package com.ralrazo.datasource

import com.ralrazo.helper_extensions.LocalDateTimeHelper
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
enum class FeedDateFormat(val label: String) {
    ISO("ISO"),
    DAY_MONTH_YEAR("Day/Month/Year"),
    MONTH_DAY_YEAR("Month/Day/Year"),
    UNIX("Unix Timestamp");

    /**
     * Day and month are zero-padded to two digits, so day 9 of month 3 shows as 09/03 or 03/09,
     * and the Unix sample counts seconds.
     */
    val example: String get() {
        val now = LocalDateTimeHelper.now()
        val day = now.dayOfMonth.toString().padStart(2, '0')
        val month = now.monthNumber.toString().padStart(2, '0')
        val year = now.date.year
        return when (this) {
            ISO -> now.date.toString()
            DAY_MONTH_YEAR -> "$day/$month/$year"
            MONTH_DAY_YEAR -> "$month/$day/$year"
            UNIX -> Clock.System.now().epochSeconds.toString()
        }
    }
}
