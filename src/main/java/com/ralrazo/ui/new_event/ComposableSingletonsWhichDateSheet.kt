/*
 * Renders the date-choice sheet for the IDE preview: a sand-coloured Box hosts
 * WhichDateSheetContent with one fixed sample question, and onChoose discards the picked choice.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.lightSandColors
import kotlinx.datetime.LocalDate

/**
 * Preview of the "which date?" picker: [WhichDateSheetContent] rendered from a sample
 * [DateQuestion] with two possible readings of "next Tuesday".
 */
@Composable
@Preview(showSystemUi = true, showBackground = true)
private fun WhichDateSheetContentLatentPreview() {
    // Unlike a full-screen preview, this Box has no size modifier, so it wraps the sheet and the
    // sand background covers only the sheet's area.
    Box(modifier = Modifier.background(lightSandColors.bg), contentAlignment = Alignment.TopStart) {
        // The two sample choices are exactly seven days apart, so both readings show distinct
        // dates.
        WhichDateSheetContent(
            question = DateQuestion(
                said = "next Tuesday",
                dayWord = "Tuesday",
                choices = listOf(
                    DateChoice(DateReading.NextOccurrence, LocalDate(2026, 10, 27)),
                    DateChoice(DateReading.NextWeek, LocalDate(2026, 11, 3)),
                ),
            ),
            onChoose = { },
        )
    }
}
