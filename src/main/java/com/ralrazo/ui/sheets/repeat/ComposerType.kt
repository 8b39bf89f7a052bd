/*
 * Lists the composer kinds. Each kind pairs a key with a display label and an example string, and
 * every key is its constant's name in lowercase.
 */
package com.ralrazo.ui.sheets.repeat

/**
 * Declaration order sets each constant's ordinal and the order that values() returns.
 */
enum class ComposerType(val key: String, val displayName: String, val example: String) {
    CYCLE("cycle", "Every…", "Every 2 weeks"),
    WEEKDAYS("weekdays", "Days of week", "Mon, Wed & Fri"),
    MONTHDAY("monthday", "Day of month", "16th · last day"),
    NTHWEEKDAY("nthweekday", "Nth weekday", "2nd Tue of the month"),
    YEARDATE("yeardate", "Date each year", "Every 25 Dec"),
    ONEDATE("onedate", "Exact date", "One specific day"),
    CATEGORY("category", "Category", "Bank holidays"),
    ADJUSTED("adjusted", "Around a date", "Workday before Xmas"),
    MOON("moon", "Moon", "Full moon"),
    WOY("woy", "Week of year", "Mon of ISO week 5"),
}
