/*
 * Renders a sheet for editing the list of per-person invite details, held as one immutable list in
 * local Compose state. Every edit (add, toggle, reorder, remove) replaces that list wholesale,
 * which recomposes the rows, the suggestion chips and the ticket preview together. DetailRow,
 * AddRow and SuggestionChip hold no state of their own and only report user actions through
 * callbacks. The list leaves the sheet only when the continue button passes its current value to
 * onContinue.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AccentSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The details panel: one card of details tracked per person, each row with up and down
 * arrows to reorder, the name, an "On ticket" switch, and a remove. A field adds your own,
 * and a row of suggested chips offers common ones. The switch decides which details print
 * on the ticket; a preview below shows where they appear.
 *
 * [onContinue] hands back the finished list.
 */
@Composable
fun InviteDetailsSheet(
    initial: List<InviteDetail>,
    sampleValues: Map<String, String> = emptyMap(),
    onContinue: (List<InviteDetail>) -> Unit,
) {
    val c = localCalendarColors.current
    // Seeded from initial on first composition only; remember has no key, so a later different
    // initial list is ignored while this sheet stays composed.
    val details = remember { mutableStateOf(initial) }
    val newName = remember { mutableStateOf("") }

    // Trims the name, then refuses empty names and names already present ignoring case; for
    // example, with "Table" present, " table " trims to "table", matches, and nothing changes,
    // leaving the typed text in the field. A successful add appends the detail unticked and clears
    // the field.
    fun add(name: String) {
        val n = name.trim()
        if (n.isNotEmpty() && details.value.none { it.name.equals(n, ignoreCase = true) }) {
            details.value = details.value + InviteDetail(n, onTicket = false)
            newName.value = ""
        }
    }

    // Header and top inset only when shown on its own, outside a sub-panel.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(sheetHeightFraction(0.85f))
            .background(c.bg)
            .padding(horizontal = 20.dp)
            .padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        if (!inSubPanel()) {
            AccentSheetHeader(
                "",
                "Details",
                "Write them once. Set each person's on their invite. Tick the ones that print on the ticket.",
            )
        }

        // The weight gives the scrolling area whatever height remains, so the continue button
        // below stays fixed at the bottom of the sheet instead of scrolling away.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            InviteCard {
                // Arrow availability comes from the position: in a three-item list, index 0 cannot
                // move up and index 2 (lastIndex) cannot move down, so moved never sees an
                // out-of-range target from these buttons.
                details.value.forEachIndexed { index, detail ->
                    if (index > 0) CardDivider()
                    DetailRow(
                        detail = detail,
                        canMoveUp = index > 0,
                        canMoveDown = index < details.value.lastIndex,
                        onToggle = { on ->
                            details.value = details.value.map {
                                // Entries are matched by name rather than by index, so every entry
                                // carrying that exact name is toggled; the match here is
                                // case-sensitive, unlike the checks in add.
                                if (it.name == detail.name) it.copy(onTicket = on) else it
                            }
                        },
                        onMove = { delta -> details.value = details.value.moved(index, index + delta) },
                        onRemove = {
                            details.value = details.value.filterNot { it.name == detail.name }
                        },
                    )
                }
                // The divider between the last row and the add row is drawn only when rows exist,
                // so an empty list shows the add row alone.
                if (details.value.isNotEmpty()) CardDivider()
                // Input is cut to 30 characters by take(30) in onValueChange, which also truncates
                // pasted text rather than rejecting it.
                AddRow(
                    placeholder = "Add a detail",
                    value = newName.value,
                    onValueChange = { newName.value = it.take(30) },
                    onAdd = { add(newName.value) },
                )
            }

            SectionLabel("Often Asked For")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Suggestions already in the list are hidden using the same case-insensitive test
                // as add, so tapping a chip adds it and the chip disappears on the next
                // recomposition.
                DETAIL_SUGGESTIONS
                    .filterNot { s -> details.value.any { it.name.equals(s, ignoreCase = true) } }
                    .forEach { s -> SuggestionChip(s) { add(s) } }
            }

            SectionLabel("Where They Show")
            // The preview reads the current list on every recomposition, so ticking, reordering or
            // removing a row updates it immediately.
            WhereTheyShow(details.value, sampleValues)

            Spacer(Modifier.height(8.dp))
        }

        // The list is only handed out here; closing the sheet any other way reports nothing back.
        ContinueButton(onClick = { onContinue(details.value) })
    }
}

/**
 * Stateless row: it reports a toggle value, a move delta of -1 or +1, or a remove, and the caller
 * decides how the list changes.
 */
