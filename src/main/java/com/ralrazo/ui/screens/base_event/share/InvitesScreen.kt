/*
 * Builds the invites screen for a shared event as one scrolling column. The column holds a header,
 * the event strip, phone-request banners, tally prose, the people card, an allowance line, the
 * anyone-link card, the details card, an optional guest-list link, error and notice text, a
 * publish button and two exit actions. Event data comes in through parameters, and every change to
 * the event goes back out through callbacks. The screen keeps only two confirmation flags, the
 * draft name for a new person and the from field's draft. A canAdd rule derived from the allowance
 * gates adding people and making or sharing the anyone link. Confirmation dialogs sit outside the
 * column, and each one clears its flag before it calls its callback.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.clip
import obnotor.composeapp.generated.resources.list_checks
import obnotor.composeapp.generated.resources.Res
import com.ralrazo.localCalendarColors
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.semantics.Role
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.ui.adaptive.clickable
import androidx.compose.foundation.border
import com.ralrazo.sharing.eventlink.CollectedReply
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.LightSandColors
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.PlusOneGuest
import com.ralrazo.sharing.eventlink.PlusOnePlace
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import androidx.compose.material.icons.filled.ContentCopy
import com.ralrazo.sharing.eventlink.LinkRecord

/**
 * The caller owns busy, error and notice. While busy is true, the publish, cancel and stop buttons
 * are disabled and the publish label becomes a spinner. Optional parameters default to no
 * guest-list link, no banners, no allowance (so adding stays allowed) and no-op callbacks.
 */
