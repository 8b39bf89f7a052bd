/*
 * Builds the log viewer's filter bar. Each control writes straight into a LogsScreenState field
 * (enabledLevels, tagFilter, filterTagText, window) and reads that field back to decide how it
 * looks. LogsFilterRow keeps two remembered lists, both refreshed by effects keyed on the
 * displayed rows: the tags seen so far, which only grows, and the filter tags the viewer host
 * reports. These lists feed TagMenu and FilterTagField. FilterPill and MenuEntry are the shared
 * pill and checked menu line, and MenuEntry is also used by the columns menu.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.logger.viewer.LogWindow
import com.ralrazo.logger.viewer.LogsScreenState
import com.ralrazo.ui.adaptive.clickable
import dev.diagnostics.LogLevel
import kotlin.time.Clock

/** The "last N minutes" windows the window menu offers. */
private val WINDOW_MINUTES = listOf(5, 15, 60)

/** The most filter-tag suggestions shown under the field. */
private const val MAX_SUGGESTIONS = 8

/**
 * The filter bar under the app bar: one toggle per level, the tag menu, the filter-tag field
 * with its suggestions, and the time window menu. Every change lands in [screen]'s fields,
 * which make up its query.
 */
@Composable
fun LogsFilterRow(screen: LogsScreenState) {
    // The host may be absent; the effect below then turns the missing answer into an empty list.
    val host = LocalLogsViewerHost.current
    // Tags seen while the screen is open, so the menu still lists the others while one is chosen.
    var seenTags by remember { mutableStateOf(emptySet<String>()) }
    // The new tags are joined to the old set rather than replacing it. For example, rows tagged Db
    // and Net, followed by only Net rows once Net is chosen, still leave seenTags as {Db, Net}.
    LaunchedEffect(screen.displayed) { seenTags = seenTags + screen.displayed.map { it.tag } }
    // Read again whenever the rows change, so a new event's id is offered without reopening.
    var knownFilterTags by remember { mutableStateOf(emptyList<String>()) }
    // The host is asked again whenever the host or the displayed rows change; with no host the
    // list becomes empty.
    LaunchedEffect(host, screen.displayed) { knownFilterTags = host?.knownFilterTags().orEmpty() }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // There is one pill per LogLevel, labelled by lower-casing the name and capitalising its
        // first letter, so a level named ERROR reads Error. Its highlight follows whether the
        // level is in enabledLevels.
        for (level in LogLevel.entries) {
            FilterPill(level.name.lowercase().replaceFirstChar { it.uppercase() }, level in screen.enabledLevels) {
                screen.toggleLevel(level)
            }
        }
        // The current tagFilter is added in case no displayed row has carried it yet. The set
        // union drops it as a duplicate when one has, and sorting gives an alphabetical menu.
        TagMenu(screen, (seenTags + listOfNotNull(screen.tagFilter)).sorted())
        // Host tags come first, then the filter tags of shown rows that have one. distinct keeps
        // the first occurrence, so host [a, b] plus rows with b and c gives [a, b, c].
        FilterTagField(screen, (knownFilterTags + screen.displayed.mapNotNull { it.filterTag }).distinct())
        WindowMenu(screen)
    }
}

/** "Tag: All ▾": picks one tag, or all. */
@Composable
private fun TagMenu(screen: LogsScreenState, tags: List<String>) {
    // This menu's open flag is local, unlike the columns and window menus, which keep theirs on
    // the screen state.
    var open by remember { mutableStateOf(false) }
    Box {
        // The pill is highlighted only while a single tag is chosen, and its label shows that tag.
        FilterPill("Tag: ${screen.tagFilter ?: "All"} ▾", screen.tagFilter != null) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // All clears the filter. It and every tag entry also close the menu.
            MenuEntry("All", screen.tagFilter == null) {
                screen.tagFilter = null
                open = false
            }
            for (tag in tags) {
                MenuEntry(tag, screen.tagFilter == tag) {
                    screen.tagFilter = tag
                    open = false
                }
            }
        }
    }
}

/**
 * The filter-tag field. While it has focus, the known filter tags containing the typed text
 * are offered under it; picking one puts it in the field.
 */
