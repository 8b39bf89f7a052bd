/*
 * Renders the setup-wizard step where the user reviews birthday candidates: each can be
 * recoloured, have its date changed, or be left out. The step keeps only UI state, namely which
 * row's colour picker is expanded and which row's date dialog is open, both keyed by series id.
 * Every data change goes out through a callback carrying that series id. The dot, date and tick
 * therefore only change once the caller passes back updated candidates. BirthdayRow draws one
 * candidate and reports taps upward, while the date dialog is composed after the scrolling column
 * rather than inside it.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.cake
import obnotor.composeapp.generated.resources.check

import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.inputs.EventDatePickerDialog
import com.ralrazo.ui.components.inputs.HsvColorPicker
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Your Birthdays step: lists the birthday candidates found while importing calendars.
 *
 * Each row shows the person's colour (tap to change it with HsvColorPicker), the date
 * (tap to change it in a date picker), and a tick that toggles whether the person is
 * included. [inlineButtons] shows the Continue / Skip For Now buttons beneath the list.
 */
@Composable
fun StepConfirmBirthdays(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    currentTheme: ThemeColourTransformer.Theme,
    candidates: List<BirthdayCandidate>,
    onToggleIncluded: (seriesId: String) -> Unit,
    onColourChanged: (seriesId: String, colour: Colour) -> Unit,
    onDateChanged: (seriesId: String, date: LocalDate) -> Unit,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The series whose colour picker / date picker is currently open (at most
    // one of each at a time).
    var openColourFor by remember { mutableStateOf<String?>(null) }
    // The open date is tracked separately from the open colour picker, so a row's picker can stay
    // expanded while a date dialog is shown. Because both are keyed by series id, candidates
    // sharing an id would all expand together.
    var openDateFor by remember { mutableStateOf<String?>(null) }

    // Heading, list, note and inline buttons scroll as one. Taking the scroll state as a parameter
    // lets a caller share the same state instead of the default one remembered here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Icon, heading and subtitle come from shared wizard components, so this step follows the
        // same header layout as the others.
        StepIcon(Res.drawable.cake, colors)

        StepHeading(
            prefix = "Your ",
            underlined = "Birthdays",
            suffix = "",
            colors = colors,
            headerFont = headerFont,
        )

        StepSubtitle(
            text = "We spotted these while bringing in your calendars. Check the date, give each one a colour, or leave someone out with the tick.",
            colors = colors,
            inter = inter,
        )

        Spacer(Modifier.height(16.dp))

        // Only one id is stored for the colour picker, so tapping a dot toggles it. For example,
        // with s1 open, tapping s2 gives s2 and closes s1, and tapping s2 again sets null. An
        // empty list renders just the header, the note and the buttons.
        candidates.forEach { candidate ->
            BirthdayRow(
                candidate = candidate,
                colourOpen = openColourFor == candidate.series.id,
                onToggleColour = {
                    openColourFor =
                        if (openColourFor == candidate.series.id) null else candidate.series.id
                },
                onToggleIncluded = { onToggleIncluded(candidate.series.id) },
                onOpenDate = { openDateFor = candidate.series.id },
                onColourChanged = { colour -> onColourChanged(candidate.series.id, colour) },
                currentTheme = currentTheme,
                colors = colors,
                inter = inter,
            )
            Spacer(Modifier.height(10.dp))
        }

        // This note sits under the list whether or not any candidate is included.
        Text(
            text = "This also adds the “Birthdays” tag, if you haven't already turned it on.",
            color = colors.faint,
            fontSize = 12.sp,
            fontFamily = inter,
            lineHeight = 19.sp,
            modifier = Modifier.padding(start = 2.dp, top = 4.dp),
        )

        // When inlineButtons is false, nothing in this composable calls onContinue or onSkip.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter, onClick = onContinue)
            SecondaryButton("Skip For Now", colors, inter, onClick = onSkip)
        }
    }

    // Date editor for whichever row's date was tapped.
    val editing = candidates.firstOrNull { it.series.id == openDateFor }
    // The candidate is looked up again on every recomposition. If the row with that id leaves the
    // list, the dialog disappears but openDateFor stays set, so it reopens if a candidate with
    // that id returns.
    if (editing != null) {
        // The dialog starts from the candidate's current date. Selecting a date reports it and
        // then closes the dialog, while dismissing closes it without reporting anything.
        EventDatePickerDialog(
            initialDate = editing.date,
            onDismissRequest = { openDateFor = null },
            onDateSelected = { date ->
                onDateChanged(editing.series.id, date)
                openDateFor = null
            },
        )
    }
}