@Composable
fun InvitesScreen(
    shared: SharedEvent,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
    onAddPerson: (String) -> Unit,
    onFromChanged: (String) -> Unit,
    onPublishLatest: () -> Unit,
    onStopSharing: () -> Unit,
    onMakeAnyoneLink: () -> Unit,
    onShareAnyone: (AnyoneLink) -> Unit,
    onGuestList: (() -> Unit)? = null,
    /**
     * A transient note, shown above the buttons.
     */
    notice: String? = null,
    /**
     * Phone requests shown as banners near the top, each with a retry and a dismiss.
     */
    phoneRequests: List<PhoneRequest> = emptyList(),
    onRetryRequest: (PhoneRequest) -> Unit = {},
    onDismissRequest: (PhoneRequest) -> Unit = {},
    onOpenPerson: (Invite) -> Unit = {},
    /**
     * Cancel the whole event for everyone. Distinct from [onStopSharing], which
     * ends the invites without saying why.
     */
    onCancelEvent: () -> Unit = {},
    /**
     * What this plan still allows, or null when there is no allowance to show.
     * Shown under the invite list.
     */
    allowance: InviteAllowance? = null,
) {
    // Colours and font come from composition locals, so a caller or preview must provide them; the
    // preview below supplies LightSandColors.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Both flags use plain remember, so they survive recomposition but reset whenever this screen
    // leaves the composition.
    var confirmingStop by remember { mutableStateOf(false) }
    var confirmingCancel by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var because PeopleSection and
    // addPersonFromName both read and write the same draft. addPersonFromName empties it after a
    // successful add.
    val newName = remember { mutableStateOf("") }

    // One rule, shared by the person list and the anyone link.
    val canAdd = allowance == null || allowance.left > 0

    // Registered unconditionally with onBack, the same callback the header's back arrow uses.
    PlatformBackHandler(true, onBack)

    // Modifier order matters here. The background comes before the inset padding, so it also fills
    // behind the system bars. Scrolling is applied inside the insets, and the horizontal padding
    // comes after verticalScroll, so it scrolls together with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        // Header row: a back arrow followed by the screen title, both left-aligned.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = colors.text,
                )
            }
            Text(
                "Invites",
                color = colors.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }

        // Title, when-text and colour are passed through unchanged.
        EventStrip(eventTitle, eventWhen, eventColour)

        // One banner for each request that bannerRequests returns, each with 10dp of space above
        // it; an empty result draws nothing.
        for (request in bannerRequests(phoneRequests)) {
            Spacer(Modifier.height(10.dp))
            // The retry and dismiss lambdas are remembered, keyed on the callback and the request.
            // The banner therefore gets the same lambda instances across recompositions until
            // either key changes.
            PhoneRequestBanner(
                request,
                remember(onRetryRequest, request) { { onRetryRequest(request) } },
                remember(onDismissRequest, request) { { onDismissRequest(request) } },
            )
        }

        // Draws nothing when the tally sentence is empty, so the people card then follows the
        // banners directly.
        TallyProse(shared)

        // The people card lists each invite with its plus-ones and ends with the add-by-name row.
        // That row shares the newName draft with this screen.
        InviteCard {
            PeopleSection(
                shared = shared,
                canAdd = canAdd,
                onAddPerson = onAddPerson,
                onOpenPerson = onOpenPerson,
                onShareInvite = onShareInvite,
                onCopyInvite = onCopyInvite,
                newName = newName,
            )
        }

        // The allowance line appears only when an allowance is given, with its wording taken from
        // InviteAllowanceWords.screen.
        allowance?.let { a ->
            val line = InviteAllowanceWords.screen(a)
            Text(
                line,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                lineHeight = 17.5.sp,
            )
        }
        // The gap below is 10dp when the allowance line is shown and 8dp otherwise.
        Spacer(Modifier.height(if (allowance != null) 10.dp else 8.dp))

        // onStop only raises confirmingStop. Stopping the anyone link therefore opens the same
        // dialog as the bottom Stop Sharing button, which ends with onStopSharing for the whole
        // event. canMake is the same canAdd that gates the people list.
        AnyoneCard(
            anyone = shared.anyone,
            onMake = onMakeAnyoneLink,
            onShare = onShareAnyone,
            onStop = { confirmingStop = true },
            canMake = canAdd,
        )

        Spacer(Modifier.height(8.dp))

        // onFromChanged is wrapped in a fresh lambda each composition before being handed down to
        // the from row.
        InviteCard {
            DetailsSection(
                shared = shared,
                onFromChanged = { onFromChanged(it) },
                onOpenNotes = onOpenNotes,
                onOpenDetails = onOpenDetails,
            )
        }

        // The guest list link only shows once there is someone invited.
        if (onGuestList != null && shared.invites.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            InviteCard {
                // The whole row is tappable. Giving the label weight 1f pushes the chevron to the
                // far end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onGuestList() }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Collect from the waitlist",
                        modifier = Modifier.weight(1f),
                        color = colors.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = bodyFont,
                    )
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = null,
                        tint = colors.muted,
                    )
                }
            }
        }

        // Errors appear in the danger colour above any notice. Both can be visible at the same
        // time.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = colors.danger,
                fontSize = 13.sp,
                fontFamily = bodyFont,
            )
        }
        // A notice uses the accent colour and sits just above the publish button.
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = colors.accent,
                fontSize = 13.sp,
                fontFamily = bodyFont,
            )
        }

        Spacer(Modifier.height(10.dp))

        // The button has a fixed 48dp height and is disabled while busy, so a publish cannot be
        // started twice.
        OutlinedButton(
            onClick = onPublishLatest,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
            border = BorderStroke(1.dp, colors.border),
        ) {
            // The spinner replaces the label while busy. Because the button height is fixed, the
            // layout does not jump.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.text,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    "Update Promises",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = bodyFont,
                )
            }
        }

        // Two ways out, side by side: "Stop Sharing" ends the invites without
        // saying why, "Cancel" tells everyone it is off.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Only raises the flag; the event is cancelled later, through CancelEventDialog's
            // onCancel.
            TextButton(onClick = { confirmingCancel = true }, enabled = !busy) {
                Text(
                    "Cancel Event",
                    color = colors.danger,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                )
            }
            // Shares the confirmingStop flag with the anyone card's stop action, so both lead to
            // the same dialog.
            TextButton(onClick = { confirmingStop = true }, enabled = !busy) {
                Text(
                    "Stop Sharing",
                    color = colors.danger,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                )
            }
        }

        // Bottom space keeps the last buttons from sitting against the navigation bar inset.
        Spacer(Modifier.height(32.dp))
    }

    // Dialogs are composed after the column, outside the scrolling content, and appear only while
    // their flag is true.
    if (confirmingCancel) {
        // The cancel lambda is remembered and keyed on onCancelEvent, so it is rebuilt only when
        // the callback changes.
        CancelEventDialog(
            title = eventTitle,
            onCancel = remember(onCancelEvent) {
                {
                    // The flag is cleared before the callback runs, so the dialog closes even if
                    // onCancelEvent leads to navigation.
                    confirmingCancel = false
                    onCancelEvent()
                }
            },
            onKeep = { confirmingCancel = false },
        )
    }

    // Three ways out (Keep Sharing, Stop Sharing or dismissing) all clear the flag. Only Stop
    // Sharing calls onStopSharing.
    if (confirmingStop) {
        AppConfirmDialog(
            title = "Stop Sharing This Event?",
            text = "Every invite stops working, plus ones included, without saying why. " +
                "Anything people already added to their own calendars stays there. " +
                "To tell everyone it's off, cancel the event instead.",
            choices = listOf(
                ConfirmChoice("Keep Sharing", colors.muted) { confirmingStop = false },
                ConfirmChoice("Stop Sharing", colors.danger) {
                    // Same order as cancelling: close the dialog first, then report the choice.
                    confirmingStop = false
                    onStopSharing()
                },
            ),
            onDismiss = { confirmingStop = false },
        )
    }
}

