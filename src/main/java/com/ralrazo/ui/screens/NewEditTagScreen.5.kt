package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.new_event.AllDayRow

// ════════════════════════════════════════════════════════════
//  Create / edit tag screen
// ════════════════════════════════════════════════════════════

@Composable
private fun TagDefaultCards(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    openCards: Set<TagCard>,
    onToggle: (TagCard) -> Unit,
    ruleToText: (String) -> String,
    onOpen: (TagOverlay) -> Unit
) {
    // Each callback copies the form captured at this composition and hands it to onFormChange
    // rather than changing the form in place.
    val colors = LocalCalendarColors.current
    // Turning all-day on or off clears basedOnStart, the default start time and the duration, so
    // no earlier time defaults survive a switch between timed and all-day.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── All day ────────────────────────────────────────────────────────
        AllDayRow(
            allDay = form.isAllDay == true,
            onToggle = {
                onFormChange(
                    form.copy(
                        isAllDay = it,
                        basedOnStart = null,
                        defaultStartTime = null,
                        defaultDuration = null
                    )
                )
            },
            colors = colors,
            modifier = Modifier.helpTopic("tag.all-day")
        )

        // ── Event time (hidden for all-day) ────────────────────────────────
        if (form.isAllDay != true) {
            // The time card shows whenever isAllDay is not true, so a null isAllDay counts as
            // timed.
            Box(modifier = Modifier.helpTopic("tag.time")) {
                // With no start time set, picking the end opens the start picker first, since an
                // end is chosen after a start.
                TagTimeCard(
                    startTime = form.defaultStartTime,
                    duration = form.defaultDuration,
                    expanded = TagCard.Time in openCards,
                    onToggle = { onToggle(TagCard.Time) },
                    onPickStart = { onOpen(TagOverlay.StartTimePicker) },
                    onPickEnd = {
                        onOpen(
                            if (form.defaultStartTime == null) TagOverlay.StartTimePicker
                            else TagOverlay.EndTimePicker
                        )
                    },
                    onPickDuration = { onOpen(TagOverlay.DurationPicker) },
                    onClear = {
                        onFormChange(
                            form.copy(
                                defaultStartTime = null,
                                defaultDuration = null
                            )
                        )
                    }
                )
            }
        }

        // ── Date rule ──────────────────────────────────────────────────────
        Box(modifier = Modifier.helpTopic("tag.when")) {
            // Clearing sets defaultDslRule to null; ruleToText only renders the rule text and
            // never changes the form.
            TagWhenCard(
                dsl = form.defaultDslRule,
                ruleToText = ruleToText,
                expanded = TagCard.When in openCards,
                onToggle = { onToggle(TagCard.When) },
                onPick = { onOpen(TagOverlay.Repeat) },
                onClear = { onFormChange(form.copy(defaultDslRule = null)) }
            )
        }

        // ── Visibility ─────────────────────────────────────────────────────
        Box(modifier = Modifier.helpTopic("tag.visibility")) {
            TagVisibilityCard(
                visibility = form.visibility,
                expanded = TagCard.Visibility in openCards,
                onToggle = { onToggle(TagCard.Visibility) },
                onChange = { onFormChange(form.copy(visibility = it)) }
            )
        }
    }
}
