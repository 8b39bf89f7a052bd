package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite

/**
 * Renders the plus-one rows for an invite, one row per place, showing the
 * guest who is going or a slot placeholder.
 */
@Composable
private fun PlusOneRows(invite: Invite) {
    // With no places, nothing is emitted, so the tinted strip never appears as an empty band.
    if (invite.places.isEmpty()) return
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface2.copy(alpha = 0.45f))
            .padding(start = 59.dp, end = 12.dp, top = 4.dp, bottom = 8.dp)
            ,
    ) {
        // A guest counts only when their answer is exactly "GOING". Any other answer, or no guest,
        // falls through to the numbered placeholder for that slot.
        invite.places.forEach { place ->
            val guest = place.guest?.takeIf { it.answer == "GOING" }
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (guest != null) {
                    // The colour index is the slot shifted by two, so slot 1 uses colour 3.
                    PersonInitial(guest.name, personColour(place.slot + 2), 22)
                    Spacer(Modifier.width(8.dp))
                    Text(guest.name, color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
                    Spacer(Modifier.width(8.dp))
                    StatusChip("Going", ChipTone.Going)
                    Spacer(Modifier.width(8.dp))
                    Text("their plus one", color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont)
                } else {
                    // A 22dp box with an 11dp corner radius is a full circle, matching the 22 size
                    // passed for the guest's initial so both kinds of row line up.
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
                    Text("${ordinal(place.slot)} plus one, nothing yet", color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont)
                }
            }
        }
    }
}
