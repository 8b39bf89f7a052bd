/*
 * Holds each unit's word forms, which formatUnit picks by style and count; Day reuses its full
 * words as short forms.
 */
package com.ralrazo.alarm.template

enum class TimeUnit(
    val singular: String,
    val plural: String,
    val shortSingular: String,
    val shortPlural: String,
    val compact: String
) {
    Second("second", "seconds", "sec", "secs", "s"),
    Minute("minute", "minutes", "min", "mins", "m"),
    Hour("hour", "hours", "hr", "hrs", "h"),
    Day("day", "days", "day", "days", "d")
}
