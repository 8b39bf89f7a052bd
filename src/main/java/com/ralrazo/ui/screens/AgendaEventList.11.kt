package com.ralrazo.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_check
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.calendar_range
import obnotor.composeapp.generated.resources.repeat

import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.adaptive.clickable

/**
 * One shared instance, since it never depends on the event.
 */
private val ShiftGlyph = RowGlyph(drawable = Res.drawable.repeat, label = "Shift")

internal val PeekTailWidth = 20.dp
internal val PeekTailHeight = 20.dp

/**
 * The when has no else branch, so adding a kind fails to compile until it is given a glyph here
 * and a label below.
 */
val CalendarItemKind.glyph: DrawableResource
    get() = when (this) {
        CalendarItemKind.Event      -> Res.drawable.calendar_days
        CalendarItemKind.Reminder   -> Res.drawable.bell
        CalendarItemKind.Deadline   -> Res.drawable.calendar_check
        CalendarItemKind.TimePeriod -> Res.drawable.calendar_range
    }

private val CalendarItemKind.label: String
    get() = when (this) {
        CalendarItemKind.Event -> "Event"
        CalendarItemKind.Reminder -> "Reminder"
        CalendarItemKind.Deadline -> "Deadline"
        CalendarItemKind.TimePeriod -> "Time Period"
    }

// The leading glyph of an event row: events that belong to a group base get the shift glyph,
// all others the glyph and label of their kind.
@Composable
private fun rememberRowGlyph(event: EventSeries, state: CalendarState): RowGlyph = remember(
  event.id,
  event.parentId,
  event.relation,
  event.kind,
) {
  when {
    // Membership in a group base wins over the kind, so a grouped Reminder still shows the shift
    // glyph.
    state.groupBaseOf(event) != null -> ShiftGlyph
    else -> RowGlyph(drawable = event.kind.glyph, label = event.kind.label)
  }
}

// Clickable, hoverable tail of an event, filled with the event's colour and pointing down or up.
@Composable
internal fun EventPeekTail(
  instance: EventInstance,
  pointsDown: Boolean,
  interactionSource: MutableInteractionSource,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colours = LocalCalendarColors.current
  val theme = LocalCalendarThemeMode.current
  val event = instance.event
  // Recomputed only when the event's colour or the theme changes.
  val paint = remember(event.eventColour, theme) {
    RowPaint.of(
      event.eventColour.colourForTheme(theme),
      theme,
    )
  }
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val contentColour = LocalContentColor.current
  // Pressed is checked first, so a press while hovering shows the stronger 0.10 overlay. With
  // neither, alpha 0 makes the overlay invisible.
  val highlightAlpha = when {
    pressed -> 0.10f
    hovered -> 0.08f
    else    -> 0.00f
  }
  // Keeps the content colour's RGB and replaces only its alpha.
  val highlightColour = contentColour.copy(alpha = highlightAlpha)
  // No indication is passed to clickable, so the overlay drawn here is the only press and hover
  // feedback. Hoverable and clickable share the source that the hovered and pressed states are
  // read from.
  Canvas(
    modifier = modifier
      .size(PeekTailWidth, PeekTailHeight)
      .hoverable(interactionSource)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClickLabel = "Open",
        onClick = onClick,
      ),
  ) {
    drawEventPeekTail(pointsDown, colours, paint, highlightColour, this)
  }
}
