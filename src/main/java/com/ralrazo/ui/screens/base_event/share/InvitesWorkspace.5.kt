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
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.ui.adaptive.clickable

/**
 * One guest's line on the Guests panel. Selecting it opens that person's invite.
 */
@Composable
private fun GuestRow(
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
                invite.inviteDatesNote()?.let { note ->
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
