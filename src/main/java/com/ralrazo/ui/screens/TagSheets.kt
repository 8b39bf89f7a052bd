/*
 * Two bottom-sheet editors for a tag's settings. Each copies its starting value into remembered
 * local state, changes only that copy, and passes it to onDone when the shared Continue button is
 * tapped; onDismiss hands nothing back. The people sheet adds or removes member ids in a set of
 * excluded members. The notes sheet appends paths from a file picker, removes them with ×, and
 * reads a one-line preview for each new path in a LaunchedEffect keyed on the path list, caching
 * the results in a second state map.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.TickBox
import com.ralrazo.ui.platform.rememberFilePickerLauncher
import com.ralrazo.ui.platform.rememberFileTextReader
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * "Shared with" for one tag. `excluded` holds the members left off. Nothing here
 * commits until Continue, which hands the set back.
 */
@Composable
fun SharedWithSheetHost(
    members: List<SharingMember>,
    excluded: Set<String>,
    onDismiss: () -> Unit,
    onDone: (Set<String>) -> Unit,
) {
    // Working copy of the excluded ids. The remember has no key, so if excluded changes while the
    // sheet stays composed, the edits in progress are kept and the new value is ignored.
    var current by remember { mutableStateOf(excluded) }
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "People",
        helpTopic = "tag.people",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "On for everyone by default. Untick someone to leave them off every event with this tag.",
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = inter,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // canSee is recomputed from current on every recomposition, so the subtitle and the
            // tick follow each toggle without any other state.
            members.forEach { member ->
                val canSee = member.memberId !in current
                val shape = RoundedCornerShape(13.dp)
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(colors.surface)
                            .border(1.dp, colors.border, shape)
                            .clickable {
                                // Tapping a row toggles that member's id in the exclusion set. For
                                // example, with current = {"b"}, tapping member "a" (visible)
                                // gives {"a","b"}, and tapping "b" (hidden) gives {}.
                                current =
                                    if (canSee) current + member.memberId else current - member.memberId
                            }
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A circular avatar showing the first letter of the name, drawn by
                    // MemberInitial below.
                    MemberInitial(member.displayName)
                    Column(modifier = Modifier.weight(1f).padding(start = 11.dp)) {
                        Text(
                            text = member.displayName,
                            color = colors.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = inter,
                        )
                        Text(
                            text = if (canSee) "Can see it" else "Can't see it",
                            color = colors.muted,
                            fontSize = 11.5.sp,
                            fontFamily = inter,
                        )
                    }
                    // The tick mirrors canSee, so it reflects a row tap on the next recomposition.
                    // The click handler sits on the whole Row.
                    TickBox(checked = canSee, contentDescription = "${member.displayName} can see it")
                }
            }
            // Returns the whole excluded set. Ids that match no listed member are carried through
            // unchanged, because only the ids of tapped rows are ever added or removed.
            SheetContinueButton(onClick = { onDone(current) }, colors = colors, inter = inter)
        }
    }
}

/**
 * Shows the first character of the name uppercased. An empty name gives an empty string from
 * take(1), so the circle is drawn with no letter.
 */
@Composable
private fun MemberInitial(name: String) {
    val colors = LocalCalendarColors.current
    Box(
        modifier =
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(colors.accentBg)
                .border(1.dp, colors.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = name.take(1).uppercase(),
            color = colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Default Notes for one tag, shown on every event with the tag. File names are never
 * editable here: this only adds one or removes one, and nothing commits until Continue.
 */
@Composable
fun DefaultNotesSheetHost(
    tagName: String,
    paths: List<String>,
    onDismiss: () -> Unit,
    onDone: (List<String>) -> Unit,
) {
    // Working copy of the note paths in display order. Nothing prevents duplicates: picking the
    // same file twice appends it twice.
    var current by remember { mutableStateOf(paths) }
    // Preview cache keyed by path. It is never pruned, so a path that is removed and then added
    // again reuses its earlier preview instead of being read again.
    var previews by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val readText = rememberFileTextReader()

    // The picker callback receives null when nothing was picked, and the list stays unchanged. A
    // picked path is appended at the end of the list.
    val launchPicker =
        rememberFilePickerLauncher { picked ->
            // Only a picked file adds a row.
            if (picked != null) current = current + picked
        }
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // Read a one-line preview (the first non-blank line) for every note that has none yet.
    LaunchedEffect(current) {
        // Only paths with no cache entry are read. A path that maps to "" counts as present and is
        // not read again.
        val missing = current.filterNot { it in previews }
        // Returning early leaves previews untouched, so a removal alone does not trigger a
        // needless reassignment.
        if (missing.isEmpty()) return@LaunchedEffect
        // A new map is built and assigned rather than mutated in place, so the state write is seen
        // and rows showing the new previews recompose.
        previews =
            previews.toMutableMap().apply {
                // A null read, or a file made only of blank lines, stores "". For the text "\n
                // \nHello\nWorld", the stored preview is "Hello".
                missing.forEach { path ->
                    put(path, readText(path)?.lineSequence()?.firstOrNull { it.isNotBlank() }.orEmpty())
                }
            }
    }

    AppBottomSheet(onDismiss = onDismiss, title = "Default Notes", helpTopic = "tag.notes") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Interpolates the tag name into the hint, so a tag named Gym reads "Shown on every
            // Gym event."
            Text(
                text = "Shown on every $tagName event. Edit a file to update them all at once.",
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = inter,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // Rows have no key, so they are matched by position. Removing one row shifts every
            // later row up by one slot.
            current.forEach { path ->
                val shape = RoundedCornerShape(10.dp)
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(colors.surface)
                            .border(1.dp, colors.border, shape)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = fileNameOf(path),
                            color = colors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = inter,
                        )
                        // The preview is missing until the effect has finished reading the file.
                        // Both a missing and a blank preview leave the row with the file name
                        // only.
                        val preview = previews[path]
                        if (!preview.isNullOrBlank()) {
                            Text(
                                text = preview,
                                color = colors.muted,
                                fontSize = 12.sp,
                                fontFamily = inter,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The × removes every entry equal to this path, so all copies of a duplicate
                    // disappear with one tap.
                    Text(
                        text = "×",
                        color = colors.faint,
                        fontSize = 16.sp,
                        fontFamily = inter,
                        modifier =
                            Modifier
                                .clickable { current = current.filter { it != path } }
                                .padding(8.dp),
                    )
                }
            }
            // Opens the file picker. The result arrives through the callback set up above, not
            // here.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.5.dp, colors.accent, RoundedCornerShape(10.dp))
                        .clickable { launchPicker() }
                        .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+ New Note for $tagName",
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                )
            }
            // Returns the paths in their current order: the surviving starting paths first, then
            // the picks in the order they were made.
            SheetContinueButton(onClick = { onDone(current) }, colors = colors, inter = inter)
        }
    }
}

/** The file's own name, or "Note" when the path has none. */
private fun fileNameOf(path: String): String = path.substringAfterLast('/').substringAfterLast(':').ifBlank { "Note" }

/**
 * The shared full-width Continue button. Because clickable is applied before the inner padding,
 * the tappable area includes that vertical padding, while the top padding above it stays outside
 * the clip and the touch area.
 */
@Composable
private fun SheetContinueButton(
    onClick: () -> Unit,
    colors: com.ralrazo.CalendarColors,
    inter: androidx.compose.ui.text.font.FontFamily,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.accent)
                .clickable(onClick = onClick)
                .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is drawn in the background colour on the accent fill, so it contrasts with the
        // button rather than with the sheet behind it.
        Text(
            text = "Continue",
            color = colors.bg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
        )
    }
}
