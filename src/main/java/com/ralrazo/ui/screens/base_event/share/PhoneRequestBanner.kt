/*
 * Turns the state of a request that this computer hands to the phone into banner wording, and
 * draws that wording. phoneRequestWords maps the request's stage and action to a title, detail,
 * tone, retry flag and dismiss label. bannerRequests picks which requests in a list get a banner
 * at all. PhoneRequestBanner renders one request's words with a spinner or icon chosen by tone,
 * and routes its buttons to the caller's callbacks. The composables read colours and font from
 * composition locals, so they must run inside a tree that provides them.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.PhoneStage
import com.ralrazo.ui.adaptive.clickable

/**
 * Builds the words with a when over the stage. The action string only changes the text for
 * WORKING, NOT_COLLECTED and FAILED. An unknown action falls back to "do this" and "Working". For
 * example, action "cancel" at FAILED gives the title "Your phone couldn't cancel the event".
 */
internal fun phoneRequestWords(request: PhoneRequest): PhoneRequestWords {
    // Lower-case phrases that read on after "couldn't" or "will" in the sentences below.
    fun doing(action: String) = when (action) {
        "publish" -> "publish"
        "cancel" -> "cancel the event"
        "withdraw" -> "stop sharing"
        "guest-list" -> "keep the guest list choices"
        "check-replies" -> "check for replies"
        else -> "do this"
    }
    // Capitalised phrases that start the WORKING title, e.g. "Checking for replies on your phone".
    fun doingNow(action: String) = when (action) {
        "publish" -> "Publishing"
        "cancel" -> "Cancelling the event"
        "withdraw" -> "Stopping sharing"
        "guest-list" -> "Saving the guest list choices"
        "check-replies" -> "Checking for replies"
        else -> "Working"
    }
    val thing = doing(request.request.action)
    val thingNow = doingNow(request.request.action)

    // This when has no else branch, so it must cover every stage to compile. NOT_FINISHED and
    // FAILED are the only stages that offer a retry. SENDING, WORKING and DONE have no dismiss
    // label.
    return when (request.stage) {
        PhoneStage.SENDING -> PhoneRequestWords(
            title = "Sending to your phone",
            detail = "Your phone does the publishing for this computer.",
            tone = PhoneRequestWords.Tone.Working,
        )
        PhoneStage.WAITING -> PhoneRequestWords(
            title = "Waiting for your phone",
            detail = "It usually picks this up within a few seconds.",
            tone = PhoneRequestWords.Tone.Working,
            dismissLabel = "Cancel",
        )
        PhoneStage.WORKING -> PhoneRequestWords(
            title = "$thingNow on your phone",
            detail = null,
            tone = PhoneRequestWords.Tone.Working,
        )
        PhoneStage.OFFLINE -> PhoneRequestWords(
            title = "Not sent: this computer is offline",
            detail = "It goes to your phone as soon as this computer is back online. " +
                "Until then, nobody sees the change.",
            tone = PhoneRequestWords.Tone.Problem,
            dismissLabel = "Cancel",
        )
        PhoneStage.NOT_COLLECTED -> PhoneRequestWords(
            title = "Your phone hasn't picked this up",
            detail = "It may be off or out of signal. Nothing has changed for your guests yet. " +
                "It's saved, and your phone will $thing as soon as it's back online. " +
                "Opening Calendite on your phone does it now.",
            tone = PhoneRequestWords.Tone.Problem,
            dismissLabel = "Cancel",
        )
        PhoneStage.NOT_FINISHED -> PhoneRequestWords(
            title = "Your phone got this but hasn't finished",
            detail = "Something stopped it partway. Open Calendite on your phone to check, " +
                "or try again.",
            tone = PhoneRequestWords.Tone.Problem,
            canRetry = true,
            dismissLabel = "Cancel",
        )
        // Shows the phone's own reason, or a stock line when it gave none.
        PhoneStage.FAILED -> PhoneRequestWords(
            title = "Your phone couldn't $thing",
            detail = request.problem ?: "It didn't say why.",
            tone = PhoneRequestWords.Tone.Problem,
            canRetry = true,
            dismissLabel = "Dismiss",
        )
        PhoneStage.DONE -> PhoneRequestWords(
            title = "Done on your phone",
            detail = null,
            tone = PhoneRequestWords.Tone.Done,
        )
    }
}

