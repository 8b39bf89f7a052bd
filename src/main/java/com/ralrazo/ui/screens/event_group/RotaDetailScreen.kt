/*
 * Draws a month-long rota editor in which the user picks one shift and taps days to assign it. All
 * state (the rota, the selected shift id and the visible month) comes from the caller. The screen
 * only reads it and reports taps through onSelectShift, onToggle, onMonth, onCancel and onDone, so
 * nothing changes on screen until the caller passes updated values back. The rota maps each date
 * to a single shift id, so a day holds at most one shift. RotaDetailScreen stacks a header, a
 * hint, the shift swatches and a grid whose cells each look up their own date in the rota, in the
 * shift list and through eventsOn.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.rememberAtkinsonHyperlegibleFontFamily
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday
import com.ralrazo.ui.screens.base_event.EventEyebrow
import com.ralrazo.ui.util.blendedWith
import com.ralrazo.ui.util.readableOn
import com.ralrazo.ui.util.underlined

import kotlinx.datetime.LocalDate

/** Pills shown per cell before the overflow mark. */
private const val PillsPerCell = 2

/** Fixed so every cell looks the same height. */
private val CellHeight = 96.dp

/** Colour of the bar marking a free day. */
private val FreeDayGreen = Color(0xFF4E7A3A)

/**
 * Paint the whole month with shifts: pick one, tap the days it is on.
 *
 * [eventsOn] answers which events are already on a day; they are shown as pills,
 * and a free day gets a green bar.
 */
@Composable
fun RotaDetailScreen(
    group: EventSeries,
    shifts: List<EventSeries>,
    rota: Map<LocalDate, String>,
    selectedShiftId: String?,
    month: Month,
    eventsOn: (LocalDate) -> List<EventInstance>,
    onSelectShift: (String) -> Unit,
    onToggle: (LocalDate) -> Unit,
    onMonth: (Month) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    filterTray: (@Composable () -> Unit)? = null
) {
    val colors = LocalCalendarColors.current
    val today = rememberCalendarToday()

    // The outer column stacks the header, the optional tray, the hint, the swatches and the grid
    // top to bottom, with no scrolling.
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        RotaHeader(group.title, onCancel, onDone)
        // filterTray is an optional slot; when it is null nothing is drawn between the header and
        // the hint.
        filterTray?.invoke()

        // The hint switches on whether the selected id matches a shift in the list, so a null id
        // or an id missing from shifts both give the "Add a shift first" text.
        val active = shifts.find { it.id == selectedShiftId }
        Text(
            if (active != null) "Tap a day to put ${active.title} on it."
            else "Add a shift first, then tap the days it is on.",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = LocalBodyFontFamily.current
        )
        // The swatches count days from the same rota map the grid reads, so a single rota update
        // refreshes both.
        ShiftSelector(shifts, rota, selectedShiftId, onSelectShift)

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            RotaMonthBar(month, onMonth)
            SharedCalendarWeekdayHeader(colors)
            // weeksOf supplies each week as a list of nullable day numbers; a null becomes an
            // empty spacer cell that keeps the weekday columns aligned.
            weeksOf(month).forEach { week ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each cell takes weight(1f) inside this RowScope, so every week row splits
                    // its width evenly across its cells, spacer cells included.
                    week.forEach { day ->
                        RotaDetailCell(
                            day = day,
                            month = month,
                            today = today,
                            rota = rota,
                            shifts = shifts,
                            selectedShiftId = selectedShiftId,
                            eventsOn = eventsOn,
                            onToggle = onToggle
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RotaHeader(title: String, onCancel: () -> Unit, onDone: () -> Unit) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val header = LocalHeaderFontFamily.current
    // The same rounded shape is used both to clip and to outline each button, so the ripple and
    // border follow the pill outline.
    val pill = RoundedCornerShape(18.dp)

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted sides keep the title dead centre even with different button widths.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // clickable sits after clip and before padding, so the tap area and ripple cover the
            // padded pill and stay inside its rounded edge.
            Text(
                "Cancel",
                modifier = Modifier
                    .clip(pill)
                    .border(1.5.dp, colors.border, pill)
                    .clickable { onCancel() }
                    .padding(horizontal = 16.dp, vertical = 7.dp),
                color = colors.muted,
                fontSize = 15.sp,
                fontFamily = body
            )
        }

        // The title column has no weight, so it takes its own width and the two weighted boxes
        // share whatever width is left.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            EventEyebrow("ROTA", Modifier)
            Text(
                title,
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = header,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Done is filled with the accent colour while Cancel is only outlined, which makes Done
        // the primary action.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            Text(
                "Done",
                modifier = Modifier
                    .clip(pill)
                    .background(colors.accent)
                    .clickable { onDone() }
                    .padding(horizontal = 16.dp, vertical = 7.dp),
                color = colors.onAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = body
            )
        }
    }
}

