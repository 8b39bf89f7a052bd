/*
 * Builds the sheet that asks how a repeat on a late day of the month should behave in months too
 * short for it, plus a compact note that shows the chosen policy afterwards. Both turn a base rule
 * string and a MissingDayPolicy into a full rule through withPolicy (or a caller's dslForPolicy),
 * evaluate it with previewOccurrences, and draw the first dates with DateStrip. The dialog keeps
 * no state of its own: the selected policy comes in as a parameter and a row tap reports through
 * onChoose. The caller must pass the new policy back for the highlight and the footer rule to
 * change. "Use this" and dismissing from outside both only call onDismiss.
 */
package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.example.cal.RuleFactory
import com.example.cal.dates
import com.example.cal.enums.MissingDayPolicy
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

// Only days 29 to 31 can be missing from some month.
fun dayCanOutrunAMonth(day: Int): Boolean = day >= 29

// The first dates the rule produces from the anchor, or none if the rule
// cannot be parsed or evaluated.
fun previewOccurrences(dsl: String, anchor: LocalDate, count: Int = 4): List<LocalDate> {
    // Any exception while parsing is caught, and a null rule is handled the same way, so a bad
    // rule string gives an empty preview instead of a failure.
    val rule = runCatching { RuleFactory.getRuleForString(dsl, anchor) }.getOrNull() ?: return emptyList()
    return runCatching {
        // The search runs for 30 months after the anchor; an anchor of 31 January 2024 searches up
        // to 31 July 2026. A null result counts as no dates, and take(count) keeps the first four
        // by default once the whole window has been evaluated.
        rule.occurrencesBetween(anchor, anchor.plus(DatePeriod(months = 30)))?.dates ?: emptyList()
    }.getOrDefault(emptyList()).take(count)
}

// A policy is applied by appending its suffix to the rule.
fun withPolicy(baseDsl: String, policy: MissingDayPolicy): String =
    baseDsl + MissingDayPolicy.suffixFor(policy)

/**
 * The NEXT note's offset is day minus 28, measured from a 28-day February, so day 31 reads as 3
 * days later and day 29 as 1 day later.
 */
private fun monthdayChoices(day: Int): List<Choice> = listOf(
    Choice(MissingDayPolicy.SKIP, "Skip that month", "What other calendars do."),
    Choice(MissingDayPolicy.CLAMP, "Use the month's last day", "Every month, pulled back to the end."),
    Choice(MissingDayPolicy.NEXT, "Keep counting into the next month",
        "February ends at 28, so the ${ordinalText(day)} is ${day - 28} days later."),
)

/**
 * These texts are fixed for a yearly rule on 29 February, so the function takes no day argument.
 */
private fun yeardateChoices(): List<Choice> = listOf(
    Choice(MissingDayPolicy.SKIP, "Only in leap years", "Once every four years."),
    Choice(MissingDayPolicy.CLAMP, "28 February", "Keeps it in February every year."),
    Choice(MissingDayPolicy.NEXT, "1 March", "How the law counts a birthday in England."),
)

/**
 * Asks what a repeating event on a day that some months lack should do in
 * those months, previewing the dates each choice gives.
 */
