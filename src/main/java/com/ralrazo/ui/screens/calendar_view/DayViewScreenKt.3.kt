/*
 * Draws a horizontal border along the top edge of a composable, painted behind its content, with
 * the thickness given in dp and turned into pixels at draw time.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.NewEventAnchor
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.resizing
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.calendar_view.week_view.doubleClickPrefill
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.reflect.KFunction1
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Draws behind the receiver's content, so children paint over the line.
 */
private fun Modifier.drawTopBorder(color: Color, strokeDp: Float): Modifier =
    drawBehind {
        // The conversion uses the draw scope's density, so 1.5 dp at density 2 gives 3 px.
        val stroke = strokeDp.dp.toPx()
        // Centring the stroke at half its width keeps the full thickness inside the element. A 3
        // px stroke at y = 1.5 covers 0 to 3 px, instead of half of it falling above y = 0.
        drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), stroke)
    }