/**
 * Builds the door summary as three counted phrases joined by commas. Example: invite A is
 * ticketed, has a reference, has 3 places and 2 of its guests are going; invite B is not ticketed
 * and has 1 place. The result is 2 people, 3 + 1 = 4 places and 1 + 2 = 3 tickets, so "2 people, 4
 * plus-one places, 3 tickets".
 */
fun guestListSummary(shared: SharedEvent): String {
    // The singular is used only when n is exactly 1; zero takes the plural, as in "0 tickets".
    fun count(n: Int, one: String, many: String): String = "$n ${if (n == 1) one else many}"

    // Counts every invite, whatever its status.
    val people = shared.invites.size
    // Counts plus-one places whether or not anyone fills them.
    val places = shared.invites.sumOf { it.places.size }
    // A ticketed invite counts once, plus each of its plus-ones who is going.
    val tickets = shared.invites.count { it.ticket && it.reference != null }
        .plus(
            shared.invites.filter { it.ticket && it.reference != null }
                .sumOf { inv -> inv.places.count { it.guest?.answer == "GOING" } }
        )
    // The order is always people, places, tickets, with all three present even when a count is
    // zero.
    return listOf(
        count(people, "person", "people"),
        count(places, "plus-one place", "plus-one places"),
        count(tickets, "ticket", "tickets"),
    ).joinToString(", ")
}

@Composable
fun GuestListIcon() {
    // Reads colours from localCalendarColors, not LocalCalendarColors as the rest of this screen
    // does.
    val colors = localCalendarColors.current
    // A 34dp rounded tile with the accent background and an 18dp icon in its centre.
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(colors.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(Res.drawable.list_checks),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.accent,
        )
    }
}

/**
 * The "From" row: an editable sender name that is reported back when the
 * field loses focus or the keyboard's Done action is used.
 */
@Composable
fun InvitesFromRow(from: String, onFromChanged: (String) -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // text is the draft, keyed on from. When the caller supplies a new from, both the draft and
    // sent reset to it, and any unreported edit is dropped.
    var text by remember(from) { mutableStateOf(from) }
    // sent holds the last value reported, so Done followed by focus loss reports only once.
    // Example: type "Sam" and press Done, which reports "Sam" and sets sent to "Sam". Losing focus
    // afterwards sees text equal to sent and reports nothing.
    var sent by remember(from) { mutableStateOf(from) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width, which pushes the 150dp field to the end of the row.
        RowTitle("From", subtitle = null, modifier = Modifier.weight(1f))
        // The value is reported as typed, without trimming or a length cap. The first focus
        // callback sees text equal to sent, so attaching the field reports nothing.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = {
                Text("Type a name", color = c.muted, fontSize = 15.5.sp, fontFamily = bodyFont)
            },
            modifier = Modifier
                .width(150.dp)
                .height(52.dp)
                .onFocusChanged { if (!it.isFocused && text != sent) { sent = text; onFromChanged(text) } },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = inviteFieldColours(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (text != sent) { sent = text; onFromChanged(text) }
                },
            ),
        )
    }
}

/**
 * The share sheet's tally prose: an accent-colored bold lead followed by the
 * remainder in the text color. Renders nothing when the tally sentence is empty.
 */
@Composable
fun TallyProse(shared: SharedEvent) {
    val colors = LocalCalendarColors.current
    // The sentence exposes isEmpty, lead and rest; lead gets the accent bold style and rest the
    // normal text colour.
    val sentence = inviteTallySentence(shared)
    // An early return here means no padding or blank line is left behind.
    if (sentence.isEmpty) return
    val line = buildAnnotatedString {
        withStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold)) {
            append(sentence.lead)
        }
        // The space is added only when both parts are non-empty. A lead "A" with rest "B" gives "A
        // B". With an empty lead the result is just "B", with no leading space.
        if (sentence.lead.isNotEmpty() && sentence.rest.isNotEmpty()) append(" ")
        append(sentence.rest)
    }
    val bodyFont = LocalBodyFontFamily.current
    Text(
        text = line,
        modifier = Modifier.padding(vertical = 12.dp),
        color = colors.text,
        fontSize = 14.5.sp,
        fontFamily = bodyFont,
        lineHeight = 21.sp,
    )
}

