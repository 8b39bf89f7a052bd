/*
 * Three small time-picker composables: a segmented pill that picks the clock mode, a centred line
 * giving an instant's wall-clock time in another zone with a note when the date differs, and a
 * tappable underlined zone label with a dropdown icon. Each one reads its colours and font from
 * composition locals and tags itself with a help topic.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull

import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

@Composable
internal fun ClockModePill(mode: ClockMode, onChange: (ClockMode) -> Unit) {
    // The selected index is the mode's ordinal, which matches its position in entries, so labels,
    // index and callback stay aligned; remember keeps the same callback across recompositions
    // until onChange changes.
    SegmentedPill(
        options = ClockMode.entries.map { it.label },
        selectedIndex = mode.ordinal,
        // Maps the selected segment index back to its clock mode.
        onSelectionChange = remember(onChange) { { i: Int -> onChange(ClockMode.entries[i]) } },
        modifier = Modifier.fillMaxWidth().helpTopic("time.mode"),
    )
}

@Composable
internal fun OtherClockLine(view: OtherZoneView, mine: Boolean, uses12Hour: Boolean) {
    val c = LocalCalendarColors.current
    // The instant is converted into the zone's own local date and time, which can fall on a
    // different date from the one shown.
    val there = view.instant.toLocalDateTime(view.borderZone)
    // Days from the shown date to the zone's date: shown the 5th and there the 6th gives 1, so ",
    // the next day" is added. Any positive value reads as next day and any negative value as the
    // day before.
    val dayOffset = view.shownDate.daysUntil(there.date)
    val text = buildAnnotatedString {
        append(if (mine) "Your Time: " else "Their Time: ")
        withStyle(
            SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)
        ) {
            append(there.time.formatClockDigits(uses12Hour))
            val suffix = there.time.periodSuffixOrNull(uses12Hour)
            // The suffix is appended only when periodSuffixOrNull returns one, and it stays inside
            // the bold span with the digits.
            if (suffix != null) append(" $suffix")
        }
        append(" ${zoneDesignation(view.borderZone, view.instant)}")
        if (dayOffset > 0) append(", the next day")
        else if (dayOffset < 0) append(", the day before")
    }
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().helpTopic("time.your-time")
            .testTag("OtherClockLine"),
        color = c.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun ZoneButton(zoneId: String, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        Modifier.helpTopic("time.zone")
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag("ChooseZone"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            zoneId,
            Modifier.weight(1f, fill = false),
            color = c.accent,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            textDecoration = TextDecoration.Underline,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(Icons.Outlined.ExpandMore, "Choose time zone", Modifier.size(14.dp), c.accent)
    }
}
