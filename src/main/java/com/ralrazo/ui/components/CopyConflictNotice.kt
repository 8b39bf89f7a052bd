/*
 * Draws the parts of an event's page that tell about other calendars: one line for each unresolved
 * conflict between the event and a copy of it elsewhere, a dialog asking how to settle one
 * conflict, and lines naming partners whose calendars also show the event. CopyConflictNotices
 * gets its host from a composition local, builds the event's own field values once, and compares
 * them with each conflict's values to make the summaries. Which dialog is open is kept as
 * remembered state holding the conflict's copy key, not the conflict itself. Choosing or deferring
 * clears that state before the decision goes to the host.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventCopy
import com.ralrazo.data.FieldDifference
import com.ralrazo.data.changeSummary
import com.ralrazo.data.differencesBetween
import com.ralrazo.ics.SourceFields
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.adaptive.clickable

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import com.ralrazo.ui.new_event.LocalMemberNames

/** The host that reports and resolves copy conflicts; null where none is provided. */
val LocalCopyConflicts = staticCompositionLocalOf<CopyConflictHost?> { null }

/**
 * The conflict lines for [event], one per conflicting copy, and the dialog for the conflict
 * currently being asked about.
 */
@Composable
fun CopyConflictNotices(event: EventSeries, modifier: Modifier = Modifier) {
    // With no host provided, nothing is drawn and nothing is remembered, because this return comes
    // before the remember call below.
    val host = LocalCopyConflicts.current ?: return
    val conflicts = host.conflictsFor(event.id)
    if (conflicts.isEmpty()) return

    // The event's fields are read once here and shared by every line's comparison and by the
    // dialog, so all of them compare against the same values.
    val ours = SourceFields.of(event)
    // The conflict whose dialog is open, keyed by its copy rather than held directly.
    var asking by remember(event.id) { mutableStateOf<Pair<String, String>?>(conflicts.first().key()) }
    // The key is looked up in the current list. If the conflict being asked about has left the
    // list, open is null and the dialog closes even though asking still holds the old key. For
    // example, asking = ("s1", "r1") against a list holding only ("s2", "r2") gives null.
    val open = conflicts.firstOrNull { it.key() == asking }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // There is one line per conflict, in the host's order. Tapping any line puts its key in
        // asking, which replaces whichever dialog was open.
        for (conflict in conflicts) {
            // The differences are recomputed on each recomposition. The host's describeRule is
            // passed through so that repeat rules can be turned into text for the summary.
            val diffs = differencesBetween(ours, conflict.theirs, host.describeRule)
            ConflictWaitingLine(
                calendar = host.calendarLabel(conflict.copy),
                summary = changeSummary(diffs),
                onChoose = { asking = conflict.key() },
            )
        }
    }

    // The dialog is composed beside the Column, not inside it. Both callbacks set asking to null
    // before calling the host, so the dialog closes even if the conflict stays in the host's list.
    if (open != null) CopyConflictDialog(
        itemName = event.title,
        ours = ours,
        conflict = open,
        calendar = host.calendarLabel(open.copy),
        canPutBack = host.canPutBack(open, ours),
        onChoose = {
            asking = null
            host.resolve(open, it)
        },
        onDecideLater = {
            asking = null
            host.decideLater()
        },
        describeRule = host.describeRule,
        position = host.position(event.id),
    )
}

/**
 * A conflict is identified by its copy's source id and remote id. If two conflicts share a copy,
 * they share a key, and firstOrNull above picks the earlier one.
 */
private fun CopyConflict.key() = copy.sourceId to copy.remoteId

/**
 * One line telling that a conflict is waiting and on which calendar; tapping it opens the choice.
 */
@Composable
internal fun ConflictWaitingLine(calendar: String, summary: String, onChoose: () -> Unit) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The whole row is a single button. clip comes before background so the fill is rounded, and
    // clickable comes before padding so the padded area also responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(11.dp)).background(c.accentBg)
            .clickable(role = Role.Button, onClick = onChoose)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no content description, so accessibility services read only the texts in
        // the row.
        Icon(Icons.AutoMirrored.Filled.CallSplit, null, Modifier.size(16.dp), tint = c.accent)
        // weight(1f) gives this column whatever width the icons and "Choose" leave over, so a long
        // summary wraps instead of pushing the trailing items out of the row.
        Column(Modifier.weight(1f)) {
            // The calendar label is uppercased into the heading; for example, a calendar labelled
            // "Work" gives "CHANGED ON WORK".
            Text(
                "CHANGED ON ${calendar.uppercase()}", color = c.accent,
                fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = font, letterSpacing = 1.2.sp,
            )
            Text(summary, color = c.text, fontSize = 13.sp, fontFamily = font, lineHeight = 18.sp)
        }
        Text("Choose", color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = font)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = c.accent)
    }
}

