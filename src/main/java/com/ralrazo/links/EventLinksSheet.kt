/*
 * Shows the two-step bottom sheet for an event's links: a list with removal and an add slot, then
 * a form that builds a new link from a pasted address. EventLinksPicker switches on the step it is
 * given and keeps only the form's draft itself. The links and the current step stay with the
 * caller and change only through onLinksChange and onStepChange. The form reads the kind and
 * address back from the draft as the user types, and linksSummary condenses the same visible links
 * into one short label.
 */
package com.ralrazo.links

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Videocam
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.link_2
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.help.helpTopic
import com.ralrazo.helper.Uuid
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventLinks
import com.ralrazo.models.LinkFinder
import com.ralrazo.models.LinkKind
import com.ralrazo.models.visible
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.StandardSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Render the Event Links sheet: a list, then a form. */
@Composable
fun EventLinksPicker(
    step: LinksStep,
    links: List<EventLink>,
    contextLine: String,
    onStepChange: (LinksStep) -> Unit,
    onLinksChange: (List<EventLink>) -> Unit,
    onClose: () -> Unit,
) {
    // Each branch builds its own AppBottomSheet with its own help topic, and dismissing either one
    // closes the whole picker through onClose rather than stepping back.
    when (step) {
        // Removal hands the caller a new list from EventLinks.remove on the full links list, not
        // the filtered one. Nothing changes on screen until the caller passes that list back in.
        LinksStep.List -> AppBottomSheet(onDismiss = onClose, helpTopic = "screen.links") {
            EventLinksContent(
                links = links,
                contextLine = contextLine,
                onAdd = { onStepChange(LinksStep.Add) },
                onRemove = { id -> onLinksChange(EventLinks.remove(links, id)) },
                onClose = onClose,
            )
        }
        LinksStep.Add -> {
            // The draft is remembered inside the Add branch only, so switching to List drops it
            // from composition. The next visit to the form starts from a fresh LinkDraft.
            var draft by remember { mutableStateOf(LinkDraft()) }
            AppBottomSheet(onDismiss = onClose, helpTopic = "screen.add-link") {
                DisableSheetKeyboardResize()
                // onContinue adds a link only when draft.toLink returns one, giving it a fresh id
                // from Uuid.generate. It returns to the list either way, so a draft that yields
                // null goes back without adding anything.
                AddLinkContent(
                    draft = draft,
                    contextLine = contextLine,
                    onDraftChange = { draft = it },
                    onBack = { onStepChange(LinksStep.List) },
                    onContinue = {
                        draft.toLink(Uuid.generate())?.let { onLinksChange(links + it) }
                        onStepChange(LinksStep.List)
                    },
                    onCancel = onClose,
                )
            }
        }
    }
}

