package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

/**
 * Whole invites page for one shared event. Apart from the two confirm flags and the draft name,
 * all data comes in as parameters and every action goes out through a callback, so the caller owns
 * every change to the invites.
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
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Kept across recompositions. Each flag only opens a dialog; nothing is sent until that dialog
    // is confirmed.
    var confirmingStop by remember { mutableStateOf(false) }
    var confirmingCancel by remember { mutableStateOf(false) }
    // The draft name for a new person lives here rather than in PersonList, and PersonList reads
    // and writes it through newName and onNewName.
    var newName by remember { mutableStateOf("") }

    // One rule, shared by the person list and the anyone link.
    val canAdd = allowance == null || allowance.left > 0

    // Always enabled, so system back does the same as the arrow button in the top row.
    PlatformBackHandler(true, onBack)

    // Background comes before the bar paddings so the colour also fills behind the system bars.
    // The insets come before the scroll so content scrolls inside them. The side padding comes
    // after the scroll, so it is part of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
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

        EventStrip(eventTitle, eventWhen, eventColour)

        // A spacer goes before each banner, so with no banners there is no extra gap above the
        // tally.
        for (request in bannerRequests(phoneRequests)) {
            Spacer(Modifier.height(10.dp))
            // The retry and dismiss lambdas are remembered per request and per callback, so a
            // banner gets a new lambda only when one of those changes.
            PhoneRequestBanner(
                request,
                remember(onRetryRequest, request) { { onRetryRequest(request) } },
                remember(onDismissRequest, request) { { onDismissRequest(request) } },
            )
        }

        TallyProse(shared)

        InviteCard {
            PersonList(
                shared = shared,
                canAdd = canAdd,
                newName = newName,
                onNewName = { newName = it },
                onAdd = onAddPerson,
                onOpenPerson = onOpenPerson,
                onInviteAgain = onShareInvite,
                onCopyInvite = onCopyInvite,
            )
        }

        // With no allowance, no line is drawn.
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
        // The allowance text brings its own 8dp top padding, and the gap below it is 10dp instead
        // of 8dp.
        Spacer(Modifier.height(if (allowance != null) 10.dp else 8.dp))

        AnyoneCard(
            anyone = shared.anyone,
            onMakeAnyoneLink = onMakeAnyoneLink,
            onShareAnyone = onShareAnyone,
            canAdd = canAdd,
        )

        Spacer(Modifier.height(8.dp))

        InviteCard {
            // onFromChanged receives the host notes text unchanged.
            NotesSection(
                fromHost = shared.hostNotes,
                onHostNotes = { onFromChanged(it) },
                onOpenNotes = onOpenNotes,
                onOpenDetails = onOpenDetails,
            )
        }

        // The guest list link only shows once there is someone invited.
        if (onGuestList != null && shared.invites.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            InviteCard {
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

        // Error and notice can both show at once, with the error first.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = colors.danger,
                fontSize = 13.sp,
                fontFamily = bodyFont,
            )
        }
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

        // Disabled while busy. The spinner takes the label's place inside the same 48dp-high,
        // full-width button, so the layout does not shift.
        OutlinedButton(
            onClick = onPublishLatest,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
            border = BorderStroke(1.dp, colors.border),
        ) {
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
            // Both exit buttons are disabled while busy and only open a confirm dialog. The event
            // is cancelled or sharing stopped only from that dialog.
            TextButton(onClick = { confirmingCancel = true }, enabled = !busy) {
                Text(
                    "Cancel Event",
                    color = colors.danger,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                )
            }
            TextButton(onClick = { confirmingStop = true }, enabled = !busy) {
                Text(
                    "Stop Sharing",
                    color = colors.danger,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                )
            }
        }

        Spacer(Modifier.height(32.dp))
    }

    // The dialogs are placed outside the scrolling column, so they do not scroll with the page.
    if (confirmingCancel) {
        CancelEventDialog(
            title = eventTitle,
            onConfirm = remember(onCancelEvent) {
                {
                    // The flag is cleared before the callback runs, so the dialog closes even if
                    // the callback throws.
                    confirmingCancel = false
                    onCancelEvent()
                }
            },
            onDismiss = { confirmingCancel = false },
        )
    }

    // "Keep Sharing" and dismissing the dialog both only clear the flag, and nothing is sent.
    if (confirmingStop) {
        AppConfirmDialog(
            title = "Stop Sharing This Event?",
            message = "Every invite stops working, plus ones included, without saying why. " +
                "Anything people already added to their own calendars stays there. " +
                "To tell everyone it's off, cancel the event instead.",
            choices = listOf(
                ConfirmChoice("Keep Sharing", colors.muted) { confirmingStop = false },
                ConfirmChoice("Stop Sharing", colors.danger) {
                    // As with cancel, the dialog is closed before sharing is stopped.
                    confirmingStop = false
                    onStopSharing()
                },
            ),
            onDismiss = { confirmingStop = false },
        )
    }
}