/**
 * Asks how to settle [conflict]: take the other calendar's version, put Calendite's version back
 * (only when [canPutBack]), make two events, or decide later. [position], when given, is shown
 * above the title.
 */
@Composable
fun CopyConflictDialog(
    itemName: String,
    ours: SourceFields,
    conflict: CopyConflict,
    calendar: String,
    canPutBack: Boolean,
    onChoose: (ConflictChoice) -> Unit,
    onDecideLater: () -> Unit,
    describeRule: (String, LocalDate) -> String = { _, _ -> "" },
    position: String? = null,
) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The dialog computes its own differences from ours and conflict.theirs. Because of this, it
    // can be shown on its own, as the preview does. The default describeRule ignores its arguments
    // and returns blank text.
    val diffs = differencesBetween(ours, conflict.theirs, describeRule)

    // This keeps the dialog's texts from being selectable when the dialog is placed inside a
    // selection container.
    DisableSelection {
        // Dismissing the dialog, by back or by a tap outside, takes the same path as the Decide
        // Later button.
        Dialog(onDismissRequest = onDecideLater) {
            // The width is fixed at 320dp. verticalScroll comes before padding, so the padding
            // scrolls with the content when a long table is taller than the window.
            Column(
                modifier = Modifier.width(320.dp)
                    .clip(RoundedCornerShape(16.dp)).background(c.surface)
                    .border(1.dp, c.border, RoundedCornerShape(16.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                // The position line is optional and uppercased, and is shown above the "changed
                // on" heading.
                if (position != null) Text(
                    position.uppercase(), Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = c.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    fontFamily = font, letterSpacing = 1.sp, textAlign = TextAlign.Center,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Filled.CallSplit, null, Modifier.size(13.dp), tint = c.accent)
                    Text(
                        "CHANGED ON ${calendar.uppercase()}", color = c.accent,
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                        fontFamily = font, letterSpacing = 1.2.sp,
                    )
                }
                Text(
                    "Which Version?", Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    fontFamily = font, textAlign = TextAlign.Center,
                )
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = c.accent, fontWeight = FontWeight.Bold)) { append(itemName) }
                        // A copy on the phone is described as "your phone"; any other copy is
                        // described by its calendar label.
                        append(" was changed on ${if (conflict.copy.isPhone) "your phone" else calendar}. ")
                        append("Calendite still shows its own version until you choose.")
                    },
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = c.text, fontSize = 14.sp, fontFamily = font,
                    textAlign = TextAlign.Center, lineHeight = 21.sp,
                )

                DifferenceTable(
                    calendar = calendar,
                    differences = diffs,
                    modifier = Modifier.padding(top = 14.dp),
                )

                // Explains why putting Calendite's version back isn't offered.
                if (!canPutBack) Text(
                    cannotPutBackReason(conflict.copy, calendar),
                    Modifier.fillMaxWidth().padding(top = 12.dp)
                        .clip(RoundedCornerShape(9.dp)).background(c.surface2)
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    color = c.muted, fontSize = 11.5.sp, fontFamily = font,
                    textAlign = TextAlign.Center, lineHeight = 17.sp,
                )

                Column(
                    Modifier.fillMaxWidth().padding(top = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Taking the other calendar's version is always offered, and it is the only
                    // filled button. Its label says it changes the app's own event.
                    DialogButton(
                        label = "Edit Calendite Event",
                        background = c.accent, contentColour = c.surface,
                        onClick = { onChoose(ConflictChoice.TakeTheirs) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Putting the app's version back is offered only when canPutBack is true.
                    // Otherwise the reason text above stands in its place.
                    if (canPutBack) DialogButton(
                        label = "Edit Event on $calendar",
                        background = Color.Transparent, contentColour = c.accent,
                        onClick = { onChoose(ConflictChoice.KeepOurs) },
                        modifier = Modifier.fillMaxWidth(), borderColour = c.accent,
                    )
                    // Making two events is always offered and hands ConflictChoice.Split to
                    // onChoose.
                    DialogButton(
                        label = "Make Two Events",
                        background = Color.Transparent, contentColour = c.accent,
                        onClick = { onChoose(ConflictChoice.Split) },
                        modifier = Modifier.fillMaxWidth(), borderColour = c.accent,
                    )
                    // This button calls onDecideLater directly and never reaches onChoose, so
                    // deferring produces no ConflictChoice.
                    DialogButton(
                        label = "Decide Later",
                        background = Color.Transparent, contentColour = c.muted,
                        onClick = onDecideLater,
                        modifier = Modifier.fillMaxWidth(), borderColour = c.border,
                    )
                }
            }
        }
    }
}

