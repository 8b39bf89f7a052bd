/*
 * Draws the legend and the date-picking bottom sheet used when answering an invite. Legend picks
 * its swatches from the answer mode, each one a small clipped square styled through a Modifier
 * chain, and always ends with the holiday swatch. InviteDatesSheet builds a calendar state
 * starting at today's month and seeds it with the event's preview instance. It then passes every
 * reply or date change straight to onDone with the reply and the full date list.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.colours.asComposeColor

/**
 * The swatches sit in one full-width row spaced by paddingMedium. eventColour is read only in
 * Unavailable mode, where both work swatches share it at the recede alpha, so clashing and plain
 * work differ only by their border.
 */
@Composable
private fun Legend(mode: InviteDates.Mode, eventColour: Color) {
  val swatchShape = RoundedCornerShape(Dimens.paddingTiny)
  // Only the clashing-work swatch builds on this. Its extra modifiers are appended after these, so
  // that swatch carries this outlineVariant border as well as its own wider error border.
  val clearLook = Modifier
    .size(Dimens.iconSm)
    .clip(swatchShape)
    .border(Dimens.dividerThickness, MaterialTheme.colorScheme.outlineVariant, swatchShape)
  // Alpha used for the Available fill and both work fills, so they show at 45% opacity.
  val recede = 0.45f

  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)) {
    // The swatches shown depend on the mode being answered; the holiday swatch is always shown.
    when (mode) {
      InviteDates.Mode.Maybe -> {
        Swatch(
          look =
            Modifier
              .size(Dimens.iconSm)
              .clip(swatchShape)
              .background(
                MaterialTheme.colorScheme.tertiary,
              ),
          label = "Maybe",
        )
        Swatch(
          look =
            Modifier
              .size(Dimens.iconSm)
              .clip(swatchShape)
              .border(
                Dimens.dividerThickness,
                MaterialTheme.colorScheme.outline,
                swatchShape,
              ),
          label = "Organiser's date",
        )
      }
      InviteDates.Mode.Available -> {
        // This is the only swatch filled with a fixed colour rather than a theme or event colour.
        Swatch(
          look =
            Modifier
              .size(Dimens.iconSm)
              .clip(swatchShape)
              .background(Color(0xFFA5D6A7).copy(alpha = recede))
              .border(Dimens.dividerThickness, MaterialTheme.colorScheme.outline, swatchShape),
          label = "Available",
        )
      }
      InviteDates.Mode.Unavailable -> {
        Swatch(
          look =
            clearLook
              .background(
                eventColour.copy(alpha = recede),
              )
              .border(
                Dimens.paddingTiny,
                MaterialTheme.colorScheme.error,
                swatchShape,
              ),
          label = "Work that clashes",
        )
        Swatch(
          look = Modifier
            .size(Dimens.iconSm)
            .clip(swatchShape)
            .background(eventColour.copy(alpha = recede)),
          label = "Work",
        )
      }
    }
    // This swatch sits outside the when, so it is always drawn after whichever mode swatches come
    // first.
    Swatch(
      look = Modifier
        .size(Dimens.iconSm)
        .clip(swatchShape)
        .border(Dimens.dividerThickness, MaterialTheme.colorScheme.outline, swatchShape),
      label = "Holiday date",
    )
  }
}

/** The same sheet over the shared editable rsvpDatesCalendar. */
@Composable
private fun InviteDatesSheet(
    event: PublishedEvent,
    answer: String?,
    answerDates: List<String>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (suspend (Month) -> Map<LocalDate, List<EventInstance>>)?,
    onDismiss: () -> Unit,
    onDone: (String, List<String>) -> Unit,
) {
    // Every edit calls onDone at once, so the caller receives the whole date list on each change,
    // not on a confirm step. For example, if a choice change passes null while answer is "yes",
    // onDone gets "yes"; if both are null, it gets "maybe". onDateClickDate discards its first
    // argument, so only the resulting list is passed on. Because of remember(event), seedEvents is
    // rebuilt only when event changes.
    AppBottomSheet(title = "Which Dates?", onDismiss = onDismiss) {
        // Month data is fetched without the conflict check.
        val state = rememberCalendarState(
            initialMonth = Month.of(today.year, today.month),
            today = today,
            eventsFor = eventsFor,
            checkConflicts = false,
            windowSpanDays = 89,
            allowMidForward = true,
        )
        // The event's own instances seed the first render.
        val seedEvents = remember(event) { listOf(event.toPreviewEvent()) }
        // The date callbacks send the existing answer, with null sent as "maybe", so changing
        // dates never changes the reply itself; a choice change sends the reply chosen.
        com.ralrazo.ui.screens.event.rsvpDatesCalendar(
            choice = answer,
            selectedDates = answerDates,
            eventColour = eventColour,
            eventInstances = seedEvents,
            state = state,
            onChoiceChange = { choice, dates -> onDone(choice ?: answer ?: "maybe", dates) },
            onDateClickDate = { _, dates -> onDone(answer ?: "maybe", dates) },
            onSelectionChange = { onDone(answer ?: "maybe", it) },
        )
    }
}
