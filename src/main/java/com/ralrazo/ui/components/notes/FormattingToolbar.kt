/*
 * Renders a horizontally scrolling formatting toolbar for a rich-text editor, plus the two dialogs
 * it can open. Each ToolbarButton either applies a formatting action straight to the shared
 * RichTextState or, when it has no apply action, opens a link dialog whose result goes to
 * RichTextState.addLink. An optional invite-detail button opens a picker that hands the caller a
 * name wrapped in double braces through onInsertDetail; the toolbar does not edit the text itself
 * for that case. Dialog visibility lives in two remembered flags in FormattingToolbar. Each dialog
 * keeps its own field state, so closing a dialog discards whatever was typed in it.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.clickable
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The default set, in display order. H1 and H2 have no icon and show their label as text. Link
 * passes neither a state check nor an apply action, and FormattingToolbar sends every button whose
 * onApply is null to the link dialog.
 */
val defaultToolbarButtons: List<ToolbarButton> = listOf(
    ToolbarButton("H1", isActive = { isH1Active(it) }, onApply = { it.toH1() }),
    ToolbarButton("H2", isActive = { isH2Active(it) }, onApply = { it.toH2() }),
    ToolbarButton("B", Icons.Default.FormatBold, { isBoldActive(it) }, { it.toBold() }),
    ToolbarButton("I", Icons.Default.FormatItalic, { isItalicActive(it) }, { it.toItalic() }),
    ToolbarButton("List", Icons.AutoMirrored.Filled.FormatListBulleted, { isUnorderedListActive(it) }, { it.toUnorderedList() }),
    ToolbarButton("Link", Icons.Default.Link),
)

/**
 * The caller owns richTextState and receives inserted detail placeholders through onInsertDetail.
 * Passing null for inviteDetails hides the detail button entirely, while an empty list still shows
 * it.
 */
@Composable
fun FormattingToolbar(
    richTextState: RichTextState,
    buttons: List<ToolbarButton> = defaultToolbarButtons,
    modifier: Modifier = Modifier,
    inviteDetails: List<String>? = null,
    onInsertDetail: (String) -> Unit = {},
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // These flags survive recomposition but not removal of the toolbar. Each one decides whether
    // its dialog below is composed at all.
    var showLinkDialog by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }

    // Scrolls horizontally so that a long button list stays on one line instead of squeezing or
    // wrapping.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        buttons.forEach { button ->
            // A button without an apply action opens the link dialog instead
            val isLinkButton = button.onApply == null
            // Link buttons skip isActive, so they are never shown as highlighted. Other buttons
            // re-query the state on every recomposition.
            val active = !isLinkButton && button.isActive(richTextState)

            ToolbarButtonItem(
                label = button.label,
                icon = button.icon,
                active = active,
                onClick = {
                    if (isLinkButton) {
                        showLinkDialog = true
                    } else {
                        // This branch is reached only when onApply was non-null when isLinkButton
                        // was computed.
                        button.onApply!!.invoke(richTextState)
                    }
                },
            )
        }

        // The check is for null only, so an empty list still shows the "{{ }}" button. Its dialog
        // then offers just the new-name field.
        if (inviteDetails != null) {
            // Stays highlighted while the detail dialog is open, because active mirrors
            // showDetails.
            ToolbarButtonItem(
                label = "{{ }}",
                icon = null,
                active = showDetails,
                onClick = { showDetails = true },
            )
        }
    }

    // inviteDetails is checked again because showDetails can still be true if the caller later
    // passes null. In that case the dialog is not shown.
    if (showDetails && inviteDetails != null) {
        // Whatever name is chosen is wrapped before it is handed on. For example, "Venue" becomes
        // "{{Venue}}" passed to onInsertDetail, and then the dialog closes.
        InsertDetailDialog(
            details = inviteDetails,
            onInsert = {
                onInsertDetail("{{$it}}")
                showDetails = false
            },
            onDismiss = { showDetails = false },
        )
    }

    // On confirm, the typed display text and URL go unchanged to addLink, and the flag is cleared
    // so the dialog leaves composition.
    if (showLinkDialog) {
        LinkInputDialog(
            onConfirm = { displayText, href ->
                richTextState.addLink(displayText, href)
                showLinkDialog = false
            },
            onDismiss = { showLinkDialog = false },
        )
    }
}