@Composable
private fun DetailRow(
    detail: InviteDetail,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggle: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 6.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            // A disabled arrow is still drawn, faded and not clickable, so the rows keep the same
            // layout at the ends of the list.
            SmallIcon(Icons.Default.KeyboardArrowUp, "Move ${detail.name} up", canMoveUp) { onMove(-1) }
            SmallIcon(Icons.Default.KeyboardArrowDown, "Move ${detail.name} down", canMoveDown) { onMove(1) }
        }
        Spacer(Modifier.width(6.dp))
        Text(
            detail.name,
            Modifier.weight(1f),
            color = c.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = body,
        )
        Text(
            "ON TICKET",
            color = c.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            letterSpacing = 0.5.sp,
        )
        Spacer(Modifier.width(6.dp))
        InviteSwitch(detail.onTicket, onToggle)
        // Remove is always enabled, unlike the arrows.
        SmallIcon(Icons.Default.Close, "Remove ${detail.name}", true, onRemove)
    }
}

/**
 * A 28dp round touch target around a 16dp icon; when disabled, the click is turned off and the
 * tint drops to 35% alpha.
 */
@Composable
private fun SmallIcon(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    val c = localCalendarColors.current
    Box(
        Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            description,
            Modifier.size(16.dp),
            tint = if (enabled) c.faint else c.faint.copy(alpha = 0.35f),
        )
    }
}

/**
 * The add row: a round plus badge, a field, and a pill that appears once there is
 * something to add.
 */
@Composable
fun AddRow(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    onAdd: () -> Unit,
    addLabel: String = "Add",
    enabled: Boolean = true,
) {
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plus badge is decoration with no click handler; its border and tint switch from
        // accent to muted colours when the row is disabled.
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .border(1.5.dp, if (enabled) c.accent else c.border, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Add,
                null,
                Modifier.size(16.dp),
                tint = if (enabled) c.accent else c.faint,
            )
        }
        Spacer(Modifier.width(11.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).height(52.dp),
            enabled = enabled,
            placeholder = {
                Text(placeholder, color = c.faint, fontSize = 14.sp, fontFamily = body)
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = inviteFieldColours(),
        )
        // The Add pill appears only for non-blank text, so whitespace-only input shows no button;
        // onAdd gets no text, and trimming and duplicate checks are left to the caller.
        if (enabled && value.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.accent)
                    .clickable(role = Role.Button, onClick = onAdd)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    addLabel,
                    color = c.bg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
    }
}

@Composable
private fun SuggestionChip(text: String, onClick: () -> Unit) {
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    // A 999dp corner radius is far larger than half the chip height, so the corners are fully
    // rounded into a pill.
    val shape = RoundedCornerShape(999.dp)
    Text(
        text,
        Modifier
            .clip(shape)
            .border(1.5.dp, c.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = c.muted,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = body,
    )
}

/** A live preview of which details print on a ticket, styled like a ticket slot. */
@Composable
private fun WhereTheyShow(details: List<InviteDetail>, sample: Map<String, String>) {
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    // Both filters keep the list order, so ticked slots appear in the same order as the rows, and
    // moving a row reorders the preview too.
    val onTicket = details.filter { it.onTicket }
    val off = details.filterNot { it.onTicket }.map { it.name }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.bg)
            .border(1.dp, c.border, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        // Unticked names are appended to the fixed sentence with a singular or plural verb. For
        // example, off = [Dietary] adds " Dietary stays off it.", and off = [Dietary, Plus one]
        // adds " Dietary, Plus one stay off it."
        val sentence = buildString {
            append("Every detail fills notes as {{Table}}. The ticked ones also print on each person's ticket, in this order.")
            if (off.isNotEmpty()) {
                append(" ${off.joinToString(", ")} ")
                append(if (off.size == 1) "stays" else "stay")
                append(" off it.")
            }
        }
        Text(
            sentence,
            color = c.muted,
            fontSize = 12.5.sp,
            fontFamily = body,
            lineHeight = 17.sp,
        )
        if (onTicket.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each slot takes an equal weighted share of one row with no wrapping, so every
                // extra ticked detail narrows all slots.
                onTicket.forEach { detail ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(c.surface2)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            detail.name.uppercase(),
                            color = c.muted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = body,
                            letterSpacing = 0.5.sp,
                        )
                        // Sample values are looked up by exact name; details with no entry show
                        // the fixed fallback text instead.
                        Text(
                            sample[detail.name] ?: "4",
                            color = c.text,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = body,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Provides the light palette through the composition local the sheet reads; sampleValues is left
 * empty, so the ticked slot shows the fallback value.
 */
@Preview
@Composable
private fun InviteDetailsSheet_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        InviteDetailsSheet(
            initial = listOf(
                InviteDetail("Table", onTicket = true),
                InviteDetail("Dietary", onTicket = false),
            ),
            onContinue = {},
        )
    }
}

/** Moves the item at [from] to [to]; returns the list unchanged when [to] is out of range. */
private fun List<InviteDetail>.moved(from: Int, to: Int): List<InviteDetail> {
    // An out-of-range target returns the same list instance, and from must be a valid index. For
    // [A, B, C], moved(2, 1) removes C to leave [A, B], then inserts it at 1, giving [A, C, B].
    // For moved(0, 1), removing A gives [B, C], and inserting at 1 gives [B, A, C], because the
    // removal shifts later indices before the insert.
    if (to !in indices) return this
    val l = toMutableList()
    l.add(to, l.removeAt(from))
    return l
}
