package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

fun RepeatSheetState.withAnalysedSmartRule(
    dsl: String,
    plain: String,
    manualRows: ManualRows? = null,
): RepeatSheetState =
    copy(
        dsl = dsl,
        plainLines = plainLines(plain),
        isManual = false,
        smartShortMonthPrompt = analysedShortMonthPrompt(dsl),
    ).withManualRowsIfAny(manualRows, dsl)

fun RepeatSheetState.withChosenSmartShortMonthPolicy(
    prompt: SmartShortMonthPrompt,
    dsl: String,
    plain: String,
    manualRows: ManualRows? = null,
): RepeatSheetState =
    copy(
        dsl = dsl,
        plainLines = plainLines(plain),
        isManual = false,
        smartShortMonthPrompt = prompt,
    ).withManualRowsIfAny(manualRows, dsl)

private fun RepeatSheetState.withManualRowsIfAny(
    rows: ManualRows?,
    dsl: String,
): RepeatSheetState {
    if (rows == null) return this
    // When the rows cannot be applied, the state without them is kept.
    return withManualRowsFrom(rows, dsl) ?: this
}

internal fun analysedShortMonthPrompt(dsl: String): SmartShortMonthPrompt? {
    val fullDsl = dsl.trim()
    val sourceClause = analysedPositiveSourceClause(fullDsl) ?: return null
    val candidate = analysedShortMonthCandidate(sourceClause) ?: return null
    // Requiring exactly one occurrence means the later replaceFirst in smartShortMonthDsl edits
    // the same piece that was analysed. With zero or several matches, no prompt is offered.
    if (occurrenceCount(fullDsl, candidate.dsl) != 1) return null
    return SmartShortMonthPrompt(
        fullDsl = fullDsl,
        ambiguousDsl = candidate.dsl,
        monthDay = candidate.day,
        yearly = candidate.yearly,
    )
}

internal fun selectedSmartShortMonthPolicy(dsl: String, prompt: SmartShortMonthPrompt): MissingDayPolicy =
    when {
        // NEXT and CLAMP are found by the policy-tagged snippet. When neither is present, the bare
        // ambiguous piece stands, which was analysed as SKIP.
        dsl.contains(withPolicy(prompt.ambiguousDsl, MissingDayPolicy.NEXT)) -> MissingDayPolicy.NEXT
        dsl.contains(withPolicy(prompt.ambiguousDsl, MissingDayPolicy.CLAMP)) -> MissingDayPolicy.CLAMP
        else -> MissingDayPolicy.SKIP
    }

/**
 * A blank summary yields no lines rather than a single empty line.
 */
private fun plainLines(plain: String): List<String> = if (plain.isBlank()) emptyList() else plain.split("\n")

// Attach the user's short-month policy choice back onto the ambiguous monthday/yeardate piece.
fun smartShortMonthDsl(prompt: SmartShortMonthPrompt, policy: MissingDayPolicy): String {
    val replacement = withPolicy(prompt.ambiguousDsl, policy)
    return prompt.fullDsl.replaceFirst(prompt.ambiguousDsl, replacement)
}

private fun analysedPositiveSourceClause(dsl: String): String? {
    // Manual dates are stripped and one enclosing brace group is removed before splitting, so only
    // top-level smart clauses are counted.
    val topLevelClauses = splitTopLevel(unwrapWholeDslGroup(ManualDates.strip(dsl)))
    // Only a single positive clause qualifies. With two or more, it is unclear which one the
    // choice applies to.
    return topLevelClauses
        .filter { it.isPositiveSmartSourceClause() }
        .singleOrNull()
}

/**
 * Pieces are split on the "__&__" joiner. singleOrNull gives no candidate when none or more than
 * one piece needs a short-month choice.
 */
private fun analysedShortMonthCandidate(sourceClause: String): AnalysedShortMonthCandidate? =
    sourceClause
        .split("__&__")
        .map { it.trim() }
        .mapNotNull { toAnalysedShortMonthCandidate(it) }
        .singleOrNull()

