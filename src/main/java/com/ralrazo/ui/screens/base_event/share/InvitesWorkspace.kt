package com.ralrazo.ui.screens.base_event.share

import androidx.compose.ui.unit.dp
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent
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
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ralrazo.ui.adaptive.clickable
import java.util.Locale
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.unit.Dp
import com.ralrazo.LocalMonoFontFamily
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreHoriz

/**
 * The view/search/filter/sort pipeline over the invited list.
 *
 * Every guest's status is read on [forDate] via [inviteStatusOn], both for the
 * [filter] and for the Reply column ordering. A non-empty [query] keeps only guests
 * whose name, plus-one names, field values or reference contain it, ignoring case.
 */
internal fun workspaceGuests(
  shared: SharedEvent,
  query: String,
  filter: GuestFilter,
  sort: GuestSort,
  forDate: String? = null,
): List<Invite> {
  // The query is trimmed and lowercased once, so a blank query keeps every guest that passes the
  // filter.
  val q = query.trim().lowercase()
  val shown =
    shared.invites
      .filter { invite ->
        val stateOn = inviteStatusOn(invite, forDate)
        val matchesFilter = when (filter) {
          GuestFilter.Everyone -> true
          GuestFilter.Going -> stateOn == InviteStatus.Going
          GuestFilter.NotReplied -> stateOn == InviteStatus.NotReplied
          GuestFilter.CantMakeIt -> stateOn == InviteStatus.CantMakeIt
          GuestFilter.NotSent -> stateOn == InviteStatus.NotSent
        }
        matchesFilter &&
          (q.isEmpty() || searchable(invite).any { it.lowercase().contains(q) })
      }
  // A status not in this list gets index -1 from indexOf and sorts ahead of Going.
  val replyRank = listOf(InviteStatus.Going, InviteStatus.NotReplied, InviteStatus.CantMakeIt, InviteStatus.NotSent)
  val byName = compareBy<Invite> { it.name.lowercase() }
  val ordering: Comparator<Invite> = when (sort.column) {
    "Guest" -> byName
    "Reply" -> compareBy<Invite> { replyRank.indexOf(inviteStatusOn(it, forDate)) }.then(byName)
    "Ticket Code" -> compareBy<Invite>({ it.hasNoTicketReference() }, { numberFirst(if (it.ticket) it.reference else null) }, { if (it.ticket) it.reference.orEmpty() else "" }).then(byName)
    // Any other column sorts by the guest's value for that column: filled first, numbers in numeric order.
    else -> compareBy<Invite>({ it.values[sort.column].isNullOrBlank() }, { numberFirst(it.values[sort.column]) }, { it.values[sort.column].orEmpty().lowercase() })
      .then(byName)
  }
  // Reversing flips the whole chain, name tie-break included, so descending sorts guests Z to A
  // within each group.
  return shown.sortedWith(if (sort.descending) ordering.reversed() else ordering)
}

private fun searchable(invite: Invite): List<String> =
  buildList {
    add(invite.name)
    // Places with no guest add nothing to search.
    invite.places.forEach { place -> place.guest?.name?.let { add(it) } }
    addAll(invite.values.values)
    invite.reference?.let { add(it) }
  }

/** Numeric-first ordering for place numbers: "10" sorts after "9", not between "1" and "2". */
private fun numberFirst(value: String?): Long {
  // Only leading digits count, so "12b" ranks as 12. Text with no leading digits, or digits too
  // long for a Long, ranks as Long.MAX_VALUE, after every number.
  val digits = value?.trim()?.takeWhile { it.isDigit() }
  return digits?.toLongOrNull() ?: Long.MAX_VALUE
}