/**
 * Draws one pill-shaped toolbar button. When active, it swaps to accent fill with bg-colored
 * content; otherwise it uses surface2 with muted content and a plain border.
 */
@Composable
private fun ToolbarButtonItem(
    label: String,
    icon: ImageVector?,
    active: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val bg = if (active) colors.accent else colors.surface2
    val fg = if (active) colors.bg else colors.muted
    val border = if (active) colors.accent else colors.border
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An icon replaces the text label, and the label is still used as the icon's content
        // description.
        if (icon != null) {
            Icon(
                icon,
                label,
                Modifier.size(16.dp),
                tint = fg,
            )
        } else {
            Text(
                text = label,
                color = fg,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * Collects display text and a URL for a link. The two fields are remembered here, so they start
 * empty each time the dialog is composed again.
 */
@Composable
private fun LinkInputDialog(
    onConfirm: (text: String, href: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    var linkText by remember { mutableStateOf("") }
    var linkUrl by remember { mutableStateOf("") }

    // The dialog's content is kept out of any surrounding text selection.
    DisableSelection {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                val enabled = linkText.isNotBlank() && linkUrl.isNotBlank()
                Button(
                    onClick = { onConfirm(linkText, linkUrl) },
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent)
                ) {
                    Text(
                        "Insert",
                        color = colors.bg,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, colors.border)
                ) {
                    Text(
                        "Cancel",
                        color = colors.text,
                        fontFamily = bodyFont
                    )
                }
            },
            title = {
                Text(
                    "Insert link",
                    color = colors.text,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    LabeledField(
                        label = "Display text",
                        value = linkText,
                        onValueChange = { linkText = it },
                    )
                    LabeledField(
                        label = "URL",
                        value = linkUrl,
                        onValueChange = { linkUrl = it },
                    )
                }
            },
            containerColor = colors.surface,
        )
    }
}

/**
 * Lets the user pick an existing invite detail or type a new one. Both paths end in onInsert,
 * which closes the dialog in FormattingToolbar.
 */
@Composable
private fun InsertDetailDialog(
    details: List<String>,
    onInsert: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    var newName by remember { mutableStateOf("") }

    // See LinkInputDialog.
    DisableSelection {
        // The rows for existing names insert the name exactly as listed. Only the typed name below
        // is trimmed and checked for blankness.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                val enabled = newName.isNotBlank()
                Button(
                    onClick = { onInsert(newName.trim()) },
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                ) {
                    Text(
                        "Insert",
                        color = colors.bg,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Text("Cancel", color = colors.text, fontFamily = bodyFont)
                }
            },
            title = {
                Text(
                    text = "Insert Invite Detail",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 1.4.sp,
                )
            },
            text = {
                Column (
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // One tappable row per supplied name, in list order. Duplicate names produce
                    // duplicate rows.
                    details.forEach { name ->
                        DetailChoiceRow(name) { onInsert(name) }
                    }
                    Spacer(Modifier.height(8.dp))
                    LabeledField(
                        label = "New Invite Detail",
                        value = newName,
                        onValueChange = { newName = it.take(30) },
                    )
                }
            },
            containerColor = colors.surface,
        )
    }
}

/**
 * One selectable detail row. It shows the name on the left, bold and given all the spare width,
 * and its "{{name}}" placeholder on the right in monospace.
 */
@Composable
private fun DetailChoiceRow(name: String, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = c.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
        Text(
            text = "{{$name}}",
            color = c.faint,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * A caption above a single-line text field. The value is fully hoisted, so the field shows only
 * what the caller passes back through onValueChange.
 */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )

        val textStyle = TextStyle(
            color = colors.text,
            fontSize = 14.sp,
            fontFamily = bodyFont,
        )

        // The field's modifier order matters: clip and background come before padding, so the fill
        // and the accent border wrap the padded area.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.bg)
                .border(1.dp, colors.accent, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = textStyle,
            singleLine = true,
        )
    }
}

/**
 * Preview with the light palette and an empty editor state. inviteDetails is left null, so the
 * detail button does not appear.
 */
@Preview
@Composable
private fun FormattingToolbar_Preview() {
    // Only the color palette is supplied here, so LocalBodyFontFamily falls back to whatever
    // default it was declared with.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        FormattingToolbar(richTextState = rememberRichTextState())
    }
}
