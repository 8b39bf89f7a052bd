/*
 * Holds one hour mark: its minute, label and nullable following minute.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * As a data class, equality compares all three fields.
 */
data class HourMark(val minute: Int, val label: String, val nextMinute: Int?)