/** Guest names pasted in bulk add, one per line, tab-delimited leading cell allowed. */
fun namesFromPaste(text: String): List<String> =
  text.lines().map { line -> line.substringBefore('\t').trim().trim(',').trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }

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
                            onSelectionChange = { i -> filter = GuestFilter.entries[i] },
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
                        nothingMatches = (query.isNotBlank() || filter != GuestFilter.Everyone) && guests.isEmpty(),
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
                        anyone = shared.anyone,
                        onMake = onMakeAnyoneLink,
                        onShare = onShareAnyone,
                        onStop = { confirmingStop = true },
                    )
                    // The From field shows shared.from, not local state, so typed text appears
                    // only once the caller passes back a SharedEvent carrying it.
                    InviteCard {
                        OutlinedTextField(
                            value = shared.options.from.orEmpty(),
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
            selected = forDate,
            eventColour = eventColour,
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
            name = person.name,
            onRemove = {
                onRemovePerson(person)
                removing = null
            },
            onKeep = { removing = null },
        )
    }

    // The cancel-the-whole-event confirmation. Confirming cancels the event and shuts it.
    if (confirmingCancel) {
        // onCancelEvent runs before the flag is cleared, so the dialog stays up until the callback
        // returns.
        CancelEventDialog(
            title = eventTitle,
            onCancel = {
                onCancelEvent()
                confirmingCancel = false
            },
            onKeep = { confirmingCancel = false },
        )
    }

    // The stop-sharing confirmation. Confirming stops sharing and shuts it; backing out does nothing.
    if (confirmingStop) {
        // Dismissing outside the choices clears the flag in the same way as Keep Sharing, so only
        // the Stop Sharing choice reaches onStopSharing.
        AppConfirmDialog(
            title = "Stop Sharing This Event?",
            text = "Every invite stops working, plus ones included, without saying why. Anything people " +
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

/** Column widths for the guest table. */
private val REPLY_W = 90.dp

/**
 * Fixed columns total 90 + 130 + 118 + 112 = 450 dp, plus 120 dp per detail. With two details that
 * is 690 dp before the 24 dp of row padding, and the Guest column gets whatever width is left.
 */
private val PLACES_W = 130.dp

private val DETAIL_W = 120.dp

private val CODE_W = 118.dp

private val ACTIONS_W = 112.dp

@Composable
private fun GuestTable(
    shared: SharedEvent,
    guests: List<Invite>,
    forDate: String?,
    sort: GuestSort,
    onSort: (String) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onAddPeople: (List<String>) -> Unit,
    nothingMatches: Boolean,
    modifier: Modifier = Modifier,
) {
    // colors and body are keys of the remembered list content, so a theme or font change rebuilds
    // it.
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val details = shared.options.details.map { it.name }
    val shape = RoundedCornerShape(13.dp)

    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape),
    ) {
        // ── Head row ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Guest column takes the width left over by the fixed-width columns.
            HeadCell("Guest", sort, onSort, Modifier.weight(1f))
            HeadCell("Reply", sort, onSort, Modifier.width(REPLY_W))
            // This header gets no sort state or handler.
            HeadCell("Plus Ones", null, null, Modifier.width(PLACES_W))
            // Each detail option adds one header, in the order of shared.options.details.
            details.forEach { HeadCell(it, sort, onSort, Modifier.width(DETAIL_W)) }
            HeadCell("Ticket Code", sort, onSort, Modifier.width(CODE_W))
            // The actions column has no heading, but the spacer still takes up its width.
            Spacer(Modifier.width(ACTIONS_W))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

        // ── Body rows ──
        // The list content is remembered so it is rebuilt only when its inputs change.
        val rowsContent: LazyListScope.() -> Unit = remember(
            guests, shared, details, forDate, onOpenPerson, onRemovePerson,
            onShareInvite, onCopyInvite, nothingMatches, colors, body,
        ) {
            {
                // The no-match message wins over any guests passed in. When nothingMatches is
                // false and guests is empty, the list has no items and only the footer shows.
                if (nothingMatches) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(Icons.Outlined.Search, null, tint = colors.faint, modifier = Modifier.size(24.dp))
                            Spacer(Modifier.height(8.dp))
                            Text("Nothing matches that search", fontSize = 13.sp, color = colors.muted, fontFamily = body)
                            Text("Try a different keyword or clear the filter.", fontSize = 11.sp, lineHeight = 15.sp, color = colors.faint, fontFamily = body)
                        }
                    }
                } else if (guests.isNotEmpty()) {
                    // Keys come from invite ids, so ids must be unique within guests; a duplicate
                    // key makes the lazy list throw.
                    items(guests, key = { it.id }) { invite ->
                        // The colour comes from the guest's place among all the invites, as on the
                        // phone's invites screen.
                        GuestRow(
                            invite = invite,
                            details = details,
                            colour = personColour(shared.invites.indexOf(invite)),
                            forDate = forDate,
                            onOpenPerson = onOpenPerson,
                            onRemovePerson = onRemovePerson,
                            onShareInvite = onShareInvite,
                            onCopyInvite = onCopyInvite,
                        )
                    }
                }
            }
        }
        // A weight without fill lets the list shrink to its rows instead of taking all the
        // leftover height, so the footer stays right below the last row.
        LazyColumn(
            Modifier.weight(1f, fill = false),
            content = rowsContent,
        )

        // ── Add people footer ──
        AddPeopleBox(onAddPeople = onAddPeople)
    }
}