/** Which of the recent requests get a banner.
 *
 *  A reply check runs on its own, so while it is sending, waiting, working or done it stays
 *  quiet; only its problems are shown. Every failure gets a banner, plus the latest request
 *  still under way or, when none is, the latest one that is done. */
internal fun bannerRequests(requests: List<PhoneRequest>): List<PhoneRequest> {
    // A reply check in any stage outside this set still gets a banner: OFFLINE, NOT_COLLECTED,
    // NOT_FINISHED or FAILED.
    val quietWhenFine = setOf(
        PhoneStage.SENDING, PhoneStage.WAITING, PhoneStage.WORKING, PhoneStage.DONE,
    )
    val shown = requests.filterNot { it.request.action == "check-replies" && it.stage in quietWhenFine }
    // Keeps the list's order, so failures appear oldest-first if the list is ordered that way.
    val failed = shown.filter { it.stage == PhoneStage.FAILED }
    // lastOrNull picks the last matching entry, so "latest" holds only if the caller passes
    // requests oldest first.
    val underWay = shown.lastOrNull { it.isOutstanding }
    // A finished request is only shown while nothing else is under way.
    val done = if (underWay == null) shown.lastOrNull { it.stage == PhoneStage.DONE } else null
    // The result holds every failure, followed by at most one more request. With nothing under way
    // and no DONE entry, only the failures are returned, which may leave the result empty.
    return failed + listOfNotNull(underWay ?: done)
}

@Composable
fun PhoneRequestBanner(
    request: PhoneRequest,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // Recomputed from the request on each recomposition; nothing is remembered here.
    val words = phoneRequestWords(request)
    // The title colour follows the same tone that picks the icon below, so the two always match.
    val titleColour = when (words.tone) {
        PhoneRequestWords.Tone.Problem -> colors.danger
        PhoneRequestWords.Tone.Done -> colors.accent
        PhoneRequestWords.Tone.Working -> colors.text
    }

    InviteCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Nudged down to line up with the first line of text.
            Box(Modifier.padding(top = 1.dp).size(18.dp), contentAlignment = Alignment.Center) {
                // The fixed 18dp box keeps the text column in the same place whether a spinner or
                // a 17dp icon is shown. The icons have no content description because the title
                // text already states the outcome.
                when (words.tone) {
                    PhoneRequestWords.Tone.Working -> CircularProgressIndicator(
                        color = colors.accent, strokeWidth = 2.dp, modifier = Modifier.size(15.dp),
                    )
                    PhoneRequestWords.Tone.Done -> Icon(
                        Icons.Filled.Check, contentDescription = null, tint = colors.accent,
                        modifier = Modifier.size(17.dp),
                    )
                    PhoneRequestWords.Tone.Problem -> Icon(
                        Icons.Filled.Warning, contentDescription = null, tint = colors.danger,
                        modifier = Modifier.size(17.dp),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // The weight gives this column the rest of the row's width, so long detail text wraps
            // instead of pushing past the edge.
            Column(Modifier.weight(1f)) {
                Text(words.title, color = titleColour, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = font)
                words.detail?.let { detail ->
                    Text(
                        detail, color = colors.muted, fontSize = 12.5.sp, fontFamily = font,
                        lineHeight = 17.sp, modifier = Modifier.padding(top = 2.dp),
                    )
                }

                // The action row, with its 6dp top padding, is only added when there is at least
                // one button. This avoids an empty gap under SENDING, WORKING and DONE banners.
                if (words.canRetry || words.dismissLabel != null) {
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (words.canRetry) {
                            // onRetry can only be reached for NOT_FINISHED and FAILED, the stages
                            // that set canRetry.
                            BannerAction("Try Again", colors.accent, onClick = onRetry)
                        }
                        words.dismissLabel?.let { label ->
                            // The label depends on the stage: "Cancel" while the request
                            // still lives, "Dismiss" once it has failed.
                            BannerAction(label, colors.muted, onClick = onDismiss)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BannerAction(label: String, colour: Color, onClick: () -> Unit) {
    val font = LocalBodyFontFamily.current
    // The padding comes after clickable in the modifier chain, so the 4dp above and below the
    // label is part of the tappable area.
    Text(
        label,
        color = colour, fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold, fontFamily = font,
        // role = Button is what the screen reader announces.
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 4.dp),
    )
}
