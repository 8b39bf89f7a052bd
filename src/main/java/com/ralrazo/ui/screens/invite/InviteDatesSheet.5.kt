package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.util.readableOn
import kotlinx.datetime.LocalDate

/**
 * One day in the invite calendar: the date number, up to two event chips,
 * a clash marker and a count of any further events.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    isEventDate: Boolean,
    isTapped: Boolean,
    mode: InviteDates.Mode,
    eventColour: Color,
    isToday: Boolean,
    tall: Boolean,
    mine: List<EventInstance>?,
    clashes: (EventInstance) -> Boolean,
    onTap: (LocalDate) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current

    // In "can't make" mode a tap means not going; otherwise a tap means going.
    val going = isEventDate && (if (mode == InviteDates.Mode.CantMake) !isTapped else isTapped)
    // A solid fill appears only in ComingTo mode. In CantMake mode a going date keeps the tinted,
    // bordered look.
    val filled = isEventDate && mode == InviteDates.Mode.ComingTo && isTapped

    // The proposed dates carry a dashed ring at rest and a solid look once
    // they are going.
    val shape = RoundedCornerShape(9.dp)
    // Tall cells get a minimum height so the event chips fit; otherwise the
    // cell stays square.
    val base = Modifier
        .fillMaxWidth()
        .then(if (tall) Modifier.heightIn(min = 64.dp) else Modifier.aspectRatio(1f))
        .clip(shape)
    // Order matters: filled is a case of going, so it must be checked first or a filled day would
    // get the tinted ring instead.
    val ring = when {
        !isEventDate -> Modifier
        filled -> Modifier.background(eventColour)
        going -> Modifier
            .background(eventColour.copy(alpha = 0.18f))
            .border(2.dp, eventColour, shape)
        else -> Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), radius = 9.dp)
    }
    // Only proposed dates are tappable; other days get no click handler or checkbox role.
    val tap = if (isEventDate) {
        val dateLabel = InviteWords.longDate(date)
        // Remembered so the same click lambda is reused across recompositions while date and onTap
        // stay the same.
        val onClick = remember(date, onTap) { { onTap(date) } }
        Modifier.clickable(
            // Say what a tap will do.
            onClickLabel =
                if (going) "Mark $dateLabel as can't make it"
                else "Mark $dateLabel as going",
            role = Role.Checkbox,
            onClick = onClick,
        )
    } else Modifier

    Column(
        modifier = base.then(ring).then(tap).padding(
            horizontal = 2.dp,
            vertical = if (tall) 4.dp else 0.dp,
        ),
        verticalArrangement = if (tall) Arrangement.spacedBy(2.dp, Alignment.Top)
            else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same order as the ring: the day number on a solid fill needs its own colour, so filled
        // comes before going.
        val dayColor = when {
            filled -> readableOn(Color.White, eventColour)
            going -> eventColour
            isEventDate -> colors.muted
            else -> colors.text.copy(alpha = 0.75f)
        }
        Text(
            text = date.day.toString(),
            color = dayColor,
            fontSize = 13.sp,
            fontWeight = if (isEventDate) FontWeight.Bold else FontWeight.Normal,
            fontFamily = body,
            // Crossed out ONLY while you are unavailable — the event date
            // always reads as a date.
            textDecoration = when {
                // The strike-through wins over the today underline, so an unavailable proposed
                // date that is also today shows only the strike-through.
                isEventDate && !going -> TextDecoration.LineThrough
                isToday -> TextDecoration.Underline
                else -> null
            },
        )
        // Up to two titled events per day, each drawn as a coloured chip.
        val days = (mine ?: emptyList())
            .filter { it.title.isNotBlank() }   // nothing to identify → draw nothing
            .take(2)
        // Clash checks run only on proposed dates; on other days no chip is tagged.
        for (e in days) {
            val clashing = isEventDate && clashes(e)
            val titleColor = when {
                // Events with an owner get an outlined chip in the text colour. The rest get a
                // filled chip in the event's colour.
                e.owner != null -> colors.text
                else -> readableOn(Color.White, e.colourFor(colors.accent))
            }
            Text(
                text = e.title,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                    .then(
                        if (e.owner != null)
                            Modifier.border(1.dp, colors.muted, RoundedCornerShape(4.dp))
                        else Modifier.background(e.colourFor(colors.accent))
                    )
                    .padding(horizontal = 2.dp),
                color = titleColor,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = body,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Only the day's first clashing event gets the CLASH tag.
            if (clashing && e == mine?.firstOrNull { isEventDate && clashes(it) }) {
                // The first clash is looked up in the whole list, including blank-titled events.
                // If that one has no chip, no tag is shown.
                Text(
                    text = "CLASH",
                    color = colors.danger,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    letterSpacing = 0.4.sp,
                )
            }
        }
        // If there are more than two events, say how many are left over.
        val extra = (mine?.size ?: 0) - 2
        // This counts every event in mine, including blank-titled ones that got no chip. With 5
        // events, one of them blank, two chips show with "+3".
        if (extra > 0) {
            Text(
                text = "+$extra",
                color = colors.muted,
                fontSize = 8.5.sp,
                fontFamily = body,
            )
        }
    }
}