/** The list step: a header, the links, a dashed add slot and the action that closes the sheet. */
@Composable
fun EventLinksContent(
    links: List<EventLink>,
    contextLine: String,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Only visible links are drawn, but removal works on the full list, so links hidden by visible
    // survive removals made here.
    val shown = links.visible
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        LinksSheetHeader(title = "Event Links", contextLine = contextLine, modifier = Modifier.helpTopic("screen.links"))

        // weight(1f, fill = false) caps the list at the height left after the header and button,
        // so Continue stays on screen while a long list scrolls. A short list keeps its own
        // height.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The empty message sits above the add slot rather than replacing it, so Add Link
            // stays reachable when there are no links.
            if (shown.isEmpty()) EmptyLinks()
            // Each row's remove callback captures its own link's id, so onRemove receives the id
            // of the row that was tapped.
            shown.forEach { link ->
                LinkRow(link, true, { onRemove(link.id) })
            }
            AddLinkSlot(onClick = onAdd)
        }

        Spacer(Modifier.height(16.dp))
        // Continue only closes the sheet, because every add and remove was already passed up
        // through onLinksChange as it happened.
        SheetActionButton(
            text = "Continue",
            onClick = onClose,
            enabled = true,
            primary = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Empty body, centred and muted. */
@Composable
private fun EmptyLinks() {
    val colors = LocalCalendarColors.current
    Text(
        "No links yet.\nLinks in an imported event's description, location or address appear here by themselves.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 6.dp),
        color = colors.muted,
        fontFamily = LocalBodyFontFamily.current,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        textAlign = TextAlign.Center,
    )
}

/** The dashed "+ Add Link" slot that opens the form. */
@Composable
fun AddLinkSlot(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(13.dp)
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .clip(shape)
            .drawBehind {
                // The outline is a stroked round rect with 6 dp dashes and 4 dp gaps, converted to
                // pixels at draw time. Its 13 dp radius matches the clip shape. The stroke is
                // centred on the bounds and the clip comes first, so only the inner half of the
                // 1.5 dp line is visible.
                drawRoundRect(
                    color = colors.border,
                    cornerRadius = CornerRadius(13.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .clickable(interaction, null, onClick = onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(15.dp), tint = colors.muted)
        Text("Add Link", color = colors.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

/** The form: a heading, a paste field with the kind read back below it, a name field, a help line
 * and a note. There are no category chips: the kind is read from the link itself and shown back
 * below the field as a badge, not chosen. Continue enables only once the link has an address. */
@Composable
fun AddLinkContent(
    draft: LinkDraft,
    contextLine: String,
    onDraftChange: (LinkDraft) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    // The button and the keyboard Done action share one rule: a draft with no parsed address
    // cannot advance. canContinue only disables the button, so advance repeats the check because
    // onSubmit ignores the button's state.
    val canContinue = draft.address != null
    val kind = draft.kind
    // Done in either field acts as Continue, but only once there is a usable link.
    val advance = { if (draft.address != null) onContinue() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        LinksSheetHeader(title = "Add Link", contextLine = contextLine, onBack = onBack)

        // Scroll with the form if it ever outgrows the available height, so Cancel and Continue
        // stay reachable on a short window. It sizes to its content otherwise.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
        // This help topic wraps only the two fields and their read-back, not the help line and
        // note below them.
        Column(modifier = Modifier.helpTopic("screen.add-link")) {
        FormField(
            label = "LINK",
            value = draft.url,
            onValueChange = { onDraftChange(draft.copy(url = it)) },
            placeholder = "Paste or type a link",
            keyboardType = KeyboardType.Uri,
            capitalization = KeyboardCapitalization.None,
            onSubmit = advance,
        )

        // Read the link back: the kind chip, then the same glyph and "opens in" line a finished
        // row shows, so this says what tapping the row will open.
        KindChip(draft = draft)
        // The glyph and the opens-in line appear only once the draft has an address. A missing
        // kind falls back to LinkKind.OTHER for the glyph.
        draft.address?.let { address ->
            val app = rememberLinkApp(address)
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LinkGlyph(kind = draft.kind ?: LinkKind.OTHER, app = app, size = 16.dp)
                OpensInLine(app = app)
            }
        }

        Spacer(Modifier.height(14.dp))
        // The placeholder shows the kind's meetingName when there is one and falls back to the
        // generic prompt when kind or its meetingName is null.
        FormField(
            label = "NAME",
            value = draft.title,
            onValueChange = { onDraftChange(draft.copy(title = it)) },
            placeholder = kind?.meetingName ?: "What it is for",
            onSubmit = advance,
        )
        }
        HelpLine(
            text = "Optional. Without one, a meeting is named for its service and any other link for its site.",
        )
        RecognisedNote()
        }

        Spacer(Modifier.height(16.dp))
        // Cancel closes the whole sheet without adding, while the header's back arrow returns to
        // the list. Both leave the form, so the draft is dropped either way.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SheetActionButton(text = "Cancel", onClick = onCancel, enabled = true, modifier = Modifier.weight(1f))
            SheetActionButton(text = "Continue", onClick = onContinue, enabled = canContinue, primary = true, modifier = Modifier.weight(1f))
        }
    }
}

/** The shared sheet header, with a back button when [onBack] is given. */
@Composable
private fun LinksSheetHeader(title: String, contextLine: String, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    // The grabber is left out inside a sub panel.
    StandardSheetHeader(
        title = title,
        eyebrow = contextLine,
        onBack = onBack,
        grabber = !inSubPanel(),
        modifier = modifier.padding(top = 4.dp, bottom = 16.dp),
    )
}

/** The read-back under the link field. A meeting shows its service name, anything else that it is a
 * plain link with its host, and a link that is not a web address says so. It renders nothing while
 * the link field is blank. */
@Composable
private fun KindChip(draft: LinkDraft) {
    // Returning before any layout means a blank field leaves no empty chip or padding behind.
    if (draft.url.isBlank()) return
    val colors = LocalCalendarColors.current
    val address = draft.address
    val kind = draft.kind

    // The cases are tried in order, so a missing address wins over any kind. With an address and a
    // non-meeting kind, the text is "Link · " plus the host, or just "Link · " when hostOf returns
    // null.
    val (text, tint, fill) = when {
        address == null -> Triple("Not a web address", colors.danger, colors.danger.copy(alpha = 0.12f))
        // The !! relies on every kind that passes isMeeting having a meetingName.
        kind != null && kind.isMeeting -> Triple(kind.meetingName!!, colors.accent, colors.accentBg)
        else -> Triple("Link · ${LinkFinder.hostOf(address).orEmpty()}", colors.muted, colors.muted.copy(alpha = 0.14f))
    }
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(fill)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon follows the same three cases as the text. The error case shows the text alone,
        // with no icon.
        when {
            address == null -> Unit
            kind != null && kind.isMeeting ->                 Icon(Icons.Outlined.Videocam, contentDescription = null, modifier = Modifier.size(12.dp), tint = tint)
            else -> Icon(painterResource(Res.drawable.link_2), contentDescription = null, modifier = Modifier.size(12.dp), tint = tint)
        }
        Text(text, color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

/**
 * A muted 12 sp guidance line, set 8 dp below whatever precedes it.
 */
@Composable
private fun HelpLine(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 18.sp,
    )
}

/** The fixed recognition note below the form: static, so it sits here rather than reading back. */
@Composable
private fun RecognisedNote() {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Two styled spans in one Text let the recognised services read bold in the text colour
        // and the rest muted, while still wrapping as one paragraph.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.Bold)) {
                    append("Teams, Zoom and Google Meet links are recognised as meetings. ")
                }
                withStyle(SpanStyle(color = colors.muted)) {
                    append("Other links are kept as plain links. Calendite never opens a link to work out what it is.")
                }
            },
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 18.sp,
        )
    }
}

