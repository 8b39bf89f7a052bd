package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.date_arm_mine
import obnotor.composeapp.generated.resources.date_arm_theirs
import obnotor.composeapp.generated.resources.date_choice_mine
import obnotor.composeapp.generated.resources.date_choice_theirs
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

// The sheet reports a choice index; it is mapped back to that choice's date.
@Composable
fun WhichDateSheet(
    question: DateQuestion,
    onDismiss: () -> Unit,
    onChoose: (LocalDate) -> Unit,
) = WhichSheet(
    question = question.toChoiceQuestion(),
    onDismiss = onDismiss,
    onChoose = { index -> onChoose((question.choices[index] as DateChoice).date) },
    testTag = "screen.which-date",
)

/**
 * Same mapping as WhichDateSheet without the dismiss handling. The cast assumes every choice in a
 * DateQuestion is a DateChoice, and an index outside the choices list throws.
 */
@Composable
fun WhichDateSheetContent(
    question: DateQuestion,
    onChoose: (LocalDate) -> Unit,
) = WhichSheetContent(
    question = question.toChoiceQuestion(),
    onChoose = { index -> onChoose((question.choices[index] as DateChoice).date) },
)

// Preview in the light sand palette.
@Preview
@Composable
private fun WhichDateSheetPreview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // Covers both a plain choice and one carrying a format override key and date, so both ways
        // of labelling a date appear.
        WhichDateSheetContent(
            question = DateQuestion(
                arms = listOf(
                    DateArm(Res.string.date_arm_mine, "Monday, July 20"),
                    DateArm(Res.string.date_arm_theirs, "Monday, June 8"),
                ),
                choices = listOf(
                    DateChoice(LocalDate(2026, 7, 20), Res.string.date_choice_mine),
                    DateChoice(
                        LocalDate(2026, 6, 8),
                        Res.string.date_choice_theirs,
                        formatOverrideKey = "description.date.someones-date",
                        formatOverrideDate = LocalDate(2026, 6, 8),
                    ),
                ),
            ),
            onChoose = {},
        )
    }
}
