package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
    onChoose = { index -> onChoose(question.choices[index].date) },
    helpTopic = "screen.which-date",
)

/**
 * Same mapping as WhichDateSheet without the dismiss handling. An index outside the choices list
 * throws.
 */
@Composable
fun WhichDateSheetContent(
    question: DateQuestion,
    onChoose: (LocalDate) -> Unit,
) = WhichSheetContent(
    question = question.toChoiceQuestion(),
    onChoose = { index -> onChoose(question.choices[index].date) },
)

// Preview in the light sand palette.
@Preview
@Composable
private fun WhichDateSheetPreview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // Covers both readings of a spoken weekday, a week apart, so both ways of reading the day
        // appear.
        WhichDateSheetContent(
            question = DateQuestion(
                said = "next Monday",
                dayWord = "Monday",
                choices = listOf(
                    DateChoice(DateReading.NextOccurrence, LocalDate(2026, 7, 13)),
                    DateChoice(DateReading.NextWeek, LocalDate(2026, 7, 20)),
                ),
            ),
            onChoose = {},
        )
    }
}
