/*
 * Renders `InnerEventDetailScreen` on its own, with recording callbacks, and checks its labels and
 * the three actions it passes out.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import com.ralrazo.InnerEventDetail
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventDetailScreen
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Works without a `CalendarState`, so only the screen's own layout and its callbacks are tested.
 */
@OptIn(ExperimentalTestApi::class)
class InnerEventDetailScreenTest {
    /**
     * A fixed date keeps the rendered labels the same on every run.
     */
    private val day = LocalDate(2026, 3, 14)

    /**
     * Builds a one-day series from `from` to `to`. The duration counts only the hour fields, so a
     * span from 10:00 to 11:00 gives 1 hour, while minutes would be ignored.
     */
    private fun series(id: String, title: String, from: LocalTime, to: LocalTime) = EventSeries(
        id = id,
        title = title,
        startAnchor = DateTimeAnchor(day, from),
        endAnchor = DateTimeAnchor(day, to),
        startDate = day,
        duration = Duration(hours = to.hour - from.hour),
    )

    @Test
    fun showsTheInnerEventAndItsEditAndDeleteAndHostLinkWork() = runComposeUiTest {
        val outer = series("o", "Conference", LocalTime(9, 0), LocalTime(17, 0))
        val inner = series("i", "Keynote", LocalTime(10, 0), LocalTime(11, 0))
        // Each callback appends a line here, so the final assertion checks both what was called
        // and in what order.
        val calls = mutableListOf<String>()
        setContent {
            CalenditeTheme(darkTheme = false) {
                InnerEventDetailScreen(
                    InnerEventDetail(EventInstance(inner, day), outer),
                    onClose = { calls += "close" },
                    onOpenOuter = { calls += "open ${it.id}" },
                    onEdit = { i, o -> calls += "edit ${i.id} in ${o.id}" },
                    onDelete = { calls += "delete" },
                )
            }
        }
        onNodeWithText("Keynote").assertIsDisplayed()
        // The label joins start, en dash, end, a middle dot and the duration. With the 10:00 to
        // 11:00 series this reads "10:00 – 11:00 · 1h".
        onNodeWithText("10:00 – 11:00 · 1h").assertIsDisplayed()
        onNodeWithText("Edit").performClick()
        onNodeWithText("Delete").performClick()
        onNodeWithText("← Inside Conference").performClick()
        // The three entries follow the click order. `onClose` is never triggered, so "close" must
        // not appear in the list.
        assertEquals(listOf("edit i in o", "delete", "open o"), calls)
    }
}