// Header cell of the invites table: shows the column label, an arrow when this column is the
// active sort, and sorts by the column on click when onSort is given.
@Composable
private fun HeadCell(
    label: String,
    sort: GuestSort?,
    onSort: ((String) -> Unit)?,
    modifier: Modifier,
) {
    val c = LocalCalendarColors.current
    // A null sort never equals a label, so no column is active when nothing is sorted.
    val active = sort?.column == label
    // The !! cannot fail because active already implies sort is non-null.
    val arrow = if (active) (if (sort!!.descending) " ↓" else " ↑") else ""
    // Only the displayed text is uppercased, with Locale.ROOT so device locale cannot change the
    // casing.
    Text(
        "$label$arrow".uppercase(Locale.ROOT),
        color = if (active) c.accent else c.muted,
        fontSize = 10.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .then(
                if (onSort != null) {
                    // The raw label is the sort key, matching the comparison against sort.column
                    // above.
                    Modifier.clickable(onClickLabel = "Sort by $label", role = Role.Button) { onSort(label) }
                } else {
                    Modifier
                }
            )
            .padding(end = 8.dp),
    )
}

/**
 * One guest's line on the Guests panel. Selecting it opens that person's invite.
 */
@Composable
internal fun GuestRow(
    invite: Invite,
    details: List<String>,
    colour: Color,
    forDate: String?,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val status = inviteStatusOn(invite, forDate)
    var menu by remember { mutableStateOf(false) }
    // Selecting the row opens the person's invite.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "Change or remove ${invite.name}'s invite",
                role = Role.Button,
            ) { onOpenPerson(invite) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name block takes whatever width is left. Every other column has a fixed width, so
        // columns line up across rows.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            PersonInitial(invite.name, colour, 30)
            Spacer(Modifier.width(10.dp))
            Text(
                text = invite.name,
                color = colors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(modifier = Modifier.width(REPLY_W)) {
            StatusChip(status.label, status.tone())
            // Without a single date, note the guest's dates under the status.
            if (forDate == null) {
                // Nothing is drawn when the invite has no dates note.
                inviteDatesNote(invite)?.let { note ->
                    Text(
                        text = note,
                        color = colors.muted,
                        fontSize = 11.sp,
                        fontFamily = bodyFont,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // The places cell is muted only when the invite has no places.
        Cell(text = placesWords(invite), width = PLACES_W, muted = invite.places.isEmpty())
        // Adds one DETAIL_W cell per name, in the order of details. A name missing from
        // invite.values shows a muted dash; an empty string is shown as is, not muted.
        details.forEach { name ->
            Cell(
                text = invite.values[name] ?: "—",
                width = DETAIL_W,
                muted = invite.values[name] == null,
            )
        }
        // The reference is shown only when invite.ticket is true; a reference on a non-ticket
        // invite still reads "No ticket". Monospace is used only for a real reference.
        val ticket = invite.reference?.takeIf { invite.ticket }
        Cell(
            text = ticket ?: "No ticket",
            width = CODE_W,
            mono = ticket != null,
            muted = ticket == null,
        )
        // Copy and share appear only once the invite link has a secret.
        Row(
            modifier = Modifier.width(ACTIONS_W),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        ) {
            // The menu below sits outside this check, so Change and Remove stay reachable before
            // the link has a secret.
            if (invite.link.secret.isNotEmpty()) {
                SmallOutlined(
                    onClick = { onCopyInvite(invite) },
                    content = {
                        Text(
                            text = if (invite.ticket) "Copy ticket" else "Copy link",
                            color = colors.text,
                            fontSize = 12.sp,
                        )
                    },
                )
                ShareButton({ onShareInvite(invite) }, "Share ${invite.name}'s link")
            }
            // Further actions sit behind this menu.
            Box(contentAlignment = Alignment.TopStart) {
                androidx.compose.material3.IconButton(
                    onClick = { menu = true },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "More for ${invite.name}",
                        tint = colors.muted,
                    )
                }
                // The Box around the button and this menu makes the menu open next to this row's
                // button.
                androidx.compose.material3.DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    // Each item closes the menu before it runs its callback, so the menu is not
                    // left open over whatever the callback does. This item does the same as
                    // tapping the row.
                    DropdownMenuItem(
                        text = { Text("Change invite", color = colors.text, fontFamily = bodyFont) },
                        onClick = {
                            menu = false
                            onOpenPerson(invite)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Remove ${invite.name}", color = colors.text, fontFamily = bodyFont) },
                        onClick = {
                            menu = false
                            onRemovePerson(invite)
                        },
                    )
                }
            }
        }
    }
}

// One row of the places list: the guest, the reply chip, the host's detail cells and the reply code.
@Composable
fun PlaceRow(host: Invite, slot: Int, guest: String?, details: List<String>, hostAway: Boolean = false) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        Modifier.fillMaxWidth().background(colors.surface2.copy(alpha = 0.45f))
            .padding(start = 52.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (guest != null) "+ $guest" else "+ ${ordinal(slot)} place, nothing yet",
            color = if (guest != null) colors.text else colors.muted,
            fontSize = 13.sp,
            fontWeight = if (guest != null) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = bodyFont,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Fixed width is kept even when no chip is drawn, so empty places stay aligned with the
        // columns of filled ones.
        Box(Modifier.width(REPLY_W)) {
            if (guest != null) {
                // A filled place takes its reply from the host, so an away host marks the guest as
                // not coming too.
                if (hostAway) StatusChip("Can't Make It", ChipTone.Danger)
                else StatusChip("Going", ChipTone.Going)
            }
        }
        // Only the first word of the host's name is used, so "Ana Ruiz" gives "Ana's plus one"; a
        // name without spaces is used whole.
        Cell("${host.name.substringBefore(' ')}'s plus one", PLACES_W, muted = true)
        // A field the host lacks yields an empty cell, keeping one cell per detail column.
        details.forEach { field -> Cell(host.values[field].orEmpty(), DETAIL_W, muted = true) }
        // The code is only shown for ticketed invites that have a reference.
        Cell(host.reference?.takeIf { host.ticket }?.let { "$it-$slot" }.orEmpty(), CODE_W, mono = true, muted = guest == null)
        // Reserves the actions column width; this row has no actions of its own.
        Spacer(Modifier.width(ACTIONS_W))
    }
}

// Summarises an invite's places and how many of them hold a guest who is going.
private fun placesWords(invite: Invite): String {
    val n = invite.places.size
    // An empty list reads "None", not "0 places".
    if (n == 0) return "None"
    // Only guests whose answer is exactly "GOING" count; a place with no guest or another answer
    // adds nothing. With 3 places and 2 going this reads "3 places, 2 named".
    val named = invite.places.count { it.guest?.answer == "GOING" }
    val base = if (n == 1) "1 place" else "$n places"
    return if (named > 0) "$base, $named named" else base
}

// Single-line table cell with a fixed width.
@Composable
private fun Cell(text: String, width: Dp, mono: Boolean = false, muted: Boolean = false) {
    val t = LocalCalendarColors.current
    // The end padding sits inside the fixed width, so text gets width minus 8dp before
    // ellipsizing.
    Text(
        text,
        color = if (muted) t.muted else t.text,
        fontSize = 13.sp,
        fontFamily = if (mono) LocalMonoFontFamily.current else LocalBodyFontFamily.current,
        fontWeight = if (mono) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.width(width).padding(end = 8.dp)
    )
}

@Composable
private fun AddPeopleBox(onAddPeople: (List<String>) -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    var text by remember { mutableStateOf("") }
    // Recomputed from the field text on every recomposition, so the button's enabled state, border
    // and label follow each keystroke.
    val names = namesFromPaste(text)

    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(".../Add a place...", color = colors.muted, fontFamily = bodyFont, fontSize = 13.sp) },
            maxLines = 6,
            shape = RoundedCornerShape(10.dp),
            colors = inviteFieldColours(),
        )
        Spacer(Modifier.width(10.dp))
        OutlinedButton(
            onClick = { onAddPeople(names); text = "" },
            modifier = Modifier.height(52.dp),
            enabled = names.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.accent,
            ),
            border = BorderStroke(1.dp, if (names.isEmpty()) colors.border else colors.accent),
        ) {
            Icon(Icons.Default.PersonAdd, null, Modifier.size(16.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                when {
                    // Several names show only the count, for example "Add 3".
                    names.size > 1 -> "Add ${names.size}"
                    // A single name is cut to its first 12 characters, so a 20-character name
                    // shows only its first 12.
                    names.size == 1 -> "Add ${names[0].take(12)}"
                    else -> "Add"
                },
                fontFamily = bodyFont, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Guests holding a ticket reference sort first.
private fun Invite.hasNoTicketReference() =
    (if (ticket) reference else null) == null

/**
 * A null reference compares as the empty string, so within each ticket group guests without a
 * reference sort ahead of those with one.
 */
private fun Invite.referenceOrEmpty() = reference ?: ""

// True when the guest has no value in the sorted column.
private fun blankKey(sort: GuestSort, invite: Invite): Comparable<*> =
    invite.values[sort.column].isNullOrBlank()

/**
 * A guest without this column passes null to numberFirst.
 */
private fun numberKey(sort: GuestSort, invite: Invite): Comparable<*> =
    numberFirst(invite.values[sort.column])

/**
 * Lowercasing makes the sort ignore case, so "alice" sorts before "Bob". A guest with no value in
 * the column sorts as the empty string, ahead of any text in ascending order.
 */
private fun textKey(sort: GuestSort, invite: Invite): Comparable<*> =
    (invite.values[sort.column] ?: "").lowercase()

@Composable
private fun backIcon(colors: CalendarColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = colors.text,
    )
}

private fun onQueryChanged(queryState: MutableState<String>, text: String) {
    queryState.value = text
}

private fun onFilterIndexChanged(filterState: MutableState<GuestFilter>, index: Int) {
    // The index is a position in GuestFilter's declaration order. An index outside its entries
    // throws IndexOutOfBoundsException.
    filterState.value = GuestFilter.entries[index]
}

@Composable
private fun searchPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    Text(
        "Search guests",
        color = colors.faint,
        fontSize = 14.sp,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.dateLabel(bodyFont: FontFamily, forDateState: MutableState<LocalDate?>) {
    val forDate = forDateState.value
    // With no date chosen the label reads "Every Date"; the arrow follows either text.
    Text(
        (forDate?.let(::longDay) ?: "Every Date") + "  ▾",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

// Clicking the sorted column flips its direction; another column starts a new sort.
private fun onSortColumnClicked(sortState: MutableState<GuestSort>, column: String) {
    sortState.value =
        if (sortState.value.column == column) {
            // The same column keeps its key and only reverses direction, so repeated clicks
            // alternate ascending and descending.
            sortState.value.copy(descending = !sortState.value.descending)
        } else {
            // A newly chosen column starts in GuestSort's default direction rather than keeping
            // the previous direction.
            GuestSort(column)
        }
}

private fun onRemoveRequested(removingState: MutableState<Invite?>, invite: Invite) {
    removingState.value = invite
}

@Composable
private fun RowScope.cancelEventLabel(colors: CalendarColors, bodyFont: FontFamily) {
    Text("Cancel Event", color = colors.danger, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
}

@Composable
private fun RowScope.stopSharingLabel(colors: CalendarColors, bodyFont: FontFamily) {
    Text("Stop Sharing", color = colors.muted, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
}

@Composable
private fun guestListRow(shared: SharedEvent, onGuestList: () -> Unit) {
    ChevronRow(
        "Guest List For The Door",
        guestListSummary(shared),
        onGuestList,
    ) {
        // The row's title already labels this icon, so it carries no content description.
        Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = null)
    }
}

@Composable
private fun optionsRows(
    shared: SharedEvent,
    onFromChanged: (String) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    // A missing sender name shows as an empty field.
    InvitesFromRow(shared.options.from.orEmpty(), onFromChanged)
    CardDivider()
    ChevronRow(
        "Notes To Send",
        shared.options.notesToSend.asSummary("None."),
        onOpenNotes,
    )
    CardDivider()
    ChevronRow(
        "Individual Invite Details",
        shared.options.details.map { it.name }.asSummary("None."),
        onOpenDetails,
    )
}

@Composable
private fun RowScope.publishLabel(busy: Boolean, bodyFont: FontFamily) {
    Text(
        if (busy) "Working" else "Publish Latest Changes",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/** Stores the date chosen in the picker and closes the picker. */
private fun pickForDate(forDate: MutableState<LocalDate>, pickingDate: MutableState<Boolean>, date: LocalDate) {
    forDate.value = date
    pickingDate.value = false
}

/** Closes the remove prompt, then removes the guest. */
private fun confirmRemove(onRemovePerson: (Invite) -> Unit, person: Invite, removing: MutableState<Invite?>) {
    // The prompt is cleared before the callback, so a callback that opens a new prompt is not
    // undone.
    removing.value = null
    onRemovePerson(person)
}

/** Closes the cancel prompt, then cancels the event. */
private fun confirmCancelEvent(onCancelEvent: () -> Unit, confirmingCancel: MutableState<Boolean>) {
    confirmingCancel.value = false
    onCancelEvent()
}

/** Closes the stop-sharing prompt, then stops sharing. */
private fun confirmStopSharing(onStopSharing: () -> Unit, confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
    onStopSharing()
}

// ── Guests ──────────────────────────────────────────────────────────────────

/** The guest table's list: one row per guest, keyed by invite id, and a note
 *  when the list is empty. */
private fun LazyListScope.guestTableItems(
    guests: List<Invite>,
    shared: SharedEvent,
    details: List<String>,
    forDate: String?,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    nothingMatches: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    // Keys must be unique within the list, since Compose throws on duplicate keys; keying by id
    // keeps each row's state with its guest when the list is filtered or reordered.
    items(guests, key = { it.id }) { invite ->
        GuestRow(invite, details, personColour(shared.invites.indexOf(invite)), forDate, onOpenPerson, onRemovePerson, onShareInvite, onCopyInvite)
    }
    // This adds the note only when no guest rows were emitted above.
    if (guests.isEmpty()) {
        item {
            // nothingMatches separates a filter that hides every guest from an event with no
            // guests.
            Text(
                if (nothingMatches) "Nobody matches." else "Nobody invited yet. Add people below.",
                Modifier.padding(16.dp), color = colors.muted, fontSize = 13.sp, fontFamily = bodyFont,
            )
        }
    }
}

/** Row menu: closes the menu, then opens the guest. */
private fun openPersonFromMenu(onOpenPerson: (Invite) -> Unit, invite: Invite, menu: MutableState<Boolean>) {
    menu.value = false
    onOpenPerson(invite)
}

/** Row menu: closes the menu, then removes the guest. */
private fun removePersonFromMenu(onRemovePerson: (Invite) -> Unit, invite: Invite, menu: MutableState<Boolean>) {
    menu.value = false
    onRemovePerson(invite)
}

/** Row menu label, addressing the guest by first name. */
@Composable
private fun ChangeInviteLabel(invite: Invite, bodyFont: FontFamily) {
    // substringBefore returns the whole name when it has no space, so "Ana Lima" gives "Ana" and
    // "Ana" stays "Ana".
    Text("Change ${invite.name.substringBefore(' ')}'s Invite", fontFamily = bodyFont)
}

@Composable
private fun guestRowMoreIcon(invite: Invite, colors: CalendarColors) {
    // The guest's name in the description lets screen readers tell one row's menu button from
    // another's.
    Icon(
        Icons.Default.MoreHoriz,
        contentDescription = "More for " + invite.name,
        tint = colors.muted,
    )
}

@Composable
private fun ColumnScope.guestRowMenuItems(
    onOpenPerson: (String) -> Unit, invite: Invite, onRemovePerson: (String) -> Unit,
    bodyFont: FontFamily, menuOpen: MutableState<Boolean>, colors: CalendarColors,
) {
    DropdownMenuItem(
        text = { Text("Change invite", color = colors.text, fontFamily = bodyFont) },
        onClick = remember(onOpenPerson, invite) {
            { menuOpen.value = false; onOpenPerson(invite.id) }
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                "Remove Invite\u2026",
                color = colors.danger,
                fontFamily = bodyFont,
            )
        },
        onClick = remember(onRemovePerson, invite) {
            { menuOpen.value = false; onRemovePerson(invite.id) }
        },
    )
}

@Composable
private fun guestRowCopyIcon(invite: Invite, colors: CalendarColors) {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = "Copy " + invite.name + "'s link",
        modifier = Modifier.size(14.dp),
        tint = colors.accent,
    )
}

private fun guestRowMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

/**
 * Writing this state makes every composable that reads it recompose, which opens or closes the
 * menu.
 */
private fun setGuestRowMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

private fun addPeopleBoxTextChanged(textDelegate: MutableState<String>, text: String) {
    setAddPeopleBoxText(textDelegate, text)
}

@Composable
private fun addPeopleBoxPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    Text(
        "Add people. Type a name, or paste a list with one name per line.",
        color = colors.faint,
        fontSize = 14.sp,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.addPeopleBoxButtonLabel(names: List<String>, bodyFont: FontFamily) {
    // Zero or one name shows plain "Add"; only a multi-name paste shows a count, so three names
    // read "Add 3 People".
    Text(
        if (names.size > 1) "Add " + names.size + " People" else "Add",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

private fun addPeopleBoxText(textDelegate: MutableState<String>): String = textDelegate.value

/**
 * Writing this state recomposes the box and its button label.
 */
private fun setAddPeopleBoxText(textDelegate: MutableState<String>, value: String) {
    textDelegate.value = value
}
