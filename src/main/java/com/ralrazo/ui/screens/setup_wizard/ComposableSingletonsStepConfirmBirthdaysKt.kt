/*
 * Builds preview content for the birthday confirmation step. The private helper turns an id,
 * summary, contact name, date and RGB values into a BirthdayCandidate whose EventSeries starts and
 * ends at floating midnight on that date with the "Yearly" rule. The preview lambda passes two
 * such candidates, the light sand colours, the default and serif fonts, and the light theme to
 * StepConfirmBirthdays.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

import com.ralrazo.lightSandColors
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// ── helpers ───────────────────────────────────────────────────────────────────

private fun birth(id: String, summary: String, contactName: String, date: LocalDate, r: Int, g: Int, b: Int) =
    BirthdayCandidate(
        series = EventSeries(
            id = id,
            title = summary,
            startAnchor = DateTimeAnchor.floating(date, LocalTime(0, 0)),
            endAnchor = DateTimeAnchor.floating(date, LocalTime(0, 0)),
            dslRule = "Yearly", startDate = date,
        ),
        name = contactName,
        date = date,
        colour = Colour(r, g, b),
    )

internal val stepConfirmBirthdaysPreviewContent = @Composable {
    // The five trailing lambdas do nothing, so taps in the preview change no state.
    StepConfirmBirthdays(
        lightSandColors,
        FontFamily.Default,
        FontFamily.Serif,
        ThemeColourTransformer.Theme.LIGHT,
        listOf(
            birth("1", "Priya's Birthday", "Priya", LocalDate(2020, 6, 14), 15, 118, 110),
            birth("2", "Tom Birthday", "Tom", LocalDate(2020, 6, 2), 109, 40, 217),
        ),
        {},
        { _, _ -> },
        { _, _ -> },
        {},
        {},
    )
}
