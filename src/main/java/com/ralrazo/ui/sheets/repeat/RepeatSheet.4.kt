package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

// Smart-entry body of the repeat sheet: the describe field, the analyse action, the
// error or plain-language result, and the short-month choice dialog.
@Composable
private fun RepeatSmartBody(
    state: RepeatSheetState,
    fallbackStartDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    onRuleToNl: (String) -> String,
    availableCategories: List<String> = emptyList(),
) {
    // Colours come from the calendar theme local, so this body follows the active palette.
    val colors = LocalCalendarColors.current
    val scope = rememberCoroutineScope()
    // Start date the short-month dialog is anchored to when no Starts date is picked.
    val anchorDate = state.startDate ?: fallbackStartDate
    // Read the latest state inside the async actions, not the one captured at composition.
    val latestState by rememberUpdatedState(state)
    // True while an analysis is running; the Analyse button is disabled meanwhile.
    var analysing by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading.
        Text(
            "DESCRIBE IT",
            modifier = Modifier.padding(bottom = 9.dp).helpTopic("repeat.describe"),
            color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp,
        )

        // Free-text description of the repeat.
        BasicTextField(
            state.smartInput,
            onValueChange = { v -> onStateChange(state.copy(smartInput = v)) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .helpTopic("repeat.describe")
                    .background(colors.surface, RoundedCornerShape(10.dp)),
            textStyle = TextStyle(color = colors.text, fontSize = 14.sp, lineHeight = 21.sp),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                if (state.smartInput.isEmpty()) {
                    // The placeholder shows only while the input is empty. inner() is still drawn
                    // so the cursor stays visible.
                    Text(
                        "first Monday of every month, 10am",
                        color = colors.muted.copy(alpha = 0.8f), fontSize = 14.sp,
                    )
                }
                inner()
            },
        )

        // Analyse — parses the description and fills in the plain-language mirror.
        // Disabled while a pass runs.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .helpTopic("repeat.analyse")
                    .border(1.5.dp, colors.accent, RoundedCornerShape(9.dp))
                    .clickable(enabled = !analysing) {
                        // Set before launching so the button disables at once and a second tap
                        // cannot start an overlapping pass.
                        analysing = true
                        scope.launch {
                            try {
                                // The result is copied onto the state as it stood when the pass
                                // began, not onto any later change.
                                val current = latestState
                                // Parsing runs off the main thread. A blank result means the
                                // description wasn't understood, and it drives smartError.
                                val dsl = withContext(Dispatchers.Default) { onAnalyse(current.smartInput) }
                                // A blank rule skips the plain-language call. The empty string
                                // then leaves smartText empty, because "".lines() yields one blank
                                // line, which the filter drops.
                                val plain =
                                    if (dsl.isBlank()) "" else withContext(Dispatchers.Default) { onRuleToNl(dsl) }
                                onStateChange(
                                    current.copy(
                                        smartDsl = dsl,
                                        smartText = plain.lines().filter { it.isNotBlank() },
                                        smartError = dsl.isBlank(),
                                    ),
                                )
                            } finally {
                                // Runs on success, exception or cancellation, so the button is
                                // never left disabled.
                                analysing = false
                            }
                        }
                    }
                    .padding(11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("ANALYSE", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
        }

        // Parse error — shown when the last Analyse couldn't understand the description.
        if (state.smartError) {
            Text("Couldn't understand that. Try rephrasing, or switch to Manual.",
                color = exceptionRed, fontSize = 12.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 10.dp))
        }

        // Plain-language mirror of the parsed rule, one bulleted row per line.
        if (state.smartText.isNotEmpty()) {
            Text("IN PLAIN LANGUAGE",
                modifier = Modifier.padding(top = 22.dp, bottom = 9.dp).helpTopic("repeat.plain"),
                color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
            Column(
                modifier = Modifier.helpTopic("repeat.plain"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each non-blank line of the converted rule gets its own bulleted row, in the
                // order returned.
                for (line in state.smartText) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•  ", color = colors.accent, fontSize = 14.sp)
                        Text(line, color = colors.text, fontSize = 14.sp, lineHeight = 21.sp)
                    }
                }
            }
        }

        // The dialog stays up while a prompt is pending. Dismissing it clears the prompt but
        // leaves smartDsl and smartText as they were.
        state.smartShortMonthPrompt?.let { prompt ->
            ShortMonthChoiceDialog(
                prompt.ambiguousDsl,
                anchorDate,
                prompt.day,
                selectedSmartShortMonthPolicy(state.smartDsl, prompt),
                prompt.yearly,
                { policy -> policy.name },
                { policy ->
                    scope.launch {
                        // The chosen policy's name is appended after a single space, so an
                        // ambiguous rule "R" with a policy named "P" becomes "R P".
                        val dsl = "${prompt.ambiguousDsl} ${policy.name}"
                        // This pass has no busy flag and no finally. The copy uses latestState, so
                        // edits made while it runs are kept, and the prompt is cleared only once
                        // the text is ready.
                        val plain = withContext(Dispatchers.Default) { onRuleToNl(dsl) }
                        onStateChange(
                            latestState.copy(
                                smartDsl = dsl,
                                smartText = plain.lines().filter { it.isNotBlank() },
                                smartShortMonthPrompt = null,
                            ),
                        )
                    }
                },
                { onStateChange(state.copy(smartShortMonthPrompt = null)) },
            )
        }
    }

}
