package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.ParsedResultBox
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Section of the New Event screen that lets the user describe
 * recurrence in natural language — e.g. "every Tuesday" — and displays the
 * structured DSL result once it has been parsed.
 *
 * States:
 * - Default: the multiline input box with its submit action.
 * - Loading: shows an "Analysing…" indicator below the input.
 * - Parsed: shows the generated DSL rule and structured NL summary.
 * - Error: shows "Sorry, was unable to understand that, can you try again?"
 *   in red when [NewEventFormState.nlParseError] is true.
 */
@Composable
fun RecurrenceSection(
    state: NewEventFormState,
    onStateChange: (NewEventFormState) -> Unit,
    onSubmitRecurrence: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Held with remember, so the flag survives recomposition but resets to false whenever this
    // section leaves composition.
    var isExpanded by remember { mutableStateOf(false) }

    // Collapsed/expanded header toggle
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { isExpanded = !isExpanded }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {

    }

    // Children are spaced 12.dp apart, so the error, spinner and result box each sit 12.dp below
    // the input.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // ── NL input + submit ─────────────────────────────────────
        FormField(
            label        = "",
            value        = state.recurrenceDescription,
            onValueChange = { onStateChange(state.copy(recurrenceDescription = it, nlParseError = false)) },
            placeholder  = "e.g. every Friday except bank holidays",
            // multiline = true → multiline text box
            multiline    = true,
            minHeight    = 76.dp,
            onSubmit     = onSubmitRecurrence,
        )

        // ── Parse error message ───────────────────────────────────
        if (state.nlParseError) {
            // Editing the description resets nlParseError to false, so this message stays visible
            // only until the next keystroke. It is checked separately from the branch below, so it
            // can appear alongside the spinner or a parsed result.
            Text(
                text       = "Sorry, was unable to understand that, can you try again?",
                color      = Color(0xFFE07070),
                fontSize   = 13.sp,
                fontFamily = bodyFont,
            )
        }

        // ── Analysing indicator ───────────────────────────────────
        if (state.isParsingNl) {
            // Parsing takes precedence: while isParsingNl is true, no result box is shown even if
            // parsedDslRule is non-blank. A blank or whitespace-only rule shows neither. Editing
            // the rule writes the new value back to the form.
            ParsingBox()

        } else if (state.parsedDslRule.isNotBlank()) {
            // ── Parsed results ────────────────────────────────────
            ParsedResultBox(
                dslRule         = state.parsedDslRule,
                structuredNl    = state.structuredNl,
                onDslRuleChange = {
                    onStateChange(
                        state.copy(parsedDslRule     = it)
                    )
                },
            )
        }
    }
}

// ── Sub-composables ───────────────────────────────────────────────────────────

/** Shown while the recurrence description is being parsed. */
@Composable
private fun ParsingBox() {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The border is applied before padding, so the 14.dp padding sits inside the 4.dp border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2)
            .border(width = 4.dp, color = colors.divider)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Height 20.dp with aspectRatio(1f) gives the spinner a 20×20.dp square, centred beside
        // the label.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Small spinner using the app accent colour
            CircularProgressIndicator(
                modifier  = Modifier.height(20.dp).aspectRatio(1f),
                color     = colors.accent,
                strokeWidth = 2.dp,
            )
            Text(
                text       = "Analysing…",
                color      = colors.muted,
                fontSize   = 14.sp,
                fontFamily = bodyFont,
            )
        }
    }
}

@Preview @Composable
private fun RecurrenceSection_Preview() {
    // Colours come from LocalCalendarColors, so the preview must provide a palette before
    // rendering.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Uses a default-constructed state, rendering the section with the data class's default
        // values.
        RecurrenceSection(
            state = NewEventFormState(startDate = LocalDate(2026, 7, 20)),
            onStateChange = {},
            onSubmitRecurrence = {},
        )
    }
}
