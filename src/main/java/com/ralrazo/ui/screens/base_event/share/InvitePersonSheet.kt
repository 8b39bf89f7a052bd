/*
 * Shows an editor for one guest's invite and returns the edited draft. InvitePersonSheet copies
 * the draft's fields into its own remembered state and passes each value down to stateless helpers
 * (PersonHeader, PlusOnesRow with StepButton, DetailField, and the shared field and toggle rows).
 * Those helpers report edits back through callbacks. Nothing is written back until Continue, which
 * builds a trimmed copy of the draft and hands it to onContinue. The header and the top padding
 * both depend on inSubPanel(), so the sheet can sit either as its own sheet or inside a panel.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction

import org.jetbrains.compose.ui.tooling.preview.Preview

/** How many plus ones a guest can bring. */
const val MAX_PLUS_ONES = 10

/**
 * The per-person editor opened from a guest row: the name, the plus ones,
 * the individual detail values, the note and the ticket, in a single column.
 */
@Composable
fun InvitePersonSheet(
    draft: InviteDraft,
    details: List<InviteDetail>,
    colour: Color,
    /** Null hides the Remove Invite button. */
    onRemove: (() -> Unit)? = null,
    onContinue: (InviteDraft) -> Unit,
) {
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current

    // Seeded once from the draft and not keyed on it.
    var name by remember { mutableStateOf(draft.name) }
    // plusOnes is changed only through PlusOnesRow's stepper, so edits from this sheet stay
    // between 0 and MAX_PLUS_ONES.
    var plusOnes by remember { mutableStateOf(draft.plusOnes) }
    // values maps a detail's name to its text. Each edit assigns a new map, not a change to the
    // old one, so the state change triggers recomposition.
    var values by remember { mutableStateOf(draft.values) }
    // A missing note becomes an empty string for the text field. Continue turns a blank note back
    // into null.
    var note by remember { mutableStateOf(draft.personalNote ?: "") }
    var ticket by remember { mutableStateOf(draft.ticket) }

    // shown is the display name for the header and labels. For example, "  Sam " becomes "Sam",
    // and a blank name becomes "Them", giving labels such as "A Note Just For Them".
    val shown = name.trim().ifEmpty { "Them" }
    // Inside a sub panel, the top gap is removed here and the header is skipped below, presumably
    // because the panel supplies its own framing.
    val top = if (inSubPanel()) 0.dp else 12.dp

    // The outer column gets its height from sheetHeightFraction(0.9f). The weighted scrolling body
    // takes whatever the header and ContinueButton leave, which keeps Continue pinned at the
    // bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(sheetHeightFraction(0.9f))
            .background(colors.bg)
            .padding(horizontal = 20.dp)
            .padding(top = top),
    ) {
        if (!inSubPanel()) PersonHeader(name = shown, colour = colour)

        // weight(1f) must come before verticalScroll. An unbounded scroll column needs a fixed
        // share of the parent's height to scroll within.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            SectionLabel("Name", Modifier.padding(top = 0.dp))
            // Input is cut to 60 characters with take, so a longer paste keeps only its first 60
            // characters. The note allows 2000 characters and detail fields allow 80.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Their name", color = colors.faint, fontFamily = bodyFont) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = inviteFieldColours(),
            )

            SectionLabel("Plus Ones")
            InviteCard {
                PlusOnesRow(name = shown, count = plusOnes, onChange = { plusOnes = it })
            }

            // This section appears only when the event defines details. Each field reads and
            // writes values under detail.name, so two details with the same name would share one
            // entry.
            if (details.isNotEmpty()) {
                SectionLabel("Individual Invite Details")
                details.forEach { detail ->
                    DetailField(
                        label = detail.name,
                        value = values[detail.name].orEmpty(),
                        onChange = { values = values + (detail.name to it) },
                    )
                }
            }

            SectionLabel("A Note Just For $shown")
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text("Something only $shown sees.", color = colors.faint, fontFamily = bodyFont)
                },
                minLines = 3,
                shape = RoundedCornerShape(10.dp),
                colors = inviteFieldColours(),
            )

            SectionLabel("Ticket")
            // The ticket choice is stored only as a flag on the draft.
            InviteCard {
                InviteToggleRow(
                    title = "Give $shown A Ticket",
                    subtitle = "A code to show at the door. A plus one gets one too, once they accept.",
                    checked = ticket,
                    onChange = { ticket = it },
                )
            }

            // onRemove is passed straight to the click handler, so one tap removes the invite
            // without asking for confirmation.
            if (onRemove != null) {
                Text(
                    text = "Remove Invite",
                    modifier = Modifier.fillMaxWidth()
                        .padding(top = 14.dp)
                        .clickable(role = Role.Button, onClick = onRemove)
                        .padding(8.dp),
                    color = colors.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(8.dp))
        }

        // Continue is disabled while the name is blank. The copy keeps the draft's other fields,
        // such as id. For example, values {"Table" to " 4 ", "Seat" to "  "} becomes {"Table" to
        // "4"}, so a cleared detail is dropped rather than stored as empty text.
        ContinueButton(
            // Needs a name; every detail is optional.
            enabled = name.isNotBlank(),
            onClick = {
                onContinue(
                    draft.copy(
                        name = name.trim(),
                        values = values.filterValues { it.isNotBlank() }.mapValues { it.value.trim() },
                        personalNote = note.trim().ifEmpty { null },
                        ticket = ticket,
                        plusOnes = plusOnes,
                    ),
                )
            },
        )
    }
}

