package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite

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
