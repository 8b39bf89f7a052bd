/*
 * Immutable options for a week row's clock; every field has a default, so WeekRowClock() gives a
 * plain timeline with no cut, words, seam, hour marks or strip.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.ui.calendar.ClockTimeline

data class WeekRowClock(
    val timeline: ClockTimeline = ClockTimeline.Plain,
    val cut: ClosedFloatingPointRange<Float>? = null,
    val words: String? = null,
    val wordsAt: Float = 0f,
    val wordsInCut: Boolean = false,
    val nowByElapsed: Boolean = false,
    val seamAt: Float? = null,
    val hourMarks: List<Int>? = null,
    val strip: ZoneStrip? = null,
)