/** The drag handle, the avatar, the name and a line on what the invite gives them. */
@Composable
private fun PersonHeader(name: String, colour: Color) {
    // The header font is remembered here rather than read from a composition local like the body
    // font.
    val colors = localCalendarColors.current
    val headerFont = rememberHeaderFontFamily()

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        // This box is the 38 by 4 dp drag handle, centred in the column.
        Box(
            modifier = Modifier
                .padding(bottom = 14.dp)
                .width(38.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.border)
                .align(Alignment.CenterHorizontally),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar receives the display name and the guest colour passed into the sheet.
            PersonInitial(name, colour, size = 44)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = name,
                    color = colors.text,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = headerFont,
                )
                Text(
                    text = "Their own link, their own copy of the event.",
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    fontFamily = localBodyFontFamily.current,
                )
            }
        }
    }
}

/**
 * PlusOnesRow is a stepper for the plus-one count. It keeps no state of its own and only proposes
 * count plus or minus one to onChange.
 */
@Composable
private fun PlusOnesRow(name: String, count: Int, onChange: (Int) -> Unit) {
    val colors = localCalendarColors.current

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(
            title = "$name May Bring",
            subtitle = "Each one gets a link of their own, which $name sends.",
            modifier = Modifier.weight(1f),
        )
        // The minus button is disabled at 0, so onChange never receives -1 from this row.
        StepButton(Icons.Default.Remove, "Fewer plus ones", enabled = count > 0) { onChange(count - 1) }
        Text(
            text = count.toString(),
            modifier = Modifier.width(32.dp),
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = localBodyFontFamily.current,
            textAlign = TextAlign.Center,
        )
        // The plus button is disabled at MAX_PLUS_ONES. At count 10 only minus works, so 11 cannot
        // come from here.
        StepButton(Icons.Default.Add, "More plus ones", enabled = count < MAX_PLUS_ONES) { onChange(count + 1) }
    }
}

// A small bordered icon button for the plus-one stepper; dimmed when disabled.
@Composable
fun StepButton(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    // StepButton is public, unlike the other helpers, so it can be reused outside this sheet.
    val colors = localCalendarColors.current
    val shape = RoundedCornerShape(9.dp)

    // clip comes before border and clickable, so both the outline and the press feedback follow
    // the rounded 9 dp shape. Passing enabled to clickable ignores taps as well as dimming the
    // icon.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(shape)
            .border(1.5.dp, colors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) colors.muted else colors.faint.copy(alpha = 0.4f),
        )
    }
}

/** A detail on one line, with its label as the field's prefix. */
@Composable
private fun DetailField(label: String, value: String, onChange: (String) -> Unit) {
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current

    // Each label is uppercased in a prefix fixed at 84 dp wide, so values on successive detail
    // rows start at the same x position. Text is capped at 80 characters before it reaches
    // onChange.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(80)) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        prefix = {
            Text(
                text = label.uppercase(),
                modifier = Modifier.width(84.dp),
                color = colors.muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
            )
        },
        placeholder = { Text("Blank", color = colors.faint, fontFamily = bodyFont) },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = inviteFieldColours(),
    )
}

/**
 * The preview supplies lightSandColors through the composition local, which the sheet and its
 * helpers read.
 */
@Preview
@Composable
private fun InvitePersonSheet_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        // The draft sets only id and name, so every other field comes from InviteDraft's defaults.
        // The empty details list hides the details section, and the non-null onRemove shows the
        // Remove Invite button.
        InvitePersonSheet(
            draft = InviteDraft(id = "p1", name = "Sam"),
            details = emptyList(),
            colour = Color(0xFF4A7C59),
            onRemove = {},
            onContinue = {},
        )
    }
}
