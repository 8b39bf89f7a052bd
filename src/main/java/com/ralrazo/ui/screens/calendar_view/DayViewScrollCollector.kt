/*
 * On each (scroll position, still-scrolling) pair reporting that scrolling has stopped, shifts the
 * shared baseDate a day forward or back when the position nears either end, then rescrolls by the
 * section pixel offsets from sectionPx.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

internal class DayViewScrollCollector(
	private val scrollState: ScrollState,
	private val sectionPx: State<(LocalDate) -> Float>,
	private val baseDate: MutableState<LocalDate>,
) : FlowCollector<Pair<Int, Boolean>> {

	override suspend fun emit(value: Pair<Int, Boolean>) {
		val (pos, scrolling) = value
		// Only reposition once scrolling has stopped.
		if (scrolling) return
		val pxPos = pos.toFloat()
		val todayPos = sectionPx.value(baseDate.value).toFloat()
		val tomorrowPos = sectionPx.value(baseDate.value + DatePeriod(days = 1)).toFloat()
		// Shift the base date only once the position is well past the section boundary.
		when {
			// Forward threshold is today's offset plus three quarters of tomorrow's, e.g. today
			// 1000 and tomorrow 2000 gives 2500.
			pxPos > todayPos + (tomorrowPos * 0.75f) -> {
				baseDate.value += DatePeriod(days = 1)
				scrollState.scrollTo((pxPos - todayPos).toInt())
			}

			// Backward threshold is a quarter of today's offset, so 1000 gives 250.
			pxPos < todayPos * 0.25f -> {
				val yesterday = baseDate.value - DatePeriod(days = 1)
				baseDate.value = yesterday
				val yesterdayPos = sectionPx.value(yesterday).toFloat()
				scrollState.scrollTo((pxPos + yesterdayPos).toInt())
			}
		}
	}
}