/** The differing fields of the two versions side by side. */
@Composable
private fun DifferenceTable(calendar: String, differences: List<FieldDifference>, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current

    // Label is a local composable that captures the table's colors and font, so the header cells
    // and the field-name cells share one style. Labels are centred unless align says otherwise.
    @Composable
    fun Label(text: String, modifier: Modifier, align: TextAlign = TextAlign.Center) {
        Text(
            text.uppercase(),
            modifier = modifier,
            color = c.muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font, letterSpacing = 1.sp,
            textAlign = align,
        )
    }

    val shape = RoundedCornerShape(9.dp)
    // The same shape is used for the clip and the border, so the fill and the outline meet at the
    // corners.
    Column(modifier.fillMaxWidth().clip(shape).background(c.bg).border(1.dp, c.border, shape)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
            // This blank header cell takes the field-name column's width, so the two version
            // headings sit above their values.
            Label("", Modifier.width(LabelWidth))
            Label("Calendite", Modifier.weight(1f))
            Label(calendar, Modifier.weight(1f))
        }
        // Each row is preceded by a divider, so no divider follows the last row. With no
        // differences, only the header row is shown.
        for (difference in differences) {
            HorizontalDivider(thickness = 1.dp, color = c.divider)
            Row(Modifier.padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Label(difference.field, Modifier.width(LabelWidth), TextAlign.Start)
                Text(
                    difference.ours, Modifier.weight(1f), color = c.text,
                    fontSize = 12.5.sp, fontFamily = font, textAlign = TextAlign.Center, lineHeight = 17.sp,
                )
                // The other calendar's value is drawn in the accent color and bold, marking it as
                // the side that changed.
                Text(
                    difference.theirs, Modifier.weight(1f), color = c.accent,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = font,
                    textAlign = TextAlign.Center, lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * The reason depends only on whether the copy is on the phone. Any other copy gets the sentence
 * naming its calendar label.
 */
private fun cannotPutBackReason(copy: EventCopy, calendar: String) =
    if (copy.isPhone)
        "Calendite can’t change how an event repeats on your phone, so it can’t put the phone back."
    else
        "Calendite can’t change events on this ${calendar} calendar, so it can’t put it back."

/** The first column's width, shared by the labels and every row beneath them. */
private val LabelWidth = 48.dp

/**
 * In this preview, the other version is a data-class copy of ours with only the time changed from
 * 11:00 to 12:15, and canPutBack is true, so all four buttons show.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun CopyConflictDialog_Preview() {
    val tea = EventSeries(
        id = "tea", title = "Tea with Gran",
        startAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 10), LocalTime(11, 0)),
        endAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 10), LocalTime(11, 0)),
        startDate = LocalDate(2026, 10, 10),
    )
    val ours = SourceFields.of(tea)
    val conflict = CopyConflict(
        eventId = "tea",
        copy = EventCopy("calendarsync:microsoft:someone@mail.example:cal", "Calendar", "o1"),
        theirs = ours.copy(time = LocalTime(12, 15)),
    )
    // Only the colors are provided here, so the body font comes from its composition local's
    // default.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
    ) {
        CopyConflictDialog(
            itemName = tea.title, ours = ours, conflict = conflict,
            calendar = "Outlook", canPutBack = true,
            onChoose = {}, onDecideLater = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConflictWaitingLine_Preview() {
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
    ) {
        // The summary is written out by hand here instead of being built by changeSummary.
        ConflictWaitingLine(calendar = "Outlook", summary = "changed it to 12:15 from 11:00") {}
    }
}

/**
 * One line for each partner whose calendar [event] is put on, so the page says whose calendars it
 * also shows on. Members without a known name are left out; with nobody to name nothing is shown.
 */
@Composable
fun PartnerCalendarNotices(event: EventSeries, modifier: Modifier = Modifier) {
    val names = LocalMemberNames.current
    // Members missing from the names map are dropped, and the names are sorted, so the order of
    // the lines does not depend on the order of onCalendarOf. Two members with the same name give
    // two identical lines.
    val shownOn = event.onCalendarOf.mapNotNull { names[it] }.sorted()
    // When nobody can be named, the function returns before reading the colors or the font, and
    // draws nothing.
    if (shownOn.isEmpty()) return
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (name in shownOn) {
            Text("Also on $name's calendar.", color = colors.muted, fontSize = 12.sp, fontFamily = font)
        }
    }
}
