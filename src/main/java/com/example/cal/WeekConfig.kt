package com.example.cal

import kotlinx.datetime.DayOfWeek

/**
 * How weeks are counted: the day they start on (RRULE `WKST`), used to phase every-n-weeks
 * rules and to number the weeks of a month.
 */
data class WeekConfig(val weekStart: DayOfWeek = DayOfWeek.MONDAY)
