/*
 * Shows a bottom sheet where the user picks which writable remote calendar receives untagged
 * events, can name and request a new calendar, or is sent to sign in again when creating calendars
 * is not allowed. WriteTargetSheet filters the list down to writable calendars, draws a
 * WriteTargetRow for each and adds a NewCalendarRow at the end when creation is allowed. The sheet
 * keeps no selection of its own: choices go out through the callbacks, and the caller must pass
 * back selectedCalendarId, creating and createFailure to update it. NewCalendarRow keeps only
 * local state (whether its name field is open and the typed name) and closes once the selection
 * moves to a different calendar.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun WriteTargetSheet(
    accountLabel: String,
    providerLabel: String,
    calendars: List<RemoteCalendar>,
    selectedCalendarId: String?,
    canCreateCalendars: Boolean,
    creating: Boolean,
    createFailure: String?,
    onSelect: (String) -> Unit,
    onCreate: (String) -> Unit,
    onAskToMakeCalendars: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Read-only calendars are neither drawn nor selectable, so if selectedCalendarId names one of
    // them, no row shows a check.
    val writable = calendars.filter { it.isWritable }
    AppBottomSheet(onDismiss = onDismiss) {
        SyncSheetBody {
            SheetHeading(accountLabel, "Untagged Events Go To")
            Text(
                "Calendite sends the events you make here up to $providerLabel. One with a tag " +
                    "goes to the calendar that tag is matched to, and one with no tag, or a tag " +
                    "matched to nothing, goes to the calendar you pick below.",
                color = colors.muted,
                fontSize = 13.5.sp,
                lineHeight = 21.sp,
                fontFamily = inter,
                modifier = Modifier.padding(bottom = 18.dp),
            )

            // The empty message appears only when there is nothing to pick and nothing can be
            // made; with zero writable calendars but creation allowed, the card holds just the
            // new-calendar row.
            if (writable.isEmpty() && !canCreateCalendars) {
                SyncEmptyState(
                    "None of this account's calendars accept new events, so nothing can be written back.",
                )
            } else {
                SyncCard {
                    // A divider goes above every row but the first, so three writable calendars
                    // get two dividers.
                    writable.forEachIndexed { index, calendar ->
                        if (index > 0) {
                            HorizontalDivider(
                                thickness = 1.dp,
                                color = colors.divider,
                            )
                        }
                        WriteTargetRow(
                            name = calendar.displayName,
                            selected = calendar.calendarId == selectedCalendarId,
                            onClick = { onSelect(calendar.calendarId) },
                        )
                    }
                    if (canCreateCalendars) {
                        // This divider separates the new-calendar row from the rows above it, and
                        // is skipped when no rows come before it so the card does not open with a
                        // line.
                        if (writable.isNotEmpty()) {
                            HorizontalDivider(
                                thickness = 1.dp,
                                color = colors.divider,
                            )
                        }
                        // The current selection is passed in so the row can spot a change of
                        // selection after a create request and collapse its name field.
                        NewCalendarRow(
                            providerLabel = providerLabel,
                            creating = creating,
                            failure = createFailure,
                            madeCalendarId = selectedCalendarId,
                            onCreate = onCreate,
                        )
                    }
                }
            }

            // The sign-in prompt shows whenever creation is not allowed, even when writable
            // calendars exist to choose from.
            if (!canCreateCalendars) {
                Text(
                    "To keep Calendite's events in a calendar of their own, it needs " +
                        "permission to make one.",
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                    fontFamily = inter,
                    modifier = Modifier.padding(top = 14.dp),
                )
                Text(
                    "Sign In Again",
                    color = colors.accent,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    modifier = Modifier
                        .clickable(onClick = onAskToMakeCalendars)
                        .padding(top = 6.dp, bottom = 2.dp),
                )
            }

            Spacer(Modifier.height(18.dp))
            // Continue only dismisses the sheet; each choice was already reported through onSelect
            // when its row was tapped.
            PrimaryButton("Continue", colors, inter) { onDismiss() }
        }
    }
}

/**
 * Stateless row: the whole width is the tap target, and the checked state comes only from the
 * selected argument.
 */
