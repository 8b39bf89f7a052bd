package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent

/** Column widths for the guest table. */
private val REPLY_W = 90.dp
/**
 * Fixed columns total 90 + 130 + 118 + 112 = 450 dp, plus 120 dp per detail. With two details that
 * is 690 dp before the 24 dp of row padding, and the Guest column gets whatever width is left.
 */
private val PLACES_W = 130.dp
private val DETAIL_W = 120.dp
private val CODE_W = 118.dp
private val ACTIONS_W = 112.dp

@Composable
private fun GuestTable(
    shared: SharedEvent,
    guests: List<Invite>,
    forDate: String,
    sort: GuestSort,
    onSort: (String) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onAddPeople: (List<String>) -> Unit,
    nothingMatches: Boolean,
    modifier: Modifier = Modifier,
) {
    // colors and body are keys of the remembered list content, so a theme or font change rebuilds
    // it.
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val details = shared.options.details.map { it.name }
    val shape = RoundedCornerShape(13.dp)

    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape),
    ) {
        // ── Head row ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Guest column takes the width left over by the fixed-width columns.
            HeadCell("Guest", sort, onSort, Modifier.weight(1f))
            HeadCell("Reply", sort, onSort, Modifier.width(REPLY_W))
            // This header gets no sort state or handler.
            HeadCell("Plus Ones", null, null, Modifier.width(PLACES_W))
            // Each detail option adds one header, in the order of shared.options.details.
            details.forEach { HeadCell(it, sort, onSort, Modifier.width(DETAIL_W)) }
            HeadCell("Ticket Code", sort, onSort, Modifier.width(CODE_W))
            // The actions column has no heading, but the spacer still takes up its width.
            Spacer(Modifier.width(ACTIONS_W))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

        // ── Body rows ──
        // The list content is remembered so it is rebuilt only when its inputs change.
        val rowsContent: LazyListScope.() -> Unit = remember(
            guests, shared, details, forDate, onOpenPerson, onRemovePerson,
            onShareInvite, onCopyInvite, nothingMatches, colors, body,
        ) {
            {
                // The no-match message wins over any guests passed in. When nothingMatches is
                // false and guests is empty, the list has no items and only the footer shows.
                if (nothingMatches) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(Icons.Outlined.Search, null, tint = colors.textTertiary, modifier = Modifier.size(24.dp))
                            Spacer(Modifier.height(8.dp))
                            Text("Nothing matches that search", fontSize = DT.text13M.fontSize, color = colors.textSecondary, fontFamily = body)
                            Text("Try a different keyword or clear the filter.", fontSize = DT.text11M.fontSize, lineHeight = DT.text11M.lineHeight, color = colors.textTertiary, fontFamily = body)
                        }
                    }
                } else if (guests.isNotEmpty()) {
                    // Keys come from invite ids, so ids must be unique within guests; a duplicate
                    // key makes the lazy list throw.
                    items(guests, key = { it.id }) { invite ->
                        InviteRow(
                            shared = shared,
                            invite = invite,
                            details = details,
                            colors = colors,
                            body = body,
                            forDate = forDate,
                            onOpen = { onOpenPerson(invite) },
                            onRemove = { onRemovePerson(invite) },
                            onShare = { onShareInvite(invite) },
                            onCopy = { onCopyInvite(invite) },
                        )
                    }
                }
            }
        }
        // A weight without fill lets the list shrink to its rows instead of taking all the
        // leftover height, so the footer stays right below the last row.
        LazyColumn(
            Modifier.weight(1f, fill = false),
            content = rowsContent,
        )

        // ── Add people footer ──
        AddPeopleBox(onAddPeople = onAddPeople)
    }
}