private fun toAnalysedShortMonthCandidate(clause: String): AnalysedShortMonthCandidate? {
    // A monthday that already carries a non-SKIP policy fails takeIf and falls through to the
    // yeardate parse instead of returning.
    parseMonthdayComposerState(clause)?.takeIf { it.policy == MissingDayPolicy.SKIP }?.let { monthday ->
        if (!monthdayNeedsShortMonthChoice(monthday.dayFrom, monthday.day)) return null
        return AnalysedShortMonthCandidate(
            dsl = buildMonthdayDsl(monthday.copy(policy = MissingDayPolicy.SKIP), hasGaps = false).dsl,
            day = monthday.day,
            yearly = false,
        )
    }
    parseYeardateComposerState(clause)?.let { yeardate ->
        if (yeardate.policy != MissingDayPolicy.SKIP) return null
        // Among yearly dates, only 29 Feb can be missing in some years.
        if (yeardate.day != 29 || yeardate.month != "Feb") return null
        return AnalysedShortMonthCandidate(
            dsl = "29Feb",
            day = 29,
            yearly = true,
        )
    }
    return null
}

/**
 * Braces are removed only when the first "{" closes at the last character. For example, "{a}&{b}"
 * is returned unchanged, while "{a & {b}}" becomes "a & {b}".
 */
private fun unwrapWholeDslGroup(dsl: String): String {
    val text = dsl.trim()
    if (!text.startsWith("{") || !text.endsWith("}")) return text
    var depth = 0
    text.forEachIndexed { index, ch ->
        when (ch) {
            '{' -> depth++
            '}' -> {
                depth--
                if (depth == 0 && index != text.lastIndex) return text
            }
        }
    }
    return text.substring(1, text.lastIndex).trim()
}

private fun String.isPositiveSmartSourceClause(): Boolean =
    isNotEmpty() && !startsWith("!") && !startsWith("LIMIT(")

private fun occurrenceCount(text: String, snippet: String): Int {
    var count = 0
    var start = text.indexOf(snippet)
    // Matches are counted without overlap, because the search resumes after the end of each match.
    while (start >= 0) {
        count++
        start = text.indexOf(snippet, start + snippet.length)
    }
    return count
}

@Composable
private fun OneRuleHeading(eventTitle: String, from: LocalDate) {
    val c = LocalCalendarColors.current
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        val label = eventTitle.ifBlank { "New event" }
        Text(
            "$label · from ${from.day} ${monthAbbr3(from.month.number)} ${from.year}",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = c.faint,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        RepeatSheetTitle("Add Rule", modifier = Modifier.helpTopic("screen.add-rule"))
    }
}

@Composable
private fun SmartShortMonthChoiceModal(
    prompt: SmartShortMonthPrompt,
    onDone: (SmartShortMonthPrompt, MissingDayPolicy) -> Unit,
    onCancel: () -> Unit,
) {
    val policies = listOf(MissingDayPolicy.SKIP, MissingDayPolicy.NEXT, MissingDayPolicy.CLAMP)
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Short months") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(prompt.monthDay.ordinal() + " is missing in February or April.")
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                Color.Black.copy(alpha = 0.18f),
                                RoundedCornerShape(8.dp)
                                ).padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    policies.forEach { policy ->
                        val on = policy == selectedSmartShortMonthPolicy(prompt.fullDsl, prompt)
                        TextButton(
                            onClick = { onDone(prompt, policy) },
                            modifier = Modifier.weight(1f),
                            colors =
                                ButtonDefaults.textButtonColors(
                                    containerColor = if (on) LocalCalendarColors.current.accent else Color.Transparent,
                                    contentColor = if (on) Color.Black else Color.White,
                                    ),
                        ) {
                            Text(
                                policy.label,
                                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}

private val MissingDayPolicy.label: String
    inline get() =
        when (this) {
            MissingDayPolicy.SKIP -> "skip"
            // NEXT is shown as "forward" and CLAMP as "backward".
            MissingDayPolicy.NEXT -> "forward"
            MissingDayPolicy.CLAMP -> "backward"
        }

private data class AnalysedShortMonthCandidate(
    val dsl: String,
    val day: Int,
    val yearly: Boolean,
)