@Composable
fun WriteTargetRow(name: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            name,
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = LocalBodyFontFamily.current,
            modifier = Modifier.weight(1f),
        )
        // Clipping comes before the background so the accent fill follows the rounded corners, and
        // the border uses the same shape; when unselected, the box is transparent with only its
        // border visible.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (selected) colors.accent else Color.Transparent)
                .border(1.5.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(6.dp)),
        ) {
            if (selected) {
                Image(
                    painterResource(Res.drawable.check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(colors.bg),
                )
            }
        }
    }
}

/** A "+ New Calendar" row that opens into a name field with Cancel and Create. */
@Composable
private fun NewCalendarRow(
    providerLabel: String,
    creating: Boolean,
    failure: String?,
    madeCalendarId: String?,
    onCreate: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // Starts collapsed; both remembered values last across recompositions but are lost if the row
    // leaves composition, for example when canCreateCalendars turns false.
    var naming by remember { mutableStateOf(false) }
    // The field opens already filled with a default name, so Create can be tapped without typing
    // anything.
    var name by remember { mutableStateOf("Calendite") }

    // Closes the name field once a calendar other than the one selected when this row was
    // first composed (such as the one just made) becomes the selection.
    val opened = remember { madeCalendarId }
    // Runs again each time the selection id changes. For example, if the row first saw "personal"
    // and the caller then selects a newly made "new1", naming turns false. Selecting another
    // existing calendar also collapses the field, while a null selection or a return to "personal"
    // leaves it open.
    LaunchedEffect(madeCalendarId) {
        if (madeCalendarId != null && madeCalendarId != opened) naming = false
    }

    // Collapsed state: the row draws only the "+ New Calendar" label, and the early return skips
    // the expanded form below.
    if (!naming) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { naming = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text(
                "+ New Calendar",
                color = colors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = body,
            )
        }
        return
    }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The field is disabled while a request is in flight, so the name cannot change while it
        // is being created.
        TextField(
            value = name,
            onValueChange = { name = it },
            placeholder = { Text("Calendar name", color = colors.faint, fontFamily = body) },
            singleLine = true,
            enabled = !creating,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
        )

        // The failure message replaces the helper line in the danger colour and stays until the
        // caller clears createFailure.
        Text(
            failure ?: "Made in $providerLabel, and shown there under this name.",
            color = if (failure != null) colors.danger else colors.faint,
            fontSize = 12.sp,
            fontFamily = body,
            modifier = Modifier.padding(top = 8.dp),
        )

        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) {
            // Cancel is disabled during creation and only collapses the field; the typed name is
            // kept for the next time the field opens.
            Text(
                "Cancel",
                color = colors.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = body,
                modifier = Modifier
                    .clickable(enabled = !creating) { naming = false }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            // Create is enabled only when nothing is in flight and the name has some
            // non-whitespace text, so "  " leaves it faint and inert. The name goes to onCreate
            // exactly as typed, with no trimming.
            Text(
                if (creating) "Making…" else "Create",
                color = if (creating || name.isBlank()) colors.faint else colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = body,
                modifier = Modifier
                    .clickable(enabled = !creating && name.isNotBlank()) { onCreate(name) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

// ── Previews ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun WriteTargetSheet_Preview() {
    // The third entry is read-only, so the filter below drops it and the preview shows two rows.
    val calendars = listOf(
        RemoteCalendar("a1", "personal", "Personal", "#039BE5"),
        RemoteCalendar("a1", "work", "Work", "#8E24AA"),
        RemoteCalendar("a1", "holidays", "UK Holidays", "#616161", isWritable = false),
    )
    // Provides the light colour set explicitly, because the rows read their colours from
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        Column(modifier = Modifier.padding(20.dp)) {
            SheetHeading("GOOGLE · user@mail.example", "Untagged Events Go To")
            Spacer(Modifier.height(12.dp))
            SyncCard {
                // Copies the sheet's filter and divider logic for the calendar list, without the
                // empty state, new-calendar row or footer.
                calendars.filter { it.isWritable }.forEachIndexed { index, calendar ->
                    if (index > 0) HorizontalDivider(thickness = 1.dp, color = lightSandColors.divider)
                    // "personal" is marked selected so both the checked and the unchecked box
                    // appear.
                    WriteTargetRow(
                        name = calendar.displayName,
                        selected = calendar.calendarId == "personal",
                        onClick = {},
                    )
                }
            }
        }
    }
}
