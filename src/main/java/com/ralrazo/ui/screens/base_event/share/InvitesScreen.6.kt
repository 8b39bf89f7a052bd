package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.CollectedReply
import com.ralrazo.ui.adaptive.clickable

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
    // When false, the create/share actions are disabled.
    canMake: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    InviteCard(
        body = {
            if (anyone == null) {
                Text(
                    if (canMake) "Create a link anyone in your group can RSVP to." else "Create or share links is only allowed to those who created this event",
                    color = colors.inkSoft, fontFamily = bodyFont, fontSize = 13.sp
                )
                InviteSheetButton(
                    if (canMake) "Create link" else "Create or share links is only allowed to those who created this event",
                    onMake,
                    style = InviteButtonStyle.Outline,
                    enabled = canMake
                )
            } else {
                Text(anyone.ServerUrl, color = colors.ink, fontFamily = bodyFont, fontSize = 12.sp)
                Text(anyoneReplies(anyone.Replies), color = colors.inkSoft, fontFamily = bodyFont, fontSize = 12.sp)
                // The reply list is drawn only when there is at least one reply. Each reply gets
                // its own line, in list order.
                if (anyone.Replies.isNotEmpty()) {
                    Column {
                        anyone.Replies.forEach { reply ->
                            val what = when (reply.answer) {
                                "GOING" -> "Accept"
                                "NOT_GOING" -> "Decline"
                                "CANT_MAKE_IT" -> "Reschedule"
                                else -> reply.answer
                            }
                            Text(
                                "${reply.label}: $what",
                                color = colors.ink,
                                fontFamily = bodyFont,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                Row(Modifier.fillMaxWidth()) {
                    // The link is captured in this composition, so the button shares the link that
                    // was drawn with it.
                    InviteSheetButton("Share", { onShare(anyone) }, style = InviteButtonStyle.Primary, modifier = Modifier.weight(1f), enabled = canMake)
                    Spacer(Modifier.width(8.dp))
                    InviteSheetButton("Stop sharing", onMake, style = InviteButtonStyle.Outline, modifier = Modifier.weight(1f), enabled = canMake)
                }
            }
        },
    )
}

/**
 * Only "GOING" and "CANT_MAKE_IT" answers are counted, so a reply with any other answer leaves
 * both totals unchanged. For example, two "GOING", one "CANT_MAKE_IT" and one "NOT_GOING" give "2
 * going, 1 can't make it.", and a list holding only other answers reads "No replies yet."
 */
private fun anyoneReplies(replies: List<CollectedReply>): String {
    val going = replies.count { it.answer == "GOING" }
    val notGoing = replies.count { it.answer == "CANT_MAKE_IT" }
    return if (going + notGoing == 0) "No replies yet."
    else "$going going, $notGoing can't make it."
}

@Composable
fun SmallOutlined(onClick: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalCalendarColors.current
    // The same shape clips the box and draws its border, so the clickable area follows the rounded
    // outline.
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
