/*
 * Shows the confirmation before an event or item is deleted, or, for an event shared with
 * invitees, a cancel dialog built on AppConfirmDialog. On the normal path the dialog shows the
 * message, an optional detail line, groups for related and inner events, and a list of copies in
 * other calendars that can be ticked for deletion. Every destructive button goes through the local
 * `deleting` wrapper. That wrapper first deletes the chosen copies through the
 * LocalDeleteElsewhere host, then runs the caller's callback or just dismisses. Which button
 * layout appears depends only on whether onDeleteOccurrence and onKeepVariants are supplied.
 * Previews at the end exercise each layout.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.DeleteDestination
import com.ralrazo.data.EventCopy
import com.ralrazo.help.HelpLayer
import com.ralrazo.sharing.sharedEventFor
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Confirm a delete, with the item's name in the accent colour.
 *
 * A repeating event can offer deleting just one occurrence through
 * [onDeleteOccurrence]; related events and events inside the item are
 * listed, and copies of the event in other calendars can be deleted too.
 * An event that has been shared with invitees gets a cancel dialog instead.
 */
@Composable
fun ConfirmDeleteDialog(
    /** The name of the thing being removed — shown in the message. */
    itemName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional softer line under the message. */
    detail: String? = null,
    /** Deletes just the one occurrence. When null, there is a single delete action. */
    onDeleteOccurrence: (() -> Unit)? = null,
    /** The occurrence being removed, as shown on its button ("11 Jun"). */
    occurrenceLabel: String? = null,
    /** Related events, listed so removing them is never silent. */
    variants: List<DeleteFamilyMember> = emptyList(),
    /** Events inside what's being deleted; always deleted with it. */
    innerEvents: List<DeleteFamilyMember> = emptyList(),
    /** Deletes the item but keeps [variants]. */
    onKeepVariants: (() -> Unit)? = null,
    /** What [variants] are called on the buttons. */
    familyWord: String = "Variants",
    eventId: String? = null,
    /** The day passed on when copies elsewhere are deleted for one occurrence. */
    occurrence: LocalDate? = null,
) {
    val c = LocalCalendarColors.current
    val bodyFamily = LocalBodyFontFamily.current

    // Deleting an event that has invitees cancels it for them instead.
    val invited = remember(eventId) {
        // The result is null when there is no eventId, when the lookup throws (runCatching turns
        // the exception into null), or when the shared event has no invites and a null `anyone`.
        // In all of those cases the ordinary delete dialog below is shown. Keyed on eventId, so
        // the lookup runs again only when the event changes.
        eventId
            ?.let { runCatching { sharedEventFor(it) }.getOrNull() }
            ?.takeIf { it.invites.isNotEmpty() || it.anyone != null }
    }
    if (invited != null) {
        // onConfirm becomes the whole-event cancel and onDeleteOccurrence becomes the single-date
        // cancel. The date label is passed only when a single-occurrence action exists, so the two
        // agree. Variants, inner events and copies elsewhere are not offered on this path.
        CancelInvitedEventDialog(
            itemName,
            occurrenceLabel?.takeIf { onDeleteOccurrence != null },
            onConfirm,
            onDeleteOccurrence,
            onDismiss,
        )
        // Returning here means none of the delete-elsewhere state below is created for an invited
        // event.
        return
    }

    // Other calendars holding a copy of this event; queried again once
    // phone access has been granted.
    val deleteElsewhere = LocalDeleteElsewhere.current
    // The counter's value is never read, only used as a remember key, so each increment forces
    // destinationsFor to run again.
    var revealPhone by remember { mutableStateOf(0) }
    // Recomputed when the event id, the host or the counter changes. The list is empty when there
    // is no eventId or no host, which hides the delete-from list entirely.
    val destinations = remember(eventId, deleteElsewhere, revealPhone) {
        eventId?.let { deleteElsewhere?.destinationsFor(it) } ?: emptyList()
    }
    // Whether the event is deleted here as well as from the chosen copies.
    var deleteDestination by remember { mutableStateOf(true) }
    // Keyed on destinations, so each fresh destination list (for example after phone access is
    // granted) clears the ticked copies back to none.
    var elsewhere by remember(destinations) {
        mutableStateOf(setOf<EventCopy>())
    }

    /**
     * Wraps [here] so the chosen copies elsewhere are deleted first; then
     * [here] runs if the event is deleted here too, otherwise the dialog
     * is just dismissed.
     */
    fun deleting(occurrenceDay: LocalDate?, here: () -> Unit): () -> Unit = {
        if (eventId != null && elsewhere.isNotEmpty() && deleteElsewhere != null) {
            // Copies are deleted only when there is an event id, at least one ticked copy and a
            // host, and the host's deleteElsewhere callback is itself optional. `elsewhere` and
            // `deleteDestination` are read when the button is clicked, so they reflect the latest
            // ticks.
            deleteElsewhere.deleteElsewhere?.invoke(
                eventId, elsewhere.toList(), occurrenceDay,
            )
        }
        if (deleteDestination) here() else onDismiss()
    }

    // confirmAll always exists. The other two are null exactly when their callbacks are, and those
    // nulls choose the button layout further down. Only the occurrence action passes `occurrence`
    // as the day; the whole-series actions pass null.
    val confirmAll = deleting(occurrenceDay = null, here = onConfirm)
    val confirmOccurrence = onDeleteOccurrence?.let { here ->
        deleting(occurrenceDay = occurrence, here = here)
    }
    val confirmKept = onKeepVariants?.let { here ->
        deleting(occurrenceDay = null, here = here)
    }

    DisableSelection {
        Dialog(onDismissRequest = onDismiss) {
            HelpLayer {
                // The fixed 320dp width and the vertical scroll keep long groups and destination
                // lists inside the dialog. Padding comes after the scroll so it scrolls with the
                // content.
                Column(
                    modifier = Modifier
                        .width(320.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.surface)
                        .border(1.dp, c.border, RoundedCornerShape(16.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) {
                    Text(
                        text = "Are You Sure?",
                        color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        fontFamily = bodyFamily,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                    )
                    // Only the item name gets the accent span. For "Team sync" the text reads: Are
                    // you sure you want to delete Team sync? with "Team sync" in bold accent.
                    Text(
                        text = buildAnnotatedString {
                            append("Are you sure you want to delete ")
                            withStyle(SpanStyle(color = c.accent, fontWeight = FontWeight.Bold)) {
                                append(itemName)
                            }
                            append("?")
                        },
                        color = c.text, fontSize = 14.5.sp,
                        fontFamily = bodyFamily,
                        textAlign = TextAlign.Center, lineHeight = 22.sp,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    )
                    // The detail line is drawn only when one is given; an empty string still
                    // produces an empty Text.
                    if (detail != null) {
                        Text(
                            text = detail, color = c.muted, fontSize = 12.sp,
                            fontFamily = bodyFamily,
                            textAlign = TextAlign.Center, lineHeight = 18.sp,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                    if (variants.isNotEmpty()) {
                        // With no inner events, the variants read as "'X' also includes". When
                        // inner events are also listed, they are headed "Versions of 'X'" to tell
                        // the two groups apart. Both headings are upper-cased by FamilyGroup.
                        val heading = if (innerEvents.isEmpty()) {
                            "\u2018$itemName\u2019 also includes"
                        } else {
                            "Versions of \u2018$itemName\u2019"
                        }
                        FamilyGroup(heading, variants)
                    }
                    if (innerEvents.isNotEmpty()) {
                        // Inner events are dimmed and labelled as always deleted: the buttons
                        // offer no way to keep them.
                        FamilyGroup(
                            label = "Inside \u2018$itemName\u2019 \u00b7 always deleted",
                            members = innerEvents,
                            dimmed = true,
                        )
                    }
                    if (destinations.isNotEmpty()) {
                        // The positional callbacks, in order: set whether the event is deleted
                        // here, tick or untick one copy, tick or untick every copy, and ask for
                        // phone access.
                        DeleteFromList(
                            destinations,
                            deleteDestination,
                            elsewhere,
                            { keep ->
                                deleteDestination = keep
                            },
                            { copy, on ->
                                elsewhere = if (on) {
                                    // Set addition, so ticking a copy that is already chosen
                                    // changes nothing.
                                    elsewhere + copy
                                } else {
                                    elsewhere - copy
                                }
                            },
                            { on ->
                                deleteDestination = true
                                // Ticking all also turns deleting here back on. It selects only
                                // destinations in the Ready state, so copies in any other state
                                // stay unticked.
                                elsewhere = if (on) {
                                    destinations
                                        .filter { it.state == DeleteDestination.State.Ready }
                                        .map { d -> d.copy }
                                        .toSet()
                                } else {
                                    emptySet()
                                }
                            },
                            // Bumping the counter queries the destinations again.
                            {
                                // Does nothing when there is no host or no allowPhone. The counter
                                // moves only if allowPhone runs the callback it is handed.
                                deleteElsewhere?.allowPhone?.let { allow ->
                                    allow {
                                        revealPhone += 1
                                    }
                                }
                            },
                        )
                    }

                    // The note appears only in the layout where keeping variants is offered
                    // without a single-occurrence option, the two-across Keep / Delete All row.
                    if (onKeepVariants != null && onDeleteOccurrence == null) {
                        Text(
                            text = "Keeping them makes each one an event in its own right, on the days it already runs.",
                            color = c.muted, fontSize = 11.5.sp,
                            fontFamily = bodyFamily,
                            lineHeight = 17.sp, textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(c.surface2)
                                .padding(horizontal = 11.dp, vertical = 9.dp),
                        )
                    }
                    // With occurrenceLabel "12 Jun" this reads "Delete 12 Jun Only". The label is
                    // used only by the two layouts that have an occurrence action.
                    val confirm = if (occurrenceLabel != null) {
                        "Delete $occurrenceLabel Only"
                    } else {
                        "Delete This Occurrence"
                    }
                    // Both optional actions present: the filled occurrence button, then two
                    // outlined series buttons, then Cancel, all stacked full width.
                    if (confirmOccurrence != null && confirmKept != null) {
                        ActionColumn {
                            DialogButton(
                                confirm,
                                DeleteAmber,
                                Color.White,
                                confirmOccurrence,
                                Modifier.fillMaxWidth(),
                            )
                            // familyWord fills the labels. With the default this reads "Delete
                            // Series, Keep Variants".
                            DialogButton(
                                "Delete Series, Keep $familyWord",
                                Color.Transparent,
                                DeleteAmber,
                                confirmKept,
                                Modifier.fillMaxWidth(),
                                DeleteAmber,
                            )
                            DialogButton(
                                "Delete Series and $familyWord",
                                Color.Transparent,
                                DeleteAmber,
                                confirmAll,
                                Modifier.fillMaxWidth(),
                                DeleteAmber,
                            )
                            CancelButton(onDismiss)
                        }
                    } else if (confirmOccurrence != null) {
                        // Occurrence action only: one occurrence or every occurrence, then Cancel.
                        ActionColumn {
                            DialogButton(
                                confirm,
                                DeleteAmber,
                                Color.White,
                                confirmOccurrence,
                                Modifier.fillMaxWidth(),
                            )
                            DialogButton(
                                "Delete All Occurrences",
                                Color.Transparent,
                                DeleteAmber,
                                confirmAll,
                                Modifier.fillMaxWidth(),
                                DeleteAmber,
                            )
                            CancelButton(onDismiss)
                        }
                    } else if (confirmKept != null) {
                        ActionColumn {
                            // Keep-variants only: weight(1f) on each button splits the row into
                            // equal halves. Keep is outlined in the accent colour; Delete All is
                            // filled amber.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                DialogButton(
                                    "Keep $familyWord",
                                    Color.Transparent,
                                    c.accent,
                                    confirmKept,
                                    Modifier.weight(1f),
                                    c.accent,
                                )
                                DialogButton(
                                    "Delete All",
                                    DeleteAmber,
                                    Color.White,
                                    confirmAll,
                                    Modifier.weight(1f),
                                )
                            }
                            CancelButton(onDismiss)
                        }
                    } else {
                        // Neither optional action: a plain Delete / Cancel pair side by side. The
                        // row carries its own 20dp top gap to match ActionColumn.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            DialogButton("Delete", DeleteAmber, Color.White, confirmAll, Modifier.weight(1f))
                            DialogButton("Cancel", Color.Transparent, c.muted, onDismiss, Modifier.weight(1f), c.border)
                        }
                    }
                }
            }
        }
    }
}

/** Full-width column of stacked dialog actions. */
@Composable private fun ActionColumn(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Gives every stacked layout the same 20dp gap above the actions and 10dp between them.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Reads the colours itself so each stacked layout ends with the same outlined, full-width Cancel
 * that only dismisses.
 */
@Composable private fun CancelButton(onDismiss: () -> Unit) {
    val c = LocalCalendarColors.current
    DialogButton(
        "Cancel", Color.Transparent, c.muted, onDismiss,
        Modifier.fillMaxWidth(), c.border,
    )
}

/**
 * One group of events: a divider and an upper-case heading, then each
 * member with its colour bar, title on one line, summary and time.
 * [dimmed] mutes the whole group.
 */
@Composable
private fun FamilyGroup(label: String, members: List<DeleteFamilyMember>, dimmed: Boolean = false) {
    val c = LocalCalendarColors.current
    val bodyFamily = LocalBodyFontFamily.current
    // Each call draws its own divider and heading, so two groups in a row stay visually separate.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        Text(
            text = label.uppercase(),
            color = if (dimmed) c.faint else c.muted, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.9.sp,
            fontFamily = bodyFamily,
            modifier = Modifier.padding(top = 12.dp, bottom = 3.dp),
        )
        members.forEach { member ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The 4dp bar uses the member's colour, at 0.45 alpha when the group is dimmed.
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(26.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (dimmed) member.colour.copy(alpha = 0.45f) else member.colour),
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Titles are cut to one line with an ellipsis so long names don't widen the
                    // row.
                    Text(
                        text = member.title, color = if (dimmed) c.muted else c.text, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFamily,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Blank summaries, whether empty or only spaces, are skipped rather than
                    // leaving an empty line.
                    if (member.summary.isNotBlank()) {
                        Text(
                            text = member.summary, color = c.muted, fontSize = 11.sp,
                            fontFamily = bodyFamily,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The time sits at the row's end and is left out when null, as in the inner-event
                // samples.
                if (member.time != null) {
                    Text(member.time, color = c.muted, fontSize = 11.5.sp,
                        fontFamily = bodyFamily)
                }
            }
        }
    }
}

/**
 * Outlined or filled button used by every action here. The caller's modifier comes first, so its
 * size and weight apply before the fixed height.
 */
@Composable
fun DialogButton(
    label: String,
    background: Color,
    contentColour: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    borderColour: Color? = null,
    height: Dp = 48.dp,
) {
    val shape = RoundedCornerShape(12.dp)
    val bodyFamily = LocalBodyFontFamily.current
    // Clipping before the background rounds the fill. The border is added only when a colour is
    // given. Clickable is applied last, after the clip, so the whole clipped box responds to taps.
    Box(
        modifier = modifier.height(height).clip(shape).background(background)
            .let { if (borderColour != null) it.border(1.dp, borderColour, shape) else it }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = contentColour, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFamily)
    }
}

/**
 * The colour shared by every destructive button in this file, both as fill and as outline.
 */
val DeleteAmber = Color(0xFFB45309)

/** Sample variants for the previews: the shifts of a work rota. */
private fun previewFamilyMembers(): List<DeleteFamilyMember> = listOf(
    DeleteFamilyMember("Early Shift", Color(0xFF2E7D52), "Every weekday", "7:00"),
    DeleteFamilyMember("Late Shift", Color(0xFF1D4ED8), "Every weekday", "14:00"),
)

/** Sample inner events for the previews, placed against their parent's start and end. */
private fun previewInnerEvents(): List<DeleteFamilyMember> = listOf(
    DeleteFamilyMember("Stand-up", DeleteAmber, "15 min after start"),
    DeleteFamilyMember("Handover", DeleteAmber, "30 min before end"),
)

/**
 * No optional callbacks, so this shows the plain Delete / Cancel row.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmDeleteDialog_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConfirmDeleteDialog("Team sync", onConfirm = {}, onDismiss = {})
    }
}

/**
 * Variants without inner events give the "also includes" heading. With no optional callbacks, the
 * actions stay the plain Delete / Cancel pair.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmDeleteDialog_WithVariants_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConfirmDeleteDialog(
            itemName = "Meet Jordan",
            onConfirm = {},
            onDismiss = {},
            variants = previewFamilyMembers(),
        )
    }
}

/**
 * onKeepVariants without onDeleteOccurrence gives the keep note and the Keep / Delete All row.
 * Inner events give the dimmed group and the "Versions of" heading.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmDeleteDialog_WithVariantsAndInnerEvents_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConfirmDeleteDialog(
            itemName = "Website relaunch",
            detail = "Everything on it goes too, and no task is re-homed. This can't be undone.",
            onConfirm = {},
            onDismiss = {},
            variants = previewFamilyMembers(),
            innerEvents = previewInnerEvents(),
            onKeepVariants = {},
        )
    }
}

/**
 * Both optional callbacks give the three stacked delete buttons, the first reading "Delete 12 Jun
 * Only".
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmDeleteDialog_RepeatsWithVariants_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConfirmDeleteDialog(
            itemName = "Planning committee",
            detail = "Deletes every occurrence.",
            onConfirm = {},
            onDeleteOccurrence = {},
            onDismiss = {},
            occurrenceLabel = "12 Jun",
            variants = previewFamilyMembers(),
            onKeepVariants = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmDeleteDialog_DeleteFrom_Preview() {
    val phone = EventCopy(
        "os_calendar", "OS Calendar", "4412", "Personal",
    )
    val google = EventCopy(
        "calendarsync:google:avery@mail.example:family", "Family",
        "7f3a", "Family",
    )
    // The host's destinationsFor returns two Ready destinations whatever id it gets. Its delete
    // and allowPhone callbacks do nothing.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
        LocalDeleteElsewhere provides DeleteElsewhereHost(
            destinationsFor = {
                listOf(
                    DeleteDestination(
                        phone, "Phone", "Personal",
                        DeleteDestination.State.Ready,
                    ),
                    DeleteDestination(
                        google, "Google", "avery@mail.example · Family",
                        DeleteDestination.State.Ready,
                    ),
                )
            },
            deleteElsewhere = { _, _, _ -> },
            allowPhone = {},
        ),
    ) {
        ConfirmDeleteDialog("Sunday run", onConfirm = {}, onDismiss = {})
    }
}

/**
 * Shown instead of the delete confirm for an event shared with invitees:
 * deleting it cancels it for everyone invited.
 */
@Composable
private fun CancelInvitedEventDialog(
    itemName: String,
    /** The date to cancel on its own ("11 Jun"), when that's offered. */
    dateLabel: String?,
    onCancelEvent: () -> Unit,
    /** Null when only the whole event can be cancelled. */
    onCancelDate: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val title = "Cancel $itemName?"
    // Three fixed sentences, plus one more about the single date when dateLabel is given.
    val detail = buildString {
        append("You've invited people to this event. Deleting it cancels it for them: ")
        append("everyone invited is told, plus ones included, and it's crossed ")
        append("out on their calendars if they added it.")
        if (dateLabel != null) {
            append(" Cancelling just $dateLabel tells them that day is off and the other dates stand.")
        }
    }
    // Choices are built in a fixed order with a null placeholder and then filtered. "Cancel Just
    // 11 Jun" appears only when both the label and its callback exist; Cancel (dismiss) and Cancel
    // Event are always present.
    val choices = listOf<ConfirmChoice?>(
        ConfirmChoice("Cancel", c.muted, onDismiss),
        if (dateLabel != null && onCancelDate != null) {
            ConfirmChoice("Cancel Just $dateLabel", c.danger, onCancelDate)
        } else null,
        ConfirmChoice("Cancel Event", c.danger, onCancelEvent),
    )
    AppConfirmDialog(title, detail, choices.filterNotNull(), onDismiss)
}
