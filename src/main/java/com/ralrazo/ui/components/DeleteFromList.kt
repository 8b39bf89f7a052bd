package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.DeleteDestination
import com.ralrazo.data.EventCopy
import com.ralrazo.ui.adaptive.clickable

/**
 * Defaults to null, so readers must cope with no host being provided.
 */
val LocalDeleteElsewhere = staticCompositionLocalOf<DeleteElsewhereHost?> { null }

/**
 * The "Delete From" section: an "Everywhere" row, a row for Calendite and one
 * for each destination.
 *
 * Rows for destinations that are not ready are shown disabled, with a chip
 * saying why.
 */
@Composable
@Suppress("LongParameterList")
fun DeleteFromList(
    destinations: List<DeleteDestination>,
    deleteHere: Boolean,
    chosen: Set<EventCopy>,
    onDeleteHere: (Boolean) -> Unit,
    onChoose: (EventCopy, Boolean) -> Unit,
    onEverywhere: (Boolean) -> Unit,
    onAllow: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Only ready destinations count towards Everywhere. Read-only or unpermitted copies need not
    // be chosen for it to show ticked.
    val ready = destinations.filter { it.state == DeleteDestination.State.Ready }
    // Everywhere is on when deleting here and every ready destination is chosen.
    val everywhere = deleteHere && chosen.containsAll(ready.map { it.copy })
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        SectionLabel("Delete From")

        DeleteFromRow(
            title = "Everywhere",
            detail = if (ready.isEmpty()) "Only Calendite can be changed" else "Every calendar that can be changed",
            checked = everywhere,
            onToggle = { onEverywhere(!everywhere) },
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        DeleteFromRow(
            title = "Calendite",
            detail = "This app",
            checked = deleteHere,
            onToggle = { onDeleteHere(!deleteHere) },
        )
        destinations.forEach { destination ->
            val title = destination.title
            val detail = destination.detail
            // This may be true for a disabled row, but DeleteFromRow still draws it unticked.
            val contains = destination.copy in chosen
            val enabled = destination.state == DeleteDestination.State.Ready
            // This `when` has no else branch, so a new State fails to compile until it is given a
            // chip.
            val chip = when (destination.state) {
                DeleteDestination.State.Ready -> null
                DeleteDestination.State.ReadOnly -> "Read Only"
                DeleteDestination.State.NeedsPermission -> "Allow"
            }
            // Only the permission chip acts. The Read Only chip stays a plain status.
            val onChip = if (destination.state == DeleteDestination.State.NeedsPermission) onAllow else null
            // The new state is worked out from the chosen set of this composition, so a tap sends
            // the opposite of what the row shows. A copy left in the set while not ready still
            // reads as chosen here.
            DeleteFromRow(title, detail, contains, { onChoose(destination.copy, destination.copy !in chosen) }, enabled, chip, onChip)
        }
        DeleteFromHint(destinations, deleteHere)
    }
}

/** The small caption a group of rows opens with. */
@Composable
private fun SectionLabel(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text.uppercase(),
        Modifier.padding(top = 12.dp, bottom = 3.dp),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.9.sp,
    )
}

/**
 * @param chip The words on a pill by the row's name, or null to leave it off.
 *   [onChip] is what happens when it is pressed, and makes it a button on its own
 *   rather than part of the row.
 */
@Suppress("LongParameterList")
@Composable
private fun DeleteFromRow(
    title: String,
    detail: String,
    checked: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean = true,
    chip: String? = null,
    onChip: (() -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onToggle, role = Role.Checkbox) else Modifier)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A row that can't be changed never shows as ticked.
        TickBox(checked && enabled, "Delete from $title", enabled)
        // Only the text is dimmed. TickBox gets enabled and handles its own disabled look.
        Column(Modifier.weight(1f).alpha(if (enabled) 1f else 0.5f)) {
            Text(
                title, color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = font,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                detail, color = colors.muted, fontSize = 11.sp, fontFamily = font,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (chip != null) {
            // Pressable only when there is something to do with it, so a status
            // does not wear the look of a control it isn't.
            val tappable = onChip != null
            Text(
                chip.uppercase(),
                Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (tappable) colors.accentBg else colors.surface2)
                    .then(if (onChip != null) Modifier.clickable(onClick = onChip, role = Role.Button) else Modifier)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = if (tappable) colors.accent else colors.muted,
                fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = font, letterSpacing = 0.6.sp,
            )
        }
    }
}

/**
 * The caption under the list: asks for permission when a destination needs it,
 * otherwise says which calendars can't be changed. Shows nothing when neither
 * applies.
 */
@Composable
private fun DeleteFromHint(destinations: List<DeleteDestination>, deleteHere: Boolean) {
    val pending = destinations.any { it.state == DeleteDestination.State.NeedsPermission }
    val readOnly = destinations.filter { it.state == DeleteDestination.State.ReadOnly }
    // Branch order matters. A pending permission outranks any read-only note. Read-only notes
    // appear only when deleting here, since hiding the event is what happens in their place. For
    // example, one read-only calendar named "Work" gives "Work can't be changed…", two give the
    // general sentence, and with deleteHere false nothing shows.
    val message = when {
        pending -> "Calendite needs your permission to change your phone's calendar. Tap Allow and Android will ask."
        readOnly.size == 1 && deleteHere ->
            readOnly.single().title + " can't be changed. Calendite stops showing it from there instead."
        readOnly.isEmpty() || !deleteHere -> null
        else -> "Some of these can't be changed. Calendite stops showing it from them instead."
    } ?: return
    Text(
        message,
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(LocalCalendarColors.current.surface2)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 11.5.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 17.sp,
    )
}