/** A short summary of the links an event carries, or None. */
fun linksSummary(links: List<EventLink>): String {
    // Only the first meeting found becomes the headline, and any further meetings count among the
    // others. For example, a Zoom meeting plus two plain links gives "Zoom + 2 more", and two
    // plain links alone give "2 Links".
    val shown = links.visible
    if (shown.isEmpty()) return "None"
    val meeting = shown.firstOrNull { it.kind.isMeeting }
    // others is the visible count minus the one headline meeting, so one meeting and nothing else
    // gives 0 and falls to the meeting name alone.
    val others = shown.size - if (meeting != null) 1 else 0
    return when {
        meeting != null && others > 0 -> "${meeting.kind.meetingName} + $others more"
        // As in KindChip, the !! assumes a meeting kind always carries a meetingName.
        meeting != null -> meeting.kind.meetingName!!
        shown.size == 1 -> "1 Link"
        else -> "${shown.size} Links"
    }
}

/** Preview of the links list in the light sand colours. */
@Preview
@Composable
private fun EventLinksPreview() {
    // The components read their colours from LocalCalendarColors, so the preview must provide a
    // palette. An empty list renders the empty message above the add slot.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        EventLinksContent(
            links = emptyList(),
            contextLine = "",
            onAdd = {},
            onRemove = {},
            onClose = {},
        )
    }
}