/**
 * One tappable invite row: an initial badge, the name, a status chip with an optional dates note,
 * a details summary and, when a link secret exists, copy and share buttons.
 */
@Composable
internal fun InviteRow(
    invite: Invite,
    options: ShareOptions,
    colour: Color,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Computed once per composition and used both for the chip label and, through tone, for its
    // colour.
    val status = inviteStatus(invite)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Tapping a row lets the user change or remove the invite.
            .clickable(
                role = Role.Button,
                onClickLabel = "Change or remove ${invite.name}'s invite",
                onClick = onOpen,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonInitial(name = invite.name, colour = colour)
        Spacer(modifier = Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(invite.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
            Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // tone maps the same status used for the label, so the label and the colour always
                // agree.
                StatusChip(text = status.label, tone = status.tone())
                // The dates note and its spacer appear only when inviteDatesNote returns non-null.
                val dates = inviteDatesNote(invite)
                if (dates != null) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(dates, color = colors.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
                }
            }
            // The summary line is skipped when it is empty, so the row stays two lines high.
            val summary = inviteDetailsSummary(invite, options)
            if (summary.isNotEmpty()) {
                Text(
                    summary,
                    modifier = Modifier.padding(top = 3.dp),
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    fontFamily = bodyFont,
                )
            }
        }
        // Copy and share actions appear only once the invite has a link secret.
        if (invite.link.secret.isNotEmpty()) {
            // The copy button is a 34dp outlined square holding a short text label.
            Spacer(modifier = Modifier.width(6.dp))
            SmallOutlined(onClick = onCopy) {
                Text("Copy link", color = colors.text, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The description names the invitee so each row's share action is distinguishable to
            // accessibility services.
            ShareButton(onClick = onShare, description = "Share ${invite.name}'s link")
        }
    }
}

/** Maps an invite status to the tone of its status chip. */
internal fun InviteStatus.tone(): ChipTone = when (this) {
    // The when has no else branch and is used as an expression. Adding a value to InviteStatus
    // therefore fails to compile until it is mapped here.
    InviteStatus.NotSent -> ChipTone.Pending
    InviteStatus.NotReplied -> ChipTone.Quiet
    InviteStatus.Going -> ChipTone.Going
    InviteStatus.CantMakeIt -> ChipTone.Danger
}

/**
 * Renders the plus-one rows for an invite, one row per place, showing the
 * guest who is going or a slot placeholder.
 */
@Composable
private fun PlusOneRows(invite: Invite) {
    // Returns before reading any locals, so an invite without places adds no band or padding.
    if (invite.places.isEmpty()) return
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The faint band and the 59dp start inset set the plus-ones apart, indented under their
    // invite.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface2.copy(alpha = 0.45f))
            .padding(start = 59.dp, end = 12.dp, top = 4.dp, bottom = 8.dp)
            ,
    ) {
        // A guest is shown only when their answer is "GOING". A place with no guest, or with any
        // other answer, gets the numbered placeholder.
        invite.places.forEach { place ->
            val guest = place.guest?.takeIf { it.answer == "GOING" }
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (guest != null) {
                    // The colour index is the slot plus 2, so slot 1 uses personColour(3). The
                    // badge is drawn at size 22 to match the placeholder circle.
                    PersonInitial(guest.name.orEmpty(), personColour(place.slot + 2), 22)
                    Spacer(Modifier.width(8.dp))
                    Text(guest.name.orEmpty(), color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
                    Spacer(Modifier.width(8.dp))
                    StatusChip("Going", ChipTone.Going)
                    Spacer(Modifier.width(8.dp))
                    Text("their plus one", color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont)
                } else {
                    // A 22dp box clipped with an 11dp corner radius, which makes it a full circle,
                    // holding the slot number.
                    Box(
                        Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .border(1.5.dp, colors.border, RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(place.slot.toString(), color = colors.faint, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Slot 1 gives "First plus one, nothing yet"; slot 11 falls outside the list
                    // and gives "Number 11 plus one, nothing yet".
                    Text("${ordinal(place.slot)} plus one, nothing yet", color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont)
                }
            }
        }
    }
}

/** "First" to "Tenth" for 1..10, "Number n" otherwise. */
fun ordinal(n: Int): String =
    listOf("First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth", "Ninth", "Tenth")
        .getOrElse(n - 1) { "Number $n" }

/** Card for the link anyone can reply to: the link, a reply summary and its replies. */
@Composable
fun AnyoneCard(
    anyone: AnyoneLink?,
    onMake: () -> Unit,
    onShare: (AnyoneLink) -> Unit,
    onStop: () -> Unit,
    // When false, the create/share actions are disabled.
    canMake: Boolean = true,
) {
    // With no link yet the card offers to create one. Otherwise it shows the URL, a reply tally,
    // each reply and the share and stop actions.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    InviteCard(
        content = {
            if (anyone == null) {
                // Without permission the explanation replaces the prompt, and the same sentence
                // becomes the disabled button's label.
                Text(
                    if (canMake) "Create a link anyone in your group can RSVP to." else "Create or share links is only allowed to those who created this event",
                    color = colors.muted, fontFamily = bodyFont, fontSize = 13.sp
                )
                // Disabled when canMake is false, so onMake cannot fire.
                InviteSheetButton(
                    if (canMake) "Create link" else "Create or share links is only allowed to those who created this event",
                    onMake,
                    style = InviteButtonStyle.Outline,
                    enabled = canMake
                )
            } else {
                Text(anyone.link.url(), color = colors.ink, fontFamily = bodyFont, fontSize = 12.sp)
                // The tally comes from anyoneReplies, which counts only GOING and CANT_MAKE_IT
                // answers.
                Text(anyoneReplies(anyone.link.replies), color = colors.muted, fontFamily = bodyFont, fontSize = 12.sp)
                if (anyone.link.replies.isNotEmpty()) {
                    Column {
                        // Each answer is mapped to a word: GOING gives Accept, NOT_GOING gives
                        // Decline and CANT_MAKE_IT gives Reschedule. Any other answer is shown as
                        // is, and a null answer shows as empty text. A null name likewise shows as
                        // empty text before the colon.
                        anyone.link.replies.forEach { reply ->
                            val what = when (reply.answer) {
                                "GOING" -> "Accept"
                                "NOT_GOING" -> "Decline"
                                "CANT_MAKE_IT" -> "Reschedule"
                                else -> reply.answer.orEmpty()
                            }
                            Text(
                                "${reply.name.orEmpty()}: $what",
                                color = colors.ink,
                                fontFamily = bodyFont,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // Both buttons get equal weight, so they split the width evenly, and both are
                // disabled without permission. Stop sharing calls the screen's onStop, which opens
                // the stop-sharing dialog.
                Row(Modifier.fillMaxWidth()) {
                    InviteSheetButton("Share", { onShare(anyone) }, style = InviteButtonStyle.Primary, modifier = Modifier.weight(1f), enabled = canMake)
                    Spacer(Modifier.width(8.dp))
                    InviteSheetButton("Stop sharing", onStop, style = InviteButtonStyle.Outline, modifier = Modifier.weight(1f), enabled = canMake)
                }
            }
        },
    )
}

/**
 * Replies with any answer other than GOING or CANT_MAKE_IT count toward neither number. Example:
 * GOING, GOING and CANT_MAKE_IT give "2 going, 1 can't make it.". An empty list, or one holding
 * only other answers, gives "No replies yet.".
 */
private fun anyoneReplies(replies: List<CollectedReply>): String {
    val going = replies.count { it.answer == "GOING" }
    val notGoing = replies.count { it.answer == "CANT_MAKE_IT" }
    return if (going + notGoing == 0) "No replies yet."
    else "$going going, $notGoing can't make it."
}

/**
 * A 34dp square with an accent border; the clip comes before clickable, so the touch ripple stays
 * inside the rounded shape.
 */
@Composable
fun SmallOutlined(onClick: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(shape)
            .border(1.5.dp, colors.accent, shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
fun ShareButton(onClick: () -> Unit, description: String) {
    val c = LocalCalendarColors.current
    // The colours are inverted from normal text: an accent fill, with the background colour used
    // for the icon and label.
    Row(
        Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(c.accent)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Share, description, Modifier.size(14.dp), tint = c.bg)
        Spacer(Modifier.width(6.dp))
        Text("Share", color = c.bg, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

// ---------------------------------------------------------------------------
// Sample data + preview
// ---------------------------------------------------------------------------

/**
 * A [SharedEvent] for previews:
 *  - one invitee with plus-one places and a collected reply
 *  - one invitee with a single open plus-one place
 *  - one invitee with no answers or plus-ones
 */
fun sampleSharedEvent(now: Long = 1_760_000_000_000L): SharedEvent {
    // Priya: one collected reply.
    val priyaReplies = listOf(
        CollectedReply(
            id = "r1", kind = CollectedReply.ANSWER, answer = "GOING", name = "Priya Shah", at = now - 60 * 60 * 1000,
        ),
    )
    // First invite: plusOnes is 2 and matches its two places. Slot 1 has a guest going and slot 2
    // is open. Its own link, at version 2, carries the one collected reply, timed an hour before
    // now. The guest answered 30 minutes before now.
    val priya = Invite(
        id = "p1", name = "Priya Shah",
        values = mapOf("Table" to "4", "Plus One" to "Dev"),
        plusOnes = 2, link = sampleSharedEvent_link(now, version = 2, replies = priyaReplies),
        places = listOf(
            PlusOnePlace(
                slot = 1,
                links = listOf(sampleSharedEvent_link(now, version = 1)),
                guest = PlusOneGuest(
                    name = "Dev Shah",
                    answer = "GOING",
                    respondedAt = now - 30 * 60 * 1000,
                )
            ),
            PlusOnePlace(
                slot = 2,
                links = listOf(sampleSharedEvent_link(now, version = 1)),
            )
        )
    )
    // Tom: one plus-one place without a guest.
    val tom = Invite(
        id = "p2", name = "Tom Okafor",
        values = mapOf("Table" to "4"),
        plusOnes = 1, link = sampleSharedEvent_link(now, version = 2),
        places = listOf(
            PlusOnePlace(
                slot = 1,
                links = listOf(sampleSharedEvent_link(now, version = 1)),
            )
        )
    )
    // Invite with no answers or plus-ones yet.
    val yetToReply = Invite(
        id = "p3", name = "Mei Lin", link = sampleSharedEvent_link(now, version = 0),
    )
    // The options give DetailsSection a from name, three notes and two details. The first detail
    // is built with true, the second with a single argument.
    return SharedEvent(
        eventId = "ev-1",
        options = ShareOptions(
            from = "Sarah",
            notesToSend = listOf("Welcome", "Parking And Kit", "Bring A Friend"),
            details = listOf(InviteDetail("Table", true), InviteDetail("Plus One")),
        ),
        invites = listOf(priya, tom, yetToReply),
    )
}

@Preview
@Composable
private fun InvitesScreen_Preview() {
    // LocalCalendarColors is provided explicitly because InvitesScreen reads it. The remaining
    // optional parameters keep their defaults: no guest-list link, no banners and no allowance, so
    // adding stays enabled.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        InvitesScreen(
            shared = sampleSharedEvent(now = 1_760_000_000_000L),
            eventTitle = "Summer Party",
            eventWhen = "Sat, 12 Jul",
            eventColour = LightSandColors.accent,
            busy = false,
            error = null,
            onBack = {},
            onShareInvite = {},
            onCopyInvite = {},
            onOpenNotes = {},
            onOpenDetails = {},
            onAddPerson = {},
            onFromChanged = {},
            onPublishLatest = {},
            onStopSharing = {},
            onMakeAnyoneLink = {},
            onShareAnyone = {},
        )
    }
}

@Composable
private fun RowScope.StopSharingLabel(colors: CalendarColors, bodyFont: FontFamily) {
    // The RowScope receiver means this label can only be placed inside a Row.
    Text(
        text = "Stop Sharing",
        color = colors.muted,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/**
 * Who has been asked: one row per invite with its plus-ones, then a row to add
 * someone by name while the allowance permits it.
 */
@Composable
private fun PeopleSection(
    shared: SharedEvent,
    canAdd: Boolean,
    onAddPerson: (String) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    newName: MutableState<String>,
) {
    // A divider comes before every invite except the first. Each invite row is followed by its
    // plus-one rows.
    shared.invites.forEachIndexed { index, invite ->
        if (index > 0) CardDivider()
        // The avatar colour depends on the invite's position, so reordering the invites changes
        // their colours.
        InviteRow(
            invite = invite,
            options = shared.options,
            colour = personColour(index),
            onOpen = { onOpenPerson(invite) },
            onShare = { onShareInvite(invite) },
            onCopy = { onCopyInvite(invite) },
        )
        PlusOneRows(invite)
    }
    // One more divider separates the last invite from the add row. With 3 invites there are 3
    // dividers; with none there are none.
    if (shared.invites.isNotEmpty()) CardDivider()
    // The placeholder explains why adding is off. onAdd goes through addPersonFromName, which
    // trims the name, ignores a blank one and clears the draft.
    AddRow(
        placeholder = if (canAdd) "Add someone by name" else "No invites left this month",
        value = newName.value,
        onValueChange = { newName.value = it },
        onAdd = { addPersonFromName(onAddPerson, newName) },
        enabled = canAdd,
    )
}

/** The from field, then the rows opening the notes and the individual invite details. */
@Composable
private fun DetailsSection(
    shared: SharedEvent,
    onFromChanged: (String) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    // A null from becomes an empty field, which then shows its placeholder.
    InvitesFromRow(
        from = shared.options.from.orEmpty(),
        onFromChanged = onFromChanged,
    )
    CardDivider()
    // asSummary receives "None." for the case of an empty list.
    ChevronRow(
        title = "Notes To Send",
        subtitle = shared.options.notesToSend.asSummary(empty = "None."),
        onClick = onOpenNotes,
    )
    CardDivider()
    // Only the detail names are summarised; the other fields of each detail are not shown here.
    ChevronRow(
        title = "Individual Invite Details",
        subtitle = shared.options.details.map { it.name }.asSummary(empty = "None."),
        onClick = onOpenDetails,
    )
}

/** The row opening the guest list for the door, with its summary and icon. */
@Composable
private fun GuestListRow(shared: SharedEvent, onGuestList: () -> Unit) {
    // The subtitle is the counted summary from guestListSummary, with GuestListIcon as the leading
    // avatar.
    ChevronRow(
        title = "Guest List For The Door",
        subtitle = guestListSummary(shared),
        onClick = onGuestList,
        avatar = { GuestListIcon() },
    )
}

/** Label of the publish button; reads "Working" while busy. */
@Composable
private fun RowScope.PublishLabel(busy: Boolean, bodyFont: FontFamily) {
    // The label reads "Working" while busy and "Publish Latest Changes" otherwise.
    Text(
        text = if (busy) "Working" else "Publish Latest Changes",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/**
 * Clears the flag before calling the callback, the same order the inline cancel dialog uses.
 */
private fun cancelConfirmed(onCancelEvent: () -> Unit, confirmingCancel: MutableState<Boolean>) {
    writeConfirmingCancel(confirmingCancel, false)
    onCancelEvent()
}

/**
 * Same order for stopping: the dialog flag goes false first, then onStopSharing runs.
 */
private fun stopConfirmed(onStopSharing: () -> Unit, confirmingStop: MutableState<Boolean>) {
    writeConfirmingStop(confirmingStop, false)
    onStopSharing()
}

private fun readConfirmingStop(confirmingStop: MutableState<Boolean>): Boolean {
    // A direct read of the shared state; reading it inside composition subscribes the caller to
    // changes.
    return confirmingStop.value
}

private fun writeConfirmingStop(confirmingStop: MutableState<Boolean>, value: Boolean) {
    // Writing the state triggers recomposition of anything that read it.
    confirmingStop.value = value
}

private fun readConfirmingCancel(confirmingCancel: MutableState<Boolean>): Boolean {
    return confirmingCancel.value
}

private fun writeConfirmingCancel(confirmingCancel: MutableState<Boolean>, value: Boolean) {
    confirmingCancel.value = value
}

/** Adds the typed name as a new person and empties the field; a blank name adds nobody. */
private fun addPersonFromName(onAddPerson: (String) -> Unit, newName: MutableState<String>) {
    // Surrounding spaces are dropped, so "  Sam  " is reported as "Sam".
    val name = readNewName(newName).trim()
    // A blank or spaces-only draft returns early and is left in the field untouched.
    if (name.isEmpty()) return
    // The name is reported before the field is cleared, so the callback receives the trimmed text.
    onAddPerson(name)
    writeNewName(newName, "")
}

private fun readNewName(newName: MutableState<String>): String {
    return newName.value
}

private fun writeNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

/**
 * Forwards every argument positionally. If the order of InvitesScreen's parameters changes,
 * same-typed arguments such as the (Invite) -> Unit callbacks would be routed to the wrong slots
 * without a compile error. Here onGuestList and allowance are non-null, so both the guest-list
 * link and the allowance line can appear.
 */
@Composable
private fun RecomposeInvitesScreen(
    shared: SharedEvent,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
    onAddPerson: (String) -> Unit,
    onFromChanged: (String) -> Unit,
    onPublishLatest: () -> Unit,
    onStopSharing: () -> Unit,
    onMakeAnyoneLink: () -> Unit,
    onShareAnyone: (AnyoneLink) -> Unit,
    onGuestList: () -> Unit,
    notice: String?,
    phoneRequests: List<PhoneRequest>,
    onRetryRequest: (PhoneRequest) -> Unit,
    onDismissRequest: (PhoneRequest) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onCancelEvent: () -> Unit,
    allowance: InviteAllowance,
) {
    InvitesScreen(
        shared,
        eventTitle,
        eventWhen,
        eventColour,
        busy,
        error,
        onBack,
        onShareInvite,
        onCopyInvite,
        onOpenNotes,
        onOpenDetails,
        onAddPerson,
        onFromChanged,
        onPublishLatest,
        onStopSharing,
        onMakeAnyoneLink,
        onShareAnyone,
        onGuestList,
        notice,
        phoneRequests,
        onRetryRequest,
        onDismissRequest,
        onOpenPerson,
        onCancelEvent,
        allowance
    )
}

/**
 * The same counting rule as the local count in guestListSummary: singular only when n is exactly
 * 1.
 */
private fun guestCountText(n: Int, one: String, many: String): String {
    return "$n ${if (n == 1) one else many}"
}

@Composable
private fun ShowGuestListIcon() {
    // Draws the same tile as GuestListIcon, with no further options.
    GuestListIcon()
}

private fun commitFromOnDone(
    from: String,
    onFromChanged: (String) -> Unit,
    value: MutableState<String>,
    scope: KeyboardActionScope
) {
    // Delegates to commitFrom, so Done and focus loss apply one comparison rule.
    commitFrom(from, onFromChanged, value)
}

// Leaving the from field commits what was typed.
private fun commitFromOnFocusLost(
    from: String,
    onFromChanged: (String) -> Unit,
    value: MutableState<String>,
    focusState: FocusState
) {
    // Only a transition to unfocused commits; gaining focus does nothing.
    if (!focusState.isFocused) commitFrom(from, onFromChanged, value)
}

/** Longest inviter name the name field keeps. */
private const val FROM_LIMIT = 40

/** Stores the typed inviter name, cut to [FROM_LIMIT] characters. */
private fun onFromTyped(value: MutableState<String>, typed: String) {
    // Input longer than 40 characters keeps its first 40. A 45-character name loses its last five,
    // and shorter input is stored unchanged.
    value.value = typed.take(FROM_LIMIT)
}

@Composable
private fun FromPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    // The placeholder uses the faint colour at 14sp.
    Text("Your name", color = colors.faint, fontSize = 14.sp, fontFamily = bodyFont)
}

/** Reports the trimmed name only when it differs from the current one. */
private fun commitFrom(from: String, onFromChanged: (String) -> Unit, value: MutableState<String>) {
    // Both sides are trimmed before comparing, so spacing changes alone are never reported. With
    // from "Sam", a value of " Sam " reports nothing, while "Sami" reports "Sami".
    val trimmed = value.value.trim()
    if (trimmed != from.trim()) {
        onFromChanged(trimmed)
    }
}

@Composable
private fun CopyLinkIcon(invite: Invite, colors: CalendarColors) {
    // The description names the invitee so each copy action is distinguishable to accessibility
    // services.
    Icon(
        Icons.Default.ContentCopy,
        "Copy ${invite.name}'s link",
        Modifier.size(14.dp),
        tint = colors.accent,
    )
}

@Composable
private fun AnyoneCardContent(
    anyone: AnyoneLink?,
    canMake: Boolean,
    colors: CalendarColors,
    onMake: () -> Unit,
    bodyFont: FontFamily,
    onShare: (AnyoneLink) -> Unit,
) {
    // One row: the title and subtitle take the free width, with either a make action or a share
    // button at the end.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a link, the subtitle joins capacity and tally. Capacity 10 with two going and one
        // can't-make-it gives "For up to 10 people. 2 going, 1 can't make it.".
        RowTitle(
            "A Link For Anyone",
            if (anyone == null) "Not made. One link for a group chat."
            else "For up to ${anyone.capacity} people. " + anyoneReplies(anyone.link.replies),
            Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // Without permission the make action is both disabled and drawn in the faint colour.
        if (anyone == null) {
            Text(
                "Make One",
                Modifier.clickable(enabled = canMake, role = Role.Button, onClick = onMake).padding(4.dp),
                color = if (canMake) colors.accent else colors.faint,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        } else if (anyone.link.secret.isNotEmpty()) {
            // Only a link that still has its secret can be shared.
            ShareButton(remember(onShare, anyone) { { onShare(anyone) } }, "Share the link for anyone")
        }
    }
}

/**
 * Every sample link shares the same fixed identifiers; only version, times and replies vary. The
 * secret is non-empty, so InviteRow shows copy and share actions for every sample invite.
 * expiresAt is now plus 40 × 24 × 60 × 60 × 1,000 = 3,456,000,000 ms, which is 40 days.
 */
private fun sampleSharedEvent_link(
    now: Long,
    version: Int,
    replies: List<CollectedReply> = emptyList(),
) = LinkRecord(
    rid = "AAAAAAAAAAAAAAAAAAAAAA",
    secret = "a".repeat(64),
    fingerprint = "BBBBBBBBBBBBBBBBBBBBBB",
    version = version,
    expiresAt = now + (40L * 24L * 60L * 60L * 1_000L),
    createdAt = now,
    replies = replies,
)
