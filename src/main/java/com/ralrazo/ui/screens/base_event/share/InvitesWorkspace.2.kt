package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import kotlinx.datetime.LocalDate

/**
 * The invites workspace -- the host's event console. A title strip on top (back
 * arrow and the event), then a table of the guests on the left and a slim set of
 * cards on the right. It covers the whole window.
 *
 * The LEFT pane is the guest list: a lead line that reads as plain prose, a reply
 * search beside a status filter, a day picker for multi-day events, and the table.
 * The RIGHT pane holds the phone request banners, the guest list card, the
 * [AnyoneCard], the notes and details card, the notice and error lines, Publish
 * latest, and the cancel and stop actions.
 */
@Composable
internal fun InvitesWorkspace(
    shared: SharedEvent,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    notice: String?,
    phoneRequests: List<PhoneRequest>,
    onBack: () -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onAddPeople: (List<String>) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
    onFromChanged: (String) -> Unit,
    onPublishLatest: () -> Unit,
    onCancelEvent: () -> Unit,
    onStopSharing: () -> Unit,
    onMakeAnyoneLink: () -> Unit,
    onShareAnyone: (AnyoneLink) -> Unit,
    onGuestList: () -> Unit,
    onRetryRequest: (PhoneRequest) -> Unit,
    onDismissRequest: (PhoneRequest) -> Unit,
    // The event's day or days (its single date when it has no extra days), so a two-day event's
    // table can be read for one day; one or fewer days is a single-day event and no picker shows.
    eventDates: List<LocalDate> = emptyList(),
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Kept with remember, so the search text survives recomposition but starts empty again
    // whenever the workspace leaves composition and comes back.
    var query by remember { mutableStateOf("") }
    // Everyone is the baseline the table's filtering flag compares against, so any other segment
    // counts as a narrowing.
    var filter by remember { mutableStateOf(GuestFilter.Everyone) }
    // Which column the table is sorted by, and which way; [workspaceGuests] reorders by it.
    var sort by remember { mutableStateOf(GuestSort()) }
    // The day the guest list reads, picked above the table for a multi-day event; null
    // reads every reply it has.
    var forDate by remember { mutableStateOf<LocalDate?>(null) }
    // True only while the day picker dialog is open; both a pick and a dismiss clear it.
    var pickingDate by remember { mutableStateOf(false) }
    // The guest whose removal is being confirmed, or null while no dialog is showing.
    var removing by remember { mutableStateOf<Invite?>(null) }
    // Set while the cancel-the-whole-event confirmation dialog is showing.
    var confirmingCancel by remember { mutableStateOf(false) }
    // Set while the stop-sharing confirmation dialog is showing.
    var confirmingStop by remember { mutableStateOf(false) }

    // The system back does the same as the back arrow.
    PlatformBackHandler(enabled = true, onBack = onBack)
    // A full-window sheet with a flat [colors.bg] surface over a dimmed backdrop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clip comes before the background so the fill takes the rounded corners; the border
        // is drawn last, on top, with the same 16 dp shape so the two edges line up.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.bg)
                .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
        ) {
            // -- the title strip: back and the event (provider mark + title + date, reused) --
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Calls the same onBack as the system back handler above, so both exits behave
                // alike.
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = colors.text)
                }
                Spacer(Modifier.width(6.dp))
                // The weight gives the strip all the width the back button and spacer leave, so a
                // long title is bounded by the window rather than pushing past it.
                Box(modifier = Modifier.weight(1f)) {
                    EventStrip(eventTitle, eventWhen, eventColour)
                }
            }
            // A 1 dp rule between the title strip and the body.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))

            // -- one full-width row -- the guest table, then the slim preview column --
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // -- the LEFT pane: the guest list -- the headline. It takes the whole
                //    remaining width. --------------------------------------------------
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The lead line: the replies, kept to one short sentence.
                    TallyProse(shared)
                    // The reply search and the status filter, on one row: search on the left,
                    // the filter pill on the right.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The field takes whatever width the fixed 560 dp filter pill leaves on
                        // the row, so a narrow window shrinks the search box, not the pill.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            placeholder = { Text("Search", color = colors.muted, fontFamily = bodyFont, fontSize = 14.sp) },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = inviteFieldColours(),
                        )
                        // The status filter, one segmented pill with a segment per [GuestFilter].
                        // Everyone is the default and clears the filter.
                        SegmentedPill(
                            options = GuestFilter.entries.map { it.label },
                            selectedIndex = filter.ordinal,
                            onSelect = { i -> filter = GuestFilter.entries[i] },
                            modifier = Modifier.width(560.dp),
                            size = SegmentedPillSize.Regular,
                        )
                    }
                    // The day selector, shown only when the event spans more than one day. It
                    // opens the day picker.
                    if (eventDates.size > 1) {
                        // A single-day event, or an empty list, never reaches here, so forDate
                        // stays null and every reply is read.
                        Row(
                            modifier = Modifier.padding(top = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Replies for", color = colors.muted, fontSize = 13.sp, fontFamily = bodyFont)
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(
                                onClick = { pickingDate = true },
                                shape = RoundedCornerShape(9.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                                border = BorderStroke(1.dp, colors.border),
                            ) {
                                // A kotlinx LocalDate prints in ISO year-month-day form; null
                                // shows as All days.
                                Text(forDate?.toString() ?: "All days", fontFamily = bodyFont, fontSize = 13.sp)
                            }
                        }
                    }
                    // This gap is kept even when the day row is hidden, so the table starts below
                    // the search row either way.
                    Spacer(Modifier.height(10.dp))
                    // The table: one row per guest left showing by the reply search and the status
                    // filter, in [sort] order (a column header changes it).
                    val guests = workspaceGuests(
                        shared,
                        query,
                        filter,
                        sort,
                        forDate?.toString(),
                    )
                    // The table gets the same forDate string as workspaceGuests, so the rows and
                    // the cells read the same day. A remove only records the guest in removing;
                    // nothing is removed until the dialog below is confirmed. Filtering is true
                    // only for a query with non-blank text or a filter other than Everyone, so a
                    // query of spaces alone does not count. With fill = false the table takes only
                    // the height its rows need, up to the space left.
                    GuestTable(
                        shared,
                        guests,
                        forDate?.toString(),
                        sort,
                        { column -> sort = sort.toggled(column) },
                        onOpenPerson,
                        { person -> removing = person },
                        onShareInvite,
                        onCopyInvite,
                        onAddPeople,
                        filtering = query.isNotBlank() || filter != GuestFilter.Everyone,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                }
                // A 1 dp vertical rule that splits the guest pane from the card column.
                Box(Modifier.width(1.dp).fillMaxHeight().background(colors.divider))
                // -- the RIGHT pane: a slim scrolling column of cards and actions. ---------
                Column(
                    modifier = Modifier
                        .width(330.dp)
                        .fillMaxHeight()
                        .background(colors.surface2.copy(alpha = 0.5f))
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each banner's retry and dismiss are bound to that banner's own request, so
                    // acting on one leaves the others alone.
                    bannerRequests(phoneRequests).forEach { request ->
                        PhoneRequestBanner(
                            request,
                            { onRetryRequest(request) },
                            { onDismissRequest(request) },
                        )
                    }
                    // With no invites there is no count or guest list button to show, so the card
                    // is left out.
                    if (shared.invites.isNotEmpty()) {
                        InviteCard {
                            Text("${shared.invites.size} invited", fontSize = 13.sp)
                            TextButton(onClick = onGuestList) {
                                Text("Guest list")
                            }
                        }
                    }
                    // The anyone link card always shows, whether or not shared.anyone is set;
                    // making a link and sharing an existing one are separate callbacks.
                    AnyoneCard(
                        link = shared.anyone,
                        onMake = onMakeAnyoneLink,
                        onShareLink = onShareAnyone,
                    )
                    // The From field shows shared.from, not local state, so typed text appears
                    // only once the caller passes back a SharedEvent carrying it.
                    InviteCard {
                        OutlinedTextField(
                            value = shared.from,
                            onValueChange = onFromChanged,
                            singleLine = true,
                            label = { Text("From") },
                        )
                        TextButton(onClick = onOpenNotes) {
                            Text("Notes")
                        }
                        TextButton(onClick = onOpenDetails) {
                            Text("Details")
                        }
                    }
                    // Notice and error are independent; when both are set, the notice sits above
                    // the error.
                    if (notice != null) {
                        Text(
                            notice,
                            color = colors.accent,
                            fontSize = 13.sp,
                            fontFamily = bodyFont,
                        )
                    }
                    if (error != null) {
                        Text(
                            error,
                            color = colors.danger,
                            fontSize = 13.sp,
                            fontFamily = bodyFont,
                        )
                    }
                    // Disabled while busy so a second publish cannot start, and the label switches
                    // to Publishing… for that time.
                    OutlinedButton(
                        onClick = onPublishLatest,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                        border = BorderStroke(1.dp, colors.border),
                    ) {
                        Text(if (busy) "Publishing…" else "Publish latest", fontFamily = bodyFont)
                    }
                    // Cancel event and stop sharing -- quiet text actions at the foot of the
                    // console. Both open a confirm dialog before anything is done.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons only raise a confirmation flag, and both are disabled while
                        // busy, so neither dialog can open during a publish.
                        TextButton({ confirmingCancel = true }, enabled = !busy) {
                            Text("Cancel Event", color = colors.text, fontFamily = bodyFont)
                        }
                        TextButton({ confirmingStop = true }, enabled = !busy) {
                            Text("Stop Sharing", color = colors.danger, fontFamily = bodyFont)
                        }
                    }
                }
            }
        }
    }

    // The day picker, over the whole workspace like the other dialogs below. A pick
    // re-reads the guest list for that day; dismissing backs out without changing it.
    if (pickingDate) {
        // The dialogs are composed after the workspace Box, so they show over it. Choosing a date
        // also closes the picker; dismissing keeps the day already read.
        EventDatePickerDialog(
            dates = eventDates,
            picked = forDate,
            accent = eventColour,
            onPick = { date ->
                forDate = date
                pickingDate = false
            },
            onDismiss = { pickingDate = false },
        )
    }

    // The remove confirmation. Confirming removes the guest and shuts it; dismissing just shuts it.
    removing?.let { person ->
        RemoveInviteDialog(
            guestName = person.name,
            onConfirm = {
                onRemovePerson(person)
                removing = null
            },
            onDismiss = { removing = null },
        )
    }

    // The cancel-the-whole-event confirmation. Confirming cancels the event and shuts it.
    if (confirmingCancel) {
        // onCancelEvent runs before the flag is cleared, so the dialog stays up until the callback
        // returns.
        CancelEventDialog(
            eventTitle = eventTitle,
            onConfirm = {
                onCancelEvent()
                confirmingCancel = false
            },
            onDismiss = { confirmingCancel = false },
        )
    }

    // The stop-sharing confirmation. Confirming stops sharing and shuts it; backing out does nothing.
    if (confirmingStop) {
        // Dismissing outside the choices clears the flag in the same way as Keep Sharing, so only
        // the Stop Sharing choice reaches onStopSharing.
        AppConfirmDialog(
            title = "Stop Sharing This Event?",
            body = "Every invite stops working, plus ones included, without saying why. Anything people " +
                "already added to their own calendars stays there. To tell everyone it's off, cancel the " +
                "event instead.",
            choices = listOf(
                ConfirmChoice("Keep Sharing", colors.muted) { confirmingStop = false },
                ConfirmChoice("Stop Sharing", colors.danger) {
                    // The callback runs first and the dialog shuts after it, matching the other
                    // confirmations.
                    onStopSharing()
                    confirmingStop = false
                },
            ),
            onDismiss = { confirmingStop = false },
        )
    }
}