/**
 * One swatch per shift. The active one gets a thicker border and an underlined
 * title; each swatch counts the days it is on.
 */
@Composable
private fun ShiftSelector(
    shifts: List<EventSeries>,
    rota: Map<LocalDate, String>,
    selectedShiftId: String?,
    onSelect: (String) -> Unit
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val time = rememberAtkinsonHyperlegibleFontFamily()
    val theme = LocalCalendarThemeMode.current

    // Swatches share one row with equal weights, so each gets an equal share of the width however
    // many shifts there are.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The swatch colour is resolved for the current theme mode, so the same shift can show a
        // different colour in another theme.
        shifts.forEach { shift ->
            val color = shift.eventColour.colourForTheme(theme).asComposeColor()
            val active = shift.id == selectedShiftId
            // The count scans every rota value, so it includes days outside the visible month; for
            // example, three dated entries holding this id show "3 DAYS".
            val days = rota.values.count { it == shift.id }

            // The fill is the page background blended with the shift colour at 0.26, and the
            // border is 4.dp for the active swatch and 2.dp otherwise.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(13.dp))
                    .background(colors.bg.blendedWith(color, 0.26f))
                    .border(
                        if (active) 4.dp else 2.dp,
                        color,
                        RoundedCornerShape(13.dp)
                    )
                    .clickable { onSelect(shift.id) }
                    .padding(horizontal = 10.dp, vertical = 11.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The ink is worked out against the same blended fill the swatch actually draws,
                // so the text colour suits that fill rather than the plain background.
                val ink = color.readableOn(colors.bg.blendedWith(color, 0.26f))
                Text(
                    shift.title,
                    modifier = Modifier.underlined(ink, active),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Both the start time and endsAt come from the shift series itself, shown in the
                // hyperlegible face used for times.
                Text(
                    "${shift.time} – ${shift.endsAt()}",
                    color = ink.copy(alpha = 0.85f),
                    fontSize = 11.5.sp,
                    fontFamily = time,
                    maxLines = 1
                )
                // Singular only for exactly one day: 1 shows "1 DAY", while 0 and 2 show "0 DAYS"
                // and "2 DAYS".
                Text(
                    "$days ${if (days == 1) "DAY" else "DAYS"}",
                    modifier = Modifier.padding(top = 5.dp),
                    color = ink.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    fontFamily = body
                )
            }
        }
    }
}