/**
 * Stateless row: it reads only the candidate and whether its picker is open, and forwards every
 * tap to the lambdas the parent bound to this row's series id.
 */
@Composable
private fun BirthdayRow(
    candidate: BirthdayCandidate,
    colourOpen: Boolean,
    onToggleColour: () -> Unit,
    onToggleIncluded: () -> Unit,
    onOpenDate: () -> Unit,
    onColourChanged: (Colour) -> Unit,
    currentTheme: ThemeColourTransformer.Theme,
    colors: CalendarColors,
    inter: FontFamily,
) {
    // Clipping comes before the background so the surface fill follows the rounded corners, and
    // the border uses the same shape so the outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp)),
    ) {
        // Main row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Coloured dot — tap to edit colour.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(asComposeColor(candidate.colour))
                    .clickable(onClick = onToggleColour),
            )

            // The fixed gaps between dot, text, date and tick keep their spacing constant whatever
            // the name length.
            Spacer(Modifier.width(10.dp))

            // Weight 1 gives the name column all remaining width, which pushes the date pill and
            // tick to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = candidate.name,
                    color = colors.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                // The series title appears in quotes so the user can tell which imported event
                // produced the candidate.
                Text(
                    text = "From “${candidate.series.title}”",
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    fontFamily = inter,
                )
            }

            Spacer(Modifier.width(8.dp))

            // Date — tap to edit.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.bg)
                    .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpenDate)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                // The date text is formatted by SpanDateDisplay.numeric from the candidate's date,
                // so it updates only when the caller supplies a new date.
                Text(
                    text = SpanDateDisplay.numeric(candidate.date),
                    color = colors.text,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = inter,
                )
            }

            Spacer(Modifier.width(10.dp))

            // Inclusion tick — filled accent ✓ when included, outline when not.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .then(
                        if (candidate.included) Modifier.background(colors.accent)
                        else Modifier.border(2.dp, colors.border, CircleShape),
                    )
                    .clickable(onClick = onToggleIncluded),
                contentAlignment = Alignment.Center,
            ) {
                if (candidate.included) {
                    // The check is tinted with the background colour so it stands out against the
                    // accent fill. It carries no content description.
                    Image(
                        painter = painterResource(Res.drawable.check),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        colorFilter = ColorFilter.tint(colors.bg),
                    )
                }
                // Excluded: only the empty outline is shown.
            }
        }

        // Expanded colour picker for this row (tap the dot to open).
        if (colourOpen) {
            // The picker opens beneath the main row inside the same card. Each change it emits is
            // forwarded straight to the caller, and it reads its colour from the candidate.
            Box(modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                HsvColorPicker(
                    colour = candidate.colour,
                    onColorChanged = onColourChanged,
                    currentTheme = currentTheme,
                    tagName = candidate.name,
                )
            }
        }
    }
}

/**
 * Preview of the step with a single sample candidate.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepConfirmBirthdays_Preview() {
    // The light sand palette is provided as the local colours and then read back through
    // LocalCalendarColors.current for the colors argument.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val start = LocalDate(2027, 9, 28)
        // Both anchors are floating at midnight on the same date, so the sample series spans no
        // time.
        val series = com.ralrazo.models.EventSeries(
            id = "s1",
            title = "Mira's Birthday",
            startAnchor = com.ralrazo.models.DateTimeAnchor.floating(start, kotlinx.datetime.LocalTime(0, 0)),
            endAnchor = com.ralrazo.models.DateTimeAnchor.floating(start, kotlinx.datetime.LocalTime(0, 0)),
            startDate = start,
        )
        // All callbacks are no-ops, so ticking or picking a date in the preview changes nothing.
        // The colour picker still expands, because that state is held inside the step.
        StepConfirmBirthdays(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            currentTheme = ThemeColourTransformer.Theme.LIGHT,
            candidates = listOf(
                BirthdayCandidate(
                    series = series,
                    name = "Mira",
                    date = LocalDate(2027, 9, 28),
                    colour = Colour.fromArgbInt(0xFF8BA889.toInt()),
                ),
            ),
            onToggleIncluded = {},
            onColourChanged = { _, _ -> },
            onDateChanged = { _, _ -> },
            onContinue = {},
            onSkip = {},
        )
    }
}
