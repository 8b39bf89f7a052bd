/*
 * Shows a sheet where the user ticks which event notes are sent with an invite, and hands the
 * final set of ticked note names to onContinue. NotesToSendSheet owns the ticked set as remembered
 * state and draws one NoteRow per note. Each NoteRow draws a TickCircle whose click flips that
 * note's name in the set, which redraws the sheet. Notes are matched only by name, so two notes
 * that share a name tick and untick together.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AccentSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * "Notes to send" - tick which existing notes go out with the invite.
 *
 * Private notes are shown with a tiny lock and can't be ticked.
 */
@Composable
fun NotesToSendSheet(
    notes: List<NoteChoice>,
    selected: Set<String>,
    details: List<String>,
    onOpenNote: ((NoteChoice) -> Unit)? = null,
    onContinue: (Set<String>) -> Unit,
) {
    val cal = LocalCalendarColors.current

    // Start from the given selection, keeping only names of existing non-private notes.
    var ticked by remember {
        // The remember block has no keys, so this filtering runs once. For example, selected
        // {"Parking", "Door code", "Old"}, with Parking public and Door code private, starts as
        // {"Parking"}. Later changes to notes or selected do not reset it.
        mutableStateOf(selected.filter { name -> notes.any { it.name == name && !it.isPrivate } }
            .toSet())
    }

    // The scrolling column below takes weight 1f, so the continue button stays pinned at the
    // bottom of the sheet while the list scrolls.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(sheetHeightFraction(0.75f)).background(cal.bg)
            .padding(horizontal = 20.dp).padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        // The header and the 12.dp top padding above are both left out when inSubPanel() is true.
        if (!inSubPanel()) {
            AccentSheetHeader(
                "Notes To ", "Send",
                "Ticked notes go with every invite. Each person gets their own copy.",
            )
        }

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (notes.isEmpty()) {
                FootNote("This event has no notes yet. Add one from the Notes card and it will be listed here.")
            } else {
                InviteCard {
                    // Dividers go only between rows, never above the first.
                    notes.forEachIndexed { i, note ->
                        if (i > 0) CardDivider()
                        // onToggle builds a new set and assigns it back to the state, which
                        // triggers recomposition. onOpen stays null when no onOpenNote was given,
                        // and then NoteRow adds no click to the text.
                        NoteRow(
                            note = note,
                            ticked = note.name in ticked,
                            reach = noteReachLine(note, details),
                            onToggle = {
                                ticked = if (note.name in ticked) ticked - note.name
                                else ticked + note.name
                            },
                            onOpen = onOpenNote?.let { o -> { o(note) } },
                        )
                    }
                }
                FootNote(
                    "A note goes to the people whose invite details it needs are filled in. Nobody gets a note with a gap in it."
                )
            }
        }

        // Passes the set as it stands when tapped. Because the seed drops private names and
        // TickCircle disables locked circles, a private note's name never reaches onContinue.
        ContinueButton(onClick = { onContinue(ticked) })
    }
}

/**
 * Draws one note row with a tick circle and the note's name above its reach line. Private notes
 * are dimmed to 0.55 alpha, and their text column gets no click handler even when onOpen is set.
 */
@Composable
private fun NoteRow(
    note: NoteChoice,
    ticked: Boolean,
    reach: String,
    onToggle: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val cal = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Row(
        Modifier.fillMaxWidth().alpha(if (note.isPrivate) 0.55f else 1f)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TickCircle(ticked, note.isPrivate, note.name, onToggle)
        Spacer(Modifier.width(11.dp))
        // The click area covers only the text column. Tapping the name opens the note rather than
        // toggling it.
        Column(
            Modifier.weight(1f).then(
                if (onOpen != null && !note.isPrivate)
                    Modifier.clickable(role = Role.Button, onClick = onOpen)
                else Modifier
            )
        ) {
            Text(
                note.name, color = cal.text, fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = body,
            )
            Text(
                reach, color = cal.muted, fontSize = 11.5.sp,
                fontFamily = body, lineHeight = 15.sp, modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Checkbox that is also a tiny padlock for private notes (never toggles). */
@Composable
private fun TickCircle(ticked: Boolean, locked: Boolean, label: String, onClick: () -> Unit) {
    val cal = LocalCalendarColors.current
    // Fill and border use the accent colour only for a ticked, unlocked circle. Otherwise they
    // fall back to the surface colour and the plain border.
    val fill = if (ticked && !locked) cal.accent else cal.surface
    val edge = if (ticked && !locked) cal.accent else cal.border
    Box(
        Modifier.size(24.dp).clip(CircleShape).background(fill)
            .border(2.dp, edge, CircleShape)
            .clickable(enabled = !locked, role = Role.Checkbox, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The lock is checked before the tick, so a locked circle always shows the padlock. An
        // unticked, unlocked circle shows no icon.
        when {
            locked -> Icon(
                Icons.Default.Lock, "$label is private",
                Modifier.size(12.dp), tint = cal.faint,
            )
            ticked -> Icon(
                Icons.Default.Check, "$label, ticked",
                Modifier.size(14.dp), tint = cal.bg,
            )
        }
    }
}

@Preview
@Composable
private fun NotesToSendSheet_Preview() {
    // The preview seeds "Parking" as selected and marks "Door code" private, so one ticked row and
    // one locked row appear.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        NotesToSendSheet(
            notes = listOf(
                NoteChoice(name = "Parking", isPrivate = false),
                NoteChoice(name = "Door code", isPrivate = true),
            ),
            selected = setOf("Parking"),
            details = emptyList(),
            onContinue = {},
        )
    }
}
