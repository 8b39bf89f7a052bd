package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.CollectedReply
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.ui.adaptive.clickable

/** Longest inviter name the name field keeps. */
private const val FROM_LIMIT = 40

/** Stores the typed inviter name, cut to [FROM_LIMIT] characters. */
private fun onFromTyped(value: MutableState<String>, typed: String) {
    // The cut runs on every keystroke, so pasted text keeps its first 40 characters.
    value.value = typed.take(FROM_LIMIT)
}

@Composable
private fun FromPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    Text("Your name", color = colors.faint, fontSize = 14.sp, fontFamily = bodyFont)
}

/** Reports the trimmed name only when it differs from the current one. */
private fun commitFrom(from: String, onFromChanged: (String) -> Unit, value: MutableState<String>) {
    val trimmed = value.value.trim()
    // Both sides are trimmed, so adding or removing only outer spaces reports nothing. Clearing a
    // non-blank name reports an empty string.
    if (trimmed != from.trim()) {
        onFromChanged(trimmed)
    }
}

@Composable
private fun CopyLinkIcon(invite: Invite, colors: CalendarColors) {
    // The description carries the invitee's name, so each row's copy icon is told apart by screen
    // readers.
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
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(
            "A Link For Anyone",
            if (anyone == null) "Not made. One link for a group chat."
            else "For up to ${anyone.capacity} people. " + anyoneReplies(anyone.link.replies),
            Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // When a link exists but its secret is empty, the row shows neither button.
        if (anyone == null) {
            // With canMake false the text stays visible in the faint colour but ignores taps.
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
 * The L suffixes keep this arithmetic in Long. 40 days is 40 × 24 × 60 × 60 × 1,000 =
 * 3,456,000,000 ms, which is past the Int maximum of 2,147,483,647.
 */
private fun sampleSharedEventLink(
    now: Long,
    version: Int,
    replies: List<CollectedReply> = emptyList(),
) = LinkRecord(
    eventId = "AAAAAAAAAAAAAAAAAAAAAA",
    publicId = "BBBBBBBBBBBBBBBBBBBBBB",
    secret = "a".repeat(64),
    version = version,
    generation = 1,
    expiresAt = now + (40L * 24L * 60L * 60L * 1_000L),
    createdAt = now,
    replies = replies,
)
