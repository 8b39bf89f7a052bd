package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.ui.adaptive.clickable

@Composable
private fun InviteRow(
    invite: Invite,
    options: ShareOptions,
    colour: Color,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Computed once so the chip's label and its tone come from the same status.
    val status = inviteStatus(invite)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Tapping a row lets the user change or remove the invite.
            .clickable(
                role = Role.Button,
                label = "Change or remove ${invite.name}'s invite",
                onClick = onOpen,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonInitial(name = invite.name, colour = colour)
        Spacer(modifier = Modifier.width(11.dp))
        // Weight 1f gives the text column all the width the initial and buttons leave, so the copy
        // and share buttons stay at the row's right edge and long names wrap inside the column.
        Column(modifier = Modifier.weight(1f)) {
            Text(invite.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
            Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusChip(text = status.label, tone = status.tone())
                val dates = inviteDatesNote(invite)
                // The spacer sits inside this check, so an invite without a dates note leaves no
                // stray gap after the chip.
                if (dates != null) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(dates, color = colors.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
                }
            }
            val summary = inviteDetailsSummary(invite, options)
            // An empty summary adds no line, which avoids a blank 3dp-padded row under the chip.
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
            Spacer(modifier = Modifier.width(6.dp))
            SmallOutlined(onClick = onCopy) {
                Text("Copy link", color = colors.text, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(modifier = Modifier.width(6.dp))
            ShareButton(onClick = onShare, description = "Share ${invite.name}'s link")
        }
    }
}

/** Maps an invite status to the tone of its status chip. */
fun InviteStatus.tone(): ChipTone = when (this) {
    // This when has no else branch, so a new InviteStatus value won't compile until it is given a
    // chip tone here.
    InviteStatus.NotSent -> ChipTone.Pending
    InviteStatus.NotReplied -> ChipTone.Quiet
    InviteStatus.Going -> ChipTone.Going
    InviteStatus.CantMakeIt -> ChipTone.Danger
}
