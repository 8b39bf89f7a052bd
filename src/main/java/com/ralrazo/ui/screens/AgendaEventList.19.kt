package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.map_pin
import com.ralrazo.CalendarColors
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import org.jetbrains.compose.resources.painterResource

/**
 * Unspecified leaves the line height to the text style in effect.
 */
private val CompactMetaLineHeight = TextUnit.Unspecified

/** The time label with its countdown, then the event's place with a pin.
 *  The place is omitted when it is missing or blank. */
@Composable
private fun FlowRowScope.CompactAgendaPlace(
    event: EventSeries, date: LocalDate, instance: EventInstance, dueIn: DueIn,
    key: OccurrenceKey, colors: CalendarColors, inter: FontFamily,
) {
    val clockZone = LocalClockZone.current
    WhenWithCountdown(whenLabel(event, date, clockZone, instance.time), dueIn, annotationOwner = key)
    // The return comes after the countdown, so the time label always shows; a blank place counts
    // as missing.
    val place = event.location?.displayText?.takeIf { it.isNotBlank() } ?: return
    Row(
        modifier = Modifier.annotationPart("place", key),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The pin has no content description because the place text beside it carries the meaning.
        Icon(
            painter = painterResource(Res.drawable.map_pin),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.faint
        )
        // A long place is cut to one ellipsised line.
        Text(
            text = place, color = colors.muted, fontSize = 12.sp, fontFamily = inter,
            lineHeight = CompactMetaLineHeight, overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/** The event's tag chips, preceded by a choose chip when a choice is needed.
 *  Only the first tag takes an annotation. */
@Composable
private fun FlowRowScope.CompactAgendaTags(
    needsChoice: Boolean, tags: List<EventTag>, theme: ThemeColourTransformer.Theme,
    key: OccurrenceKey,
) {
    if (needsChoice) ChooseChip(modifier = Modifier.helpTopic("list.choose"))
    tags.forEachIndexed { index, tag ->
        TagChip(tag.name, tag.colourForTheme(theme), compact = true,
            modifier = if (index == 0) Modifier.annotationPart("tag", key) else Modifier)
    }
}

@Composable
private fun RowScope.CompactCloseGlyph(colors: CalendarColors, inter: FontFamily) {
    Text("×", color = colors.faint, fontSize = 15.sp, fontFamily = inter)
}

@Composable
private fun RowScope.TimesCloseGlyph(colors: CalendarColors, inter: FontFamily) {
    Text("×", color = colors.faint, fontSize = 15.sp, fontFamily = inter)
}

/**
 * One time chip per instance, flagging the next one and those already past at now.
 */
@Composable
private fun FlowRowScope.TimesAgendaInstances(
    item: DayAgendaItem.Times, anyLeft: Boolean, next: EventInstance, now: LocalDateTime,
    onOpen: (EventInstance) -> Unit
) {
    // An instance is marked next only while anyLeft holds, so once none remain, next highlights
    // nothing even if its key matches.
    item.instances.forEach { instance ->
        val isNext = anyLeft && instance.key == next.key
        val passed = instance.isPast(now)
        // Keying on onOpen and instance keeps the same click lambda across recompositions, so
        // TimeChip gets a new one only when either of them changes.
        val open = remember(onOpen, instance) { { onOpen(instance) } }
        TimeChip(instance, isNext, passed, open)
    }
}
