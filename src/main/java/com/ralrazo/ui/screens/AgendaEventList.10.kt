package com.ralrazo.ui.screens

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat
import obnotor.composeapp.generated.resources.x

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.MONTH_SHORT
import com.ralrazo.models.EventInstance
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.adaptive.InputMode
import com.ralrazo.ui.adaptive.LocalInputMode
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.components.composedEventName

import org.jetbrains.compose.resources.painterResource

/**
 * Fixed card width; the title and place lines cut off with an ellipsis rather than widening the
 * card.
 */
val PeekWidth = 236.dp

private val RowShape = RoundedCornerShape(11.dp)

// Preview card for one event occurrence: colour wash, title, tags, time, place
// and markers for repeats, alerts and inner events.
@Composable
fun EventPeekCard(
    instance: EventInstance,
    modifier: Modifier = Modifier,
    // When set, the title row shows a close control.
    onClose: (() -> Unit)? = null,
    // When set, the whole card is clickable.
    onClick: (() -> Unit)? = null,
    // Passed to the card's clickable; null lets the clickable use its own.
    interactionSource: MutableInteractionSource? = null,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mode = LocalCalendarThemeMode.current
    val event = instance.event
    val date = instance.occurrenceDate
    // Recomputed only when the event's colour or the theme mode changes, not on every
    // recomposition.
    val paint = remember(event.eventColour, mode) { RowPaint.of(event.eventColour.colourForTheme(mode), mode) }
    // Builds a label such as "Mon 5 " plus MONTH_SHORT[2] for a Monday in March; monthNumber runs
    // 1 to 12, so the index runs 0 to 11.
    val day = date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() } +
        " ${date.dayOfMonth} ${MONTH_SHORT[date.monthNumber - 1]}"

    // Order matters: the shadow comes before the clip so it falls outside the rounded shape, the
    // wash is painted over the surface colour, the clickable comes before the padding so the whole
    // card including its padding takes clicks, and the border is drawn over both backgrounds.
    Column(
        modifier
            .width(PeekWidth)
            .shadow(8.dp, RowShape)
            .clip(RowShape)
            .background(c.surface)
            .background(paint.wash)
            .then(
                // The whole card is the click target when onClick is set.
                if (onClick == null) Modifier
                else Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClickLabel = "Open",
                    onClick = onClick,
                ),
            )
            .border(1.dp, paint.outline, RowShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Title row: glyph, then the name with its qualifier, then tags.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The kind label is the glyph's description, since the glyph is the only sign of the
            // event kind.
            Icon(
                painter = painterResource(event.kind.glyph),
                contentDescription = event.kind.label,
                modifier = Modifier.size(17.dp),
                tint = paint.stroke,
            )
            // With fill off, the title shrinks to its text and the tags sit right after it; with
            // fill on, it takes the spare width and pushes the close control to the end.
            Text(
                text = composedEventName(event.title, event.qualifier, c.text),
                // Fills the row only when a close control follows it.
                modifier = Modifier.weight(1f, fill = onClose != null),
                color = c.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // At most two tags, skipping the placeholder tag.
            event.tags.filter { it.id != "no_tag" }.take(2).forEach { tag ->
                TagChip(tag.name, tag.colourForTheme(mode))
            }

            // Close control, only when onClose is set.
            onClose?.let { close ->
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClickLabel = "Close", onClick = close),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painterResource(Res.drawable.x),
                        contentDescription = "Close",
                        modifier = Modifier.size(13.dp),
                        tint = c.muted,
                    )
                }
            }
        }

        // Detail block, indented past the glyph so it reads as the title's body.
        Column(Modifier.padding(start = 27.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The time part of the line is worked out in this zone, so the same event can read
            // differently under another clock zone.
            val clockZone = LocalClockZone.current
            Text(
                text = "$day · ${whenLabel(event, date, clockZone)}",
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = inter,
                maxLines = 1,
            )
            // Place line, only for a non-blank location.
            val where = event.location?.displayText?.takeIf { it.isNotBlank() }
            if (where != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // No description here, because the place text beside it already carries the
                    // meaning.
                    Icon(
                        painter = painterResource(Res.drawable.map_pin),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = c.faint,
                    )
                    Text(
                        text = where,
                        color = c.muted,
                        fontSize = 12.sp,
                        fontFamily = inter,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            val repeats = event.repeatsMoreThanOnce
            val alerts = event.alerts.size
            val inner = event.innerEvents.size
            // The whole marker row is skipped when there is nothing to mark, so no empty spaced
            // row is added to the column.
            if (repeats || alerts > 0 || inner > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (repeats) Mark(Res.drawable.repeat, null, "Repeats")
                    // A single alert shows just the marker, and only counts above one are printed,
                    // whereas the inner-event count is always shown.
                    if (alerts > 0) Mark(Res.drawable.alarm, if (alerts > 1) alerts else null, "Alerts")
                    if (inner > 0) Mark(Res.drawable.nested_squares, inner, "Inner events")
                }
            }
            // Hint worded for the current input mode.
            val input = LocalInputMode.current
            Text(
                text = if (input == InputMode.Pointer) "Click to open" else "Tap to open",
                modifier = Modifier.padding(top = 4.dp),
                color = c.faint,
                fontSize = 10.5.sp,
                fontFamily = inter,
            )
        }
    }
}
