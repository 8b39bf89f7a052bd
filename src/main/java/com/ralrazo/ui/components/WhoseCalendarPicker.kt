package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/* ─────────────────────────────────────────────────────────────
 * Whose-calendar switcher.
 *
 * A compact row that opens a bottom sheet listing your own
 * calendar, the recently picked calendars and everyone else.
 * Once more than [SEARCH_FROM_PEOPLE] people are listed a search
 * box appears.
 *
 * The selected index is hoisted to the caller; these composables
 * only keep local UI bits (open, query).
 * ───────────────────────────────────────────────────────────── */

private const val RECENT_COUNT = 3
/**
 * Compared against collaborators only, so at least 10 names including You are needed before search
 * shows.
 */
private const val SEARCH_FROM_PEOPLE = 8   // show the search box once the list passes this
private const val YourCalendar = "Your Calendar"   // the user's own calendar (index 0)

/** Compact control showing whose calendar is selected; tapping it opens [WhoseCalendarSheet]. */
@Composable
fun WhoseCalendarRow(
    names: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    var expanded by remember { mutableStateOf(false) }
    // Index 0 always shows the fixed label, whatever names[0] holds. An index past the list shows
    // an empty name instead of throwing.
    val current = if (selectedIndex == 0) YourCalendar else names.getOrElse(selectedIndex) { "" }

    // Remembered so the same source survives recomposition. With indication = null the row shows
    // no ripple when tapped.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface2)
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null) { expanded = true }
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Initials for your own calendar come from "You", not from the "Your Calendar" label.
        PersonInitial(if (selectedIndex == 0) "You" else current, size = 30.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("WHOSE CALENDAR", color = c.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                fontFamily = body, letterSpacing = 0.8.sp)
            Text(
                current, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = body, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text("Change", color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = body)
    }

    if (expanded) {
        // The sheet is closed before onSelect runs, so the caller sees the pick after the sheet
        // has left.
        WhoseCalendarSheet(
            names = names,
            selectedIndex = selectedIndex,
            onPick = { i ->
                expanded = false
                // Remember only real collaborators as recents — picking "You" adds nothing.
                if (i != 0) RecentCalendars.note(names[i])
                onSelect(i)
            },
            onDismiss = { expanded = false },
        )
    }
}

/**
 * The picker itself — a modal bottom sheet holding the recent calendars and, when the list
 * is long, a search. [names] is the shared calendar list (index 0 = You); [selectedIndex]
 * marks the current one.
 */
@Composable
fun WhoseCalendarSheet(
    names: List<String>,
    selectedIndex: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalCalendarColors.current
    // The query lives inside the sheet, so it starts empty each time the sheet is reopened.
    var query by remember { mutableStateOf("") }

    // This excludes You, so the search threshold counts only collaborators. The "people + 1"
    // totals below equal names.size. With the six preview names, people is 5 and the search stays
    // hidden.
    val people = names.size - 1   // collaborators, excluding You
    // Everyone (alphabetical), excluding You — the searchable directory.
    val everyone = (1 until names.size).sortedBy { names[it].lowercase() }
    // The query is trimmed before matching. A blank query matches every name, so results equals
    // everyone while the search box is hidden.
    val results = everyone.filter { names[it].contains(query.trim(), ignoreCase = true) }
    // The recent calendars, skipping You and names no longer in the list.
    val recents = RecentCalendars.names
        .mapNotNull { name -> names.indexOf(name).takeIf { it > 0 } }

    // For recents, indexOf returns the first match, so a duplicate name maps to its first index.
    // The missing case (-1) and You (0) both fail the "> 0" test.
    AppBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(14.dp))
            Text("Whose Calendar?", color = c.text, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current)
            Spacer(Modifier.height(12.dp))

            // Search appears only when the list is long enough to be worth filtering.
            if (people > SEARCH_FROM_PEOPLE) {
                // The box is only composed past the threshold, so the remembered FocusRequester
                // exists only while it shows.
                AddressSearchField(
                    value = query,
                    onValueChange = { query = it },
                    onFocusChanged = {},
                    onClear = { query = "" },
                    focusRequester = remember { FocusRequester() },
                    placeholder = "Search ${people + 1} people",
                    fill = c.bg,
                )
                Spacer(Modifier.height(8.dp))
            }

            // The height is capped so a long list scrolls inside the sheet rather than growing it.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
                // A non-blank query hides the headers, the pinned row and the recents. Only
                // matching collaborators remain, and You cannot be found by search.
                if (query.isBlank()) {
                    // Your own calendar — always pinned at the top.
                    item { PickerLabel("YOUR CALENDAR") }
                    item {
                        PickerRow(YourCalendar, initialsFrom = "You",
                            selected = selectedIndex == 0, onClick = { onPick(0) })
                    }
                    // Recent calendars, skipping You since it's already pinned above.
                    if (recents.isNotEmpty()) {
                        item { PickerLabel("RECENT CALENDARS") }
                        // A recent calendar also appears in the everyone list with the same index.
                        // The "recent-" and "all-" prefixes keep the lazy keys unique, since
                        // duplicate keys would crash the list.
                        items(recents, key = { idx -> "recent-$idx" }) { idx ->
                            PickerRow(names[idx], selected = idx == selectedIndex) { onPick(idx) }
                        }
                    }
                    item { PickerLabel("EVERYONE · ${people + 1}") }
                }
                items(results, key = { idx -> "all-$idx" }) { idx ->
                    PickerRow(names[idx], selected = idx == selectedIndex) { onPick(idx) }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun PickerLabel(text: String) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Text(
        text, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = body, letterSpacing = 0.8.sp,
    )
}

@Composable
internal fun PickerRow(name: String, initialsFrom: String = name, selected: Boolean, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    /* The whole row is the tap target; its background marks the selection
     * (surface → accentBg). */
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.accentBg else c.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `initialsFrom` lets the pinned "Your Calendar" row show the avatar for "You"
        // while keeping its own label.
        PersonInitial(initialsFrom, size = 30.dp)
        Spacer(Modifier.width(11.dp))
        Text(
            name, modifier = Modifier.weight(1f), color = c.text, fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, fontFamily = body,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            // This description is what accessibility services read for the selected row.
            Icon(Icons.Filled.Check, contentDescription = "Showing", Modifier.size(18.dp), tint = c.accent)
        }
    }
}

/** The people behind every preview (index 0 = the current user). */
private val previewNames = listOf("You", "Sam Okafor", "Grace Wood", "Dev Patel", "Ade Bello", "Member 7")

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun WhoseCalendarRow_Preview() {
    // The previews supply only the colours. Fonts come from whatever defaults the locals provide.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        WhoseCalendarRow(names = previewNames, selectedIndex = 1) {}
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun WhoseCalendarRow_You_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        WhoseCalendarRow(names = previewNames, selectedIndex = 0) {}
    }
}