@Composable
fun ShortMonthChoiceDialog(
    baseDsl: String,
    anchorDate: LocalDate,
    day: Int,
    selected: MissingDayPolicy,
    yearly: Boolean,
    dslForPolicy: (MissingDayPolicy) -> String = { withPolicy(baseDsl, it) },
    onChoose: (MissingDayPolicy) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // The list is rebuilt only when day or yearly changes. yearly takes precedence over day, so a
    // yearly dialog always shows the three February choices.
    val choices = remember(day, yearly) { if (yearly) yeardateChoices() else monthdayChoices(day) }
    // Text inside the dialog is excluded from any surrounding text selection.
    DisableSelection {
        // A dismiss request from outside calls the same onDismiss as the "Use this" button, so
        // both paths close the dialog the same way.
        Dialog(onDismissRequest = onDismiss) {
            HelpLayer(
                Modifier.fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(17.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(17.dp)),
                "repeat.short-month",
                true,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().helpTopic("repeat.short-month").padding(17.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    Text(
                        if (yearly) "29 February only exists in leap years" else shortMonthHeadline(day),
                        color = colors.text,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        fontFamily = LocalHeaderFontFamily.current,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                    )
                    Text(
                        if (yearly) "What should happen in the other three?" else "What should happen in those months?",
                        color = colors.muted,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    // Each row previews the rule built from its own policy, not from the selected
                    // one, so every option shows the dates it would produce. These evaluations are
                    // not remembered and rerun whenever this block recomposes.
                    choices.forEach { choice ->
                        val isSelected = choice.policy == selected
                        val dates = previewOccurrences(dslForPolicy(choice.policy), anchorDate)
                        // A tap only reports the policy. The highlight moves once the caller
                        // recomposes the dialog with that policy as selected.
                        ChoiceRow(choice, isSelected, dates, onClick = { onChoose(choice.policy) })
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the full rule string for the currently selected policy. The weight
                        // lets it fill the space to the left of the button.
                        Text(
                            dslForPolicy(selected),
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                        )
                        // This does not call onChoose, because the row tap has already reported
                        // the choice; it only closes the dialog.
                        Text(
                            "Use this",
                            color = colors.surface,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .background(colors.accent, RoundedCornerShape(9.dp))
                                .clickable(onClick = onDismiss)
                                .padding(horizontal = 16.dp, vertical = 7.dp),
                        )
                    }
                }
            }
        }
    }
}

private fun shortMonthHeadline(day: Int): String {
    // The count is used only in the 31 case: April, June, September, November and February lack a
    // 31st, which gives five.
    val shortMonths = when (day) {
        30 -> 1
        31 -> 5
        else -> 1
    }
    // Day 29, and any other value, falls through to the leap-year headline.
    return when (day) {
        30 -> "February has no 30th"
        31 -> "$shortMonths months have no 31st"
        else -> "February only reaches 29 in a leap year"
    }
}

/**
 * A single option card made of a radio-style circle, the name, an optional DEFAULT badge, the note
 * and the date preview. The whole card is the click target.
 */
@Composable
private fun ChoiceRow(choice: Choice, isSelected: Boolean, dates: List<LocalDate>, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // A selected card gets a 1.5dp accent border, and any other card gets a 1dp border in the
    // plain border colour.
    Column(
        modifier = Modifier.fillMaxWidth()
            .border(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) colors.accent else colors.border,
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(16.dp)
                    .border(1.5.dp, if (isSelected) colors.accent else colors.faint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The inner dot is drawn only for the selected card, which gives the filled-radio
                // look.
                if (isSelected) Box(Modifier.size(9.dp).background(colors.accent, CircleShape))
            }
            Text(
                choice.name,
                color = colors.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 9.dp),
            )
            // The badge marks SKIP whether or not it is the selected option.
            if (choice.policy == MissingDayPolicy.SKIP) {
                Text(
                    "DEFAULT",
                    color = colors.muted,
                    fontSize = 9.sp,
                    modifier = Modifier.border(1.dp, colors.faint, RoundedCornerShape(20.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
        // The 25dp indent equals the 16dp circle plus the 9dp start padding of the name, so the
        // note and the dates line up under the name.
        Text(
            choice.note,
            color = colors.muted,
            fontSize = 11.5.sp,
            modifier = Modifier.padding(start = 25.dp),
        )
        DateStrip(dates, Modifier.padding(start = 25.dp, top = 5.dp))
    }
}

/**
 * A row of date chips, each with the month abbreviation above the day number.
 */
@Composable
fun DateStrip(dates: List<LocalDate>, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    // With no dates, the caller's modifier goes on the placeholder text, so indents such as
    // ChoiceRow's still apply.
    if (dates.isEmpty()) {
        Text("No dates", color = colors.faint, fontSize = 11.sp, modifier = modifier)
        return
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip has weight 1f, so four dates split the width left after the 5dp gaps into four
        // equal chips.
        dates.forEach { date ->
            Column(
                modifier = Modifier.weight(1f)
                    .border(1.dp, colors.divider, RoundedCornerShape(7.dp))
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    monthAbbr3(date.monthNumber).uppercase(),
                    color = colors.muted, fontSize = 9.sp, textAlign = TextAlign.Center,
                )
                Text(
                    date.dayOfMonth.toString(),
                    color = colors.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Describes the chosen policy with a preview of the dates it gives; shows a
 * "Change" action when [onClick] is given.
 */
@Composable
fun ShortMonthNote(
    policy: MissingDayPolicy,
    day: Int,
    baseDsl: String,
    anchorDate: LocalDate,
    fromFeed: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    // There is no else branch, so this when must cover every MissingDayPolicy value for the code
    // to compile.
    val body = when (policy) {
        MissingDayPolicy.SKIP -> "Skips the months without ${aDayLabel(day)}."
        MissingDayPolicy.CLAMP -> "Uses the month's last day where it is shorter."
        MissingDayPolicy.NEXT -> "Keeps counting into the next month where it is shorter."
    }
    // The leading space lets this sentence be appended straight after the body text.
    val provenance = if (fromFeed) " Set by the calendar this came from." else ""
    Column(
        modifier = Modifier.fillMaxWidth()
            .helpTopic("repeat.short-month")
            .border(1.dp, colors.divider, RoundedCornerShape(11.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                body + provenance, color = colors.muted, fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            if (onClick != null) {
                Text(
                    "Change", color = colors.accent, fontWeight = FontWeight.Bold, fontSize = 11.5.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // The preview always uses withPolicy. The dialog can take a custom dslForPolicy, but this
        // note cannot.
        DateStrip(previewOccurrences(withPolicy(baseDsl, policy), anchorDate))
    }
}

/**
 * Only days 29 to 31 get a numbered label; any other day reads as "that day".
 */
private fun aDayLabel(day: Int): String = when (day) {
    29 -> "a 29th"
    30 -> "a 30th"
    31 -> "a 31st"
    else -> "that day"
}
