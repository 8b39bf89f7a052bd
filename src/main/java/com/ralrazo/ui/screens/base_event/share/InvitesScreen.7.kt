package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.CollectedReply
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.PlusOneGuest
import com.ralrazo.sharing.eventlink.PlusOnePlace
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun ShareButton(onClick: () -> Unit, description: String) {
    val c = LocalCalendarColors.current
    // The clip comes before the background and the clickable, so both the fill and the press
    // feedback keep the 10dp rounded corners. The padding comes after the clickable, so the whole
    // 34dp-high pill takes taps, not just the inner content.
    Row(
        Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(c.accent)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's description goes to the icon only; the visible label is always "Share".
        // Icon and text use the bg color so they stand out against the accent fill.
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
            id = "r1", choice = "GOING", soFar = 1, respondedAt = now - 60 * 60 * 1000,
        ),
    )
    // Dev Shah answered 30 minutes earlier (now - 1,800,000 ms) and Priya's reply one hour earlier
    // (now - 3,600,000 ms). Place 2 has no guest, so one filled place and one open place show side
    // by side.
    val priya = Invite(
        id = "p1", name = "Priya Shah",
        answers = mapOf("Table" to "4", "Plus One" to "Dev"), isAttending = true,
        broadcastsSoFar = 2, link = sampleSharedEvent_link(now, version = 2, replies = priyaReplies),
        plusOnes = listOf(
            PlusOnePlace(
                id = 1,
                invites = listOf(sampleSharedEvent_link(now, version = 1)),
                guest = PlusOneGuest(
                    name = "Dev Shah",
                    choice = "GOING",
                    broadcastsSoFar = 0,
                    respondedAt = now - 30 * 60 * 1000,
                )
            ),
            PlusOnePlace(
                id = 2,
                invites = listOf(sampleSharedEvent_link(now, version = 1)),
            )
        )
    )
    // Tom: one plus-one place without a guest.
    val tom = Invite(
        id = "p2", name = "Tom Okafor",
        answers = mapOf("Table" to "4"),
        broadcastsSoFar = 1, link = sampleSharedEvent_link(now, version = 2),
        plusOnes = listOf(
            PlusOnePlace(
                id = 1,
                invites = listOf(sampleSharedEvent_link(now, version = 1)),
            )
        )
    )
    // Invite with no answers or plus-ones yet.
    val yetToReply = Invite(
        id = "p3", name = "Mei Lin", link = sampleSharedEvent_link(now, version = 0),
    )
    return SharedEvent(
        id = "ev-1",
        options = ShareOptions(
            hostName = "Sarah",
            broadcasts = listOf("Welcome", "Parking And Kit", "Bring A Friend"),
            questions = listOf(InviteDetail("Table", true), InviteDetail("Plus One")),
        ),
        invites = listOf(priya, tom, yetToReply),
    )
}

@Preview
@Composable
private fun InvitesScreen_Preview() {
    // This supplies the palette that LocalCalendarColors.current reads, as in ShareButton.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // A fixed now keeps every time derived from it the same on each preview render.
        InvitesScreen(now = 1_760_000_000_000L)
    }
}