/**
 * Declared on RowScope so the cell can take weight(1f) and share the week row evenly with its
 * neighbours.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.RotaDetailCell(
    day: Int?,
    month: Month,
    today: LocalDate,
    rota: Map<LocalDate, String>,
    shifts: List<EventSeries>,
    selectedShiftId: String?,
    eventsOn: (LocalDate) -> List<EventInstance>,
    onToggle: (LocalDate) -> Unit
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current

    // A null day draws a blank box of the same height, so partial weeks keep their row height and
    // column positions.
    if (day == null) {
        Box(Modifier.weight(1f).height(CellHeight))
        return
    }

    // The day must exist in the given year and month; kotlinx LocalDate rejects an invalid date
    // such as day 31 in a 30-day month.
    val date = LocalDate(month.year, month.month, day)
    val ownerId = rota[date]
    // An id in the rota that matches no current shift leaves owner null, so that day draws no
    // colour even though the rota entry is still there.
    val owner = shifts.find { it.id == ownerId }
    val shiftColour = owner?.eventColour
        ?.colourForTheme(LocalCalendarThemeMode.current)
        ?.asComposeColor()
    // The cell is marked active only when it holds a shift and that shift is the selected one; an
    // empty day never counts as active, even with a shift selected.
    val active = ownerId != null && ownerId == selectedShiftId

    // Events already on this day, shown as pills and used for the free mark.
    val occupants = eventsOn(date)
    val shiftIds = shifts.map { it.id }.toSet()
    // Whether the day counts as free is decided from its existing events together with the ids of
    // the rota's own shifts.
    val free = isDayFree(occupants, shiftIds)

    // The outer box holds the content column and, on top of it, the free-day bar pinned to its
    // bottom edge.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(CellHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // Taps are enabled only while some shift id is selected; with none, tapping a cell does
        // nothing, and what a toggle means is left to the caller.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (shiftColour != null) {
                        // Days owned by a shift get a rounded 3.dp border and a tint at alpha 0.30
                        // when that shift is selected, or 0.14 otherwise.
                        Modifier
                            .clip(RoundedCornerShape(11.dp))
                            .background(
                                shiftColour.copy(alpha = if (active) 0.30f else 0.14f),
                                RoundedCornerShape(11.dp)
                            )
                            .border(3.dp, shiftColour, RoundedCornerShape(11.dp))
                    } else Modifier
                )
                .clickable(enabled = selectedShiftId != null) { onToggle(date) }
                .padding(horizontal = 4.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Today gets a filled circle, the accent colour and an underline.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(
                        if (date == today) colors.surface2 else Color.Transparent
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The today styling applies only when date equals the remembered today, so a day
                // in another month is never highlighted.
                Text(
                    day.toString(),
                    color = if (date == today) colors.accent else colors.text,
                    fontSize = 13.sp,
                    fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal,
                    textDecoration = if (date == today) TextDecoration.Underline else TextDecoration.None,
                    fontFamily = body
                )
            }

            // At most PillsPerCell events are drawn; with four events on a day, two pills show and
            // the other two fall under the overflow mark.
            occupants.take(PillsPerCell).forEach { instance ->
                DayPill(instance, body)
            }
            // The mark appears only when events exceed the limit; exactly two events show two
            // pills and no mark.
            if (occupants.size > PillsPerCell) {
                Text(
                    "···",
                    color = colors.faint,
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                    fontFamily = body
                )
            }
        }

        // The free bar is drawn after the column, so it sits on top of the cell content, inset
        // 6.dp from each side.
        if (free) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 6.dp, vertical = 5.dp)
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(FreeDayGreen.copy(alpha = 0.55f))
            )
        }
    }
}

/**
 * An event with an owner is outlined in its colour with coloured text; any other
 * event is filled with its colour and written in white.
 */
@Composable
private fun DayPill(instance: EventInstance, body: FontFamily) {
    // The pill colour comes from the event's series, resolved for the current theme mode like the
    // shift swatches.
    val colour = instance.event.eventColour.colourForTheme(LocalCalendarThemeMode.current).asComposeColor()
    // A non-null owner picks the outlined style; a null owner picks the filled style with white
    // text.
    val family = instance.owner != null
    // The first padding adds a gap above the pill outside its shape, and the later padding is the
    // inner space around the text.
    Text(
        instance.event.title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .clip(RoundedCornerShape(3.dp))
            .then(
                if (family) Modifier.border(1.dp, colour, RoundedCornerShape(3.dp))
                else Modifier.background(colour)
            )
            .padding(horizontal = 2.dp, vertical = 1.dp),
        color = if (family) colour else Color.White,
        fontSize = 8.5.sp,
        fontWeight = if (family) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        fontFamily = body
    )
}

/**
 * The bar does not keep the month itself; each arrow reports the month next to the one it was
 * given, and the caller must pass that month back in.
 */
@Composable
private fun RotaMonthBar(month: Month, onMonth: (Month) -> Unit) {
    val colors = LocalCalendarColors.current
    val header = LocalHeaderFontFamily.current
    // SpaceBetween pins the two arrows to the edges with the month title between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow's padding comes after clickable, so the whole padded area responds to taps.
        Text(
            "‹",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onMonth(month.previous()) }
                .padding(horizontal = 14.dp, vertical = 2.dp),
            color = colors.accent,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // The title shows whatever month.title returns and has no click handling of its own.
        Text(
            month.title(),
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = header
        )
        Text(
            "›",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onMonth(month.next()) }
                .padding(horizontal = 14.dp, vertical = 2.dp),
            color = colors.accent,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
