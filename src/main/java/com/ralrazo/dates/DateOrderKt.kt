/*
 * Reorders a dash-separated year-month-day string to the locale's preferred order and separator,
 * e.g. "2026-07-03" becomes "03/07/2026" under DMY with "/".
 */
package com.ralrazo.dates

fun formatDateFromISO(date: String): String {
    val delimiter = "-"
    val parts = date.split(delimiter)
    // Input that does not split into exactly three parts is returned unchanged.
    if (parts.size != 3) return date

    val (year, month, day) = parts

    val pref = preferredDateOrder
    val separator = pref.delimiter ?: delimiter

    val formattedParts = when (pref.order) {
        DateOrder.DMY -> {
            listOf(day, month, year)
        }

        DateOrder.MDY -> {
            listOf(month, day, year)
        }

        DateOrder.YMD -> {
            listOf(year, month, day)
        }

        DateOrder.UNKNOWN -> return date
    }

    return formattedParts.joinToString(separator)
}
