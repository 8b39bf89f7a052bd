/*
 * Reports whether the default locale's short time pattern has an AM/PM marker; if the format is
 * not a SimpleDateFormat, the pattern is empty and the result is false.
 */
package com.ralrazo.dates

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

val preferred12HourClock: Boolean
    get() {
        val dateFormat = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            Locale.getDefault()
        ) as? SimpleDateFormat
        val pattern: String = dateFormat?.toPattern().orEmpty()
        return pattern.contains('a')
    }