@Composable
private fun FilterTagField(screen: LogsScreenState, suggestions: List<String>) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    var focused by remember { mutableStateOf(false) }
    // Matching uses the trimmed text against each suggestion, case-insensitively. A suggestion
    // equal to that text is skipped, so a picked tag does not offer itself again. Empty text is
    // contained in every string, so focusing an empty field lists the first eight suggestions.
    val typed = screen.filterTagText.trim()
    val matching = suggestions.filter { it != typed && it.contains(typed, ignoreCase = true) }.take(MAX_SUGGESTIONS)
    Box {
        BasicTextField(
            value = screen.filterTagText,
            onValueChange = { screen.filterTagText = it },
            singleLine = true,
            textStyle = TextStyle(color = colors.text, fontSize = 11.sp, fontFamily = mono),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.width(180.dp).onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(colors.surface)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint tests the untrimmed text, so a field holding only spaces shows no
                    // hint, yet it matches like an empty one.
                    if (screen.filterTagText.isEmpty()) {
                        Text("Filter tag", color = colors.faint, fontSize = 11.sp, fontFamily = inter)
                    }
                    inner()
                }
            },
        )
        // Not focusable, so typing stays in the field while the suggestions show.
        DropdownMenu(
            expanded = focused && matching.isNotEmpty(),
            onDismissRequest = { focused = false },
            properties = PopupProperties(focusable = false),
        ) {
            for (suggestion in matching) {
                // Picking sets the text but leaves focus in the field. The list then shrinks to
                // the other suggestions containing the picked tag, and it closes when there are
                // none.
                MenuEntry(suggestion, checked = false) { screen.filterTagText = suggestion }
            }
        }
    }
}

/** The time window: all records, those since the choice, or the last few minutes. */
@Composable
private fun WindowMenu(screen: LogsScreenState) {
    // Shared by every entry: it stores the window and closes the menu, whose open flag lives on
    // the screen state.
    val choose = { window: LogWindow ->
        screen.window = window
        screen.choosingDuration = false
    }
    Box {
        // The pill is highlighted for any window except All.
        FilterPill("${windowLabel(screen.window)} ▾", screen.window != LogWindow.All) { screen.choosingDuration = true }
        DropdownMenu(expanded = screen.choosingDuration, onDismissRequest = { screen.choosingDuration = false }) {
            MenuEntry("All time", screen.window == LogWindow.All) { choose(LogWindow.All) }
            // Any NewOnly window is checked whatever its start. Picking it again stores a fresh
            // start taken from the clock at the click, in epoch milliseconds.
            MenuEntry("New only", screen.window is LogWindow.NewOnly) {
                choose(LogWindow.NewOnly(Clock.System.now().toEpochMilliseconds()))
            }
            for (minutes in WINDOW_MINUTES) {
                // Each entry builds its own LastDuration, e.g. LastDuration(15), labelled Last 15
                // min.
                val window = LogWindow.LastDuration(minutes)
                MenuEntry(windowLabel(window), screen.window == window) { choose(window) }
            }
        }
    }
}

/**
 * The when covers All, NewOnly and LastDuration. The pill and the entries share these labels, so
 * with a 60-minute window the pill reads Last 60 min ▾.
 */
private fun windowLabel(window: LogWindow): String = when (window) {
    is LogWindow.All -> "All time"
    is LogWindow.NewOnly -> "New only"
    is LogWindow.LastDuration -> "Last ${window.minutes} min"
}

/** A small rounded toggle; accent-filled while [selected]. */
@Composable
private fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // maxLines = 1 keeps a long tag on one line inside the bar.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) colors.accentBg else colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) colors.accent else colors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        maxLines = 1,
    )
}

/** One menu line with a check mark while [checked]. */
@Composable
internal fun MenuEntry(label: String, checked: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    DropdownMenuItem(
        text = { Text(label, color = colors.text, fontSize = 12.sp, fontFamily = inter) },
        onClick = onClick,
        leadingIcon = {
            if (checked) {
                Icon(Icons.Default.Check, contentDescription = null, tint = colors.accent, modifier = Modifier.size(16.dp))
            } else {
                // The blank 16 dp spacer takes the check's place, so labels line up whether or not
                // an entry is checked.
                Spacer(Modifier.size(16.dp))
            }
        },
    )
}
