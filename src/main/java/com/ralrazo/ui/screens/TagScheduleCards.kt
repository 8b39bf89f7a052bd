/*
 * Renders the bodies of three folding cards that edit a tag's default start time and duration,
 * repeat rule and base visibility. Each card wraps its body in FoldingCard, passes a one-line
 * summary and a flag for whether that summary counts as set, and takes its open state and toggle
 * from the caller. The composables hold no state of their own: the values come in as parameters,
 * and every edit goes back out through a callback, so the caller owns all changes. The Time card
 * derives an end time from start plus duration, and the When card splits the rule string into
 * clauses for display.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plus
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.EventTimeBlock
import com.ralrazo.ui.components.FoldingCard
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.new_event.RuleRow
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.visibility.VisibilityMode
import com.ralrazo.ui.visibility.VisibilityRows
import com.ralrazo.ui.visibility.visibilityBadge
import com.example.cal.rules.utils.splitTopLevel

import kotlinx.datetime.LocalTime

/** Body of the Time card: the shared time block, the tag's start/duration summarised in
 * the header, and a Clear Time link. */
@Composable
fun TagTimeCard(
    start: LocalTime?,
    duration: Duration?,
    open: Boolean,
    onToggle: () -> Unit,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    onDurationClick: () -> Unit,
    onClear: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val is12Hour = LocalTimePickerClock.current.uses12Hour
    // End exists only when both start and duration are known; if either is missing, the end field
    // shows the placeholder and faint colour.
    val end = if (start != null && duration != null) (start + duration).time else null
    FoldingCard(
        label = "Time",
        open = open,
        onToggle = onToggle,
        summary = timeSummary(start, duration, is12Hour),
        summaryIsSet = start != null || duration != null,
    ) {
        // Unset values show "--:--" or "--" in the faint colour; once set, the end is muted and
        // the duration uses the accent. A set start passes null, leaving its colour to
        // EventTimeBlock.
        EventTimeBlock(
            startTimeText = start?.let { it.formatClockDigits(is12Hour) } ?: "--:--",
            endTimeText = end?.let { it.formatClockDigits(is12Hour) } ?: "--:--",
            durationText = duration?.toString() ?: "--",
            onStartClick = onStartClick,
            onEndClick = onEndClick,
            onDurationClick = onDurationClick,
            startPeriodSuffix = start?.let { it.periodSuffixOrNull(is12Hour) },
            endPeriodSuffix = end?.let { it.periodSuffixOrNull(is12Hour) },
            startValueColor = if (start == null) colors.faint else null,
            endValueColor = if (end == null) colors.faint else colors.muted,
            durationValueColor = if (duration == null) colors.faint else colors.accent,
        )
        // Uses the same condition as summaryIsSet, so the Clear Time link appears exactly when the
        // header shows a set summary.
        if (start != null || duration != null) {
            ClearLink("Clear Time", onClear)
        }
    }
}

/**
 * For example, clock digits "9:30" with suffix "AM" give s = "9:30 AM", and the summary becomes
 * "9:30 AM for " plus the duration's toString. A start alone gives "From 9:30 AM", a duration
 * alone gives "Lasts …", and neither gives "Not set".
 */
private fun timeSummary(start: LocalTime?, duration: Duration?, is12Hour: Boolean): String {
    // The period suffix is appended after a space only when periodSuffixOrNull returns non-null;
    // otherwise nothing is added.
    val s = start?.let { "${it.formatClockDigits(is12Hour)}${it.periodSuffixOrNull(is12Hour)?.let { p -> " $p" } ?: ""}" }
    return when {
        s != null && duration != null -> "$s for $duration"
        s != null -> "From $s"
        duration != null -> "Lasts $duration"
        else -> "Not set"
    }
}

/** Body of the When card: a No Repeat / Repeating Rules pill, a hint, and the rule's
 * clauses, each of which opens the repeat sheet through [onOpenRepeatSheet]. */
@Composable
fun TagWhenCard(
    rule: String?,
    ruleToText: (String) -> String,
    open: Boolean,
    onToggle: () -> Unit,
    onOpenRepeatSheet: () -> Unit,
    onNoRepeat: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A null rule gives an empty clause list, which the pill, hint, summary and rows below all
    // treat as no repeat.
    val clauses = rule?.let { splitTopLevel(it) }.orEmpty()
    // The summary is the first clause's text plus a count of the others. For example, three
    // clauses give "<first> +2", one clause gives only its text, and none gives "No repeat".
    FoldingCard(
        label = "When",
        open = open,
        onToggle = onToggle,
        summary = clauses.firstOrNull()?.let { firstClauseText(it, ruleToText) + if (clauses.size > 1) " +${clauses.size - 1}" else "" } ?: "No repeat",
        summaryIsSet = clauses.isNotEmpty(),
    ) {
        // The pill reflects whether clauses exist. Choosing Repeating Rules only opens the repeat
        // sheet and does not create a rule here.
        SegmentedPill(
            options = listOf("No Repeat", "Repeating Rules"),
            selectedIndex = if (clauses.isEmpty()) 0 else 1,
            onSelectionChange = { if (it == 0) onNoRepeat() else onOpenRepeatSheet() },
        )
        Text(
            text = if (clauses.isEmpty()) "New events happen once. Choose Repeating Rules to give them a pattern."
            else "New events repeat like this. Their first date comes from the day you make them.",
            modifier = Modifier.padding(top = 9.dp),
            color = colors.muted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            fontFamily = bodyFont,
        )
        if (clauses.isNotEmpty()) {
            Column(
                Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(colors.surface2, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Every row opens the same repeat sheet. A clause whose first non-blank character
                // is "!" is drawn as disabled.
                clauses.forEach { clause ->
                    RuleRow(
                        description = firstClauseText(clause, ruleToText),
                        clause = clause,
                        disabled = clause.trimStart().startsWith("!"),
                        colors = colors,
                        onClick = onOpenRepeatSheet,
                    )
                }
            }
        }
    }
}

/** The first non-blank line of the clause's description, or the clause itself. */
private fun firstClauseText(clause: String, ruleToText: (String) -> String): String =
    ruleToText(clause).lineSequence().firstOrNull { it.isNotBlank() } ?: clause

/** Body of the Visibility card: the tag's base visibility. */
@Composable
fun TagVisibilityCard(
    visibility: ViewVisibility?,
    open: Boolean,
    onToggle: () -> Unit,
    onChange: (ViewVisibility) -> Unit,
) {
    // A null visibility is shown as ALL_VISIBLE in both the badge and the rows.
    val current = visibility ?: ViewVisibility.ALL_VISIBLE
    // visibilityBadge returns the header label and a flag, and that flag is passed on as
    // summaryIsSet.
    val (label, typical) = visibilityBadge(current, VisibilityMode.Base)
    FoldingCard(
        label = "Visibility",
        open = open,
        onToggle = onToggle,
        summary = label,
        summaryIsSet = typical,
    ) {
        VisibilityRows(visibility = current, onChange = onChange)
    }
}

/** A right-aligned accent link. */
@Composable
private fun ClearLink(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // The text fills the row's width and is aligned to the end, so the link sits at the right edge
    // while the whole row is clickable.
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clickable(onClick = onClick),
        color = colors.accent,
        fontSize = 13.sp,
        textAlign = TextAlign.End,
        fontFamily = LocalBodyFontFamily.current,
    )
}
