/*
 * Shows a bottom sheet where the user types a search and picks one event from a filtered list. The
 * typed text lives in local Compose state, and the list is refiltered through
 * EventChoices.matching only when either that text or the supplied choices change. A tap on a row
 * hands that choice to onChoose, while dismissing the sheet goes through onDismiss. The search
 * box, the empty message and the rows take their colours and font from composition locals.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * A searchable list of the current calendar's events, for pointing at one
 * event in feedback. The filtering is [EventChoices].
 */
@Composable
fun FeedbackEventPicker(
    choices: List<EventChoice>,
    onDismiss: () -> Unit,
    onChoose: (EventChoice) -> Unit,
) {
    // Starts empty, so the first filter runs with an empty query; remember keeps the text across
    // recompositions but not after this leaves the composition.
    var typed by remember { mutableStateOf("") }
    // Keyed on both inputs so that a new choices list from the caller is refiltered with the
    // current text instead of leaving a stale result.
    val shown = remember(choices, typed) { EventChoices.matching(choices, typed) }

    AppBottomSheet(onDismiss = onDismiss, title = "Choose An Event") {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        ) {
            // The field is controlled: typed characters only appear because this lambda writes
            // them back into typed.
            SearchBox(value = typed, onChange = { typed = it })

            Spacer(Modifier.height(12.dp))

            // The message sits above the card rather than replacing it, so an empty card is still
            // drawn below it.
            if (shown.isEmpty()) NothingFound()

            FeedbackCard {
                // The height cap makes a long list scroll inside the card instead of stretching
                // the sheet.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by event id so they keep their identity when filtering
                    // reorders them, and lazy list keys must be unique, so two choices sharing an
                    // id would break the list.
                    items(shown, key = { it.event.id }) { choice ->
                        EventRow(choice = choice, onChoose = { onChoose(choice) })
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** One event in the list: its colour dot, title and owner line; tapping it chooses it. */
@Composable
private fun EventRow(choice: EventChoice, onChoose: () -> Unit) {
    FeedbackRow(
        title = choice.event.title,
        detail = choice.event.ownerLine,
        onClick = onChoose,
        leading = { EventDot(choice.colour) },
    )
}

/** A small round swatch in an event's colour. */
@Composable
fun EventDot(colour: Color) {
    Box(
        Modifier
            .size(10.dp)
            .background(colour, CircleShape)
    )
}

/**
 * A single-line search field coloured from the calendar palette, where the accent marks focus and
 * the border colour is used otherwise.
 */
@Composable
private fun SearchBox(value: String, onChange: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(
                "Search events",
                color = colors.faint,
                fontSize = 15.sp,
                fontFamily = inter,
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.border,
            cursorColor = colors.accent,
        ),
    )
}

/**
 * Shown when the filter leaves nothing, and its bottom padding spaces it from the card below.
 */
@Composable
private fun NothingFound() {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Text(
        "No event has that in its name.",
        Modifier.padding(bottom = 12.dp),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = inter,
    )
}
