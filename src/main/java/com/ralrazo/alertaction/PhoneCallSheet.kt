/*
 * Renders the Phone Call step of the alert-action wizard as a bottom sheet that collects a number
 * and an optional name into an AlertAction.Call. PhoneCallSheet holds a PhoneCallDraft in
 * remembered state and passes it to the stateless PhoneCallContent, which reports every edit back
 * through onDraftChange. Edits come by two paths: a contact picked through LocalContactPicker
 * replaces the whole draft, while typing in a field copies the draft with that field changed.
 * Continue turns the current draft into an action only when clicked, and both Cancel and
 * dismissing the sheet go to onCancel. The private composables below draw the picker button,
 * divider, pill and notes from LocalCalendarColors and LocalBodyFontFamily.
 */
package com.ralrazo.alertaction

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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.users
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.models.AlertAction
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Phone Call wizard step. Captures a dial target and optional display label —
 * presentation only, so it records a number rather than placing a call.
 */
@Composable
fun PhoneCallSheet(
    current: AlertAction.Call?,
    contextLine: String,
    onBack: () -> Unit,
    onContinue: (AlertAction.Call) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on current, so passing a different current action discards any in-progress edits and
    // rebuilds the draft from it; between such changes the draft survives recomposition.
    var draft by remember(current) { mutableStateOf(PhoneCallDraft.of(current)) }
    // Dismissing the sheet by gesture or scrim reports the same way as the Cancel button, so
    // callers need only one exit path for abandoning the step.
    AppBottomSheet(onDismiss = onCancel, helpTopic = "screen.choose-action") {
        DisableSheetKeyboardResize()
        // The continue lambda reads draft when it is invoked, not when it is built, so the action
        // passed out reflects the latest edit.
        PhoneCallContent(
            draft = draft,
            contextLine = contextLine,
            onDraftChange = { draft = it },
            onBack = onBack,
            onContinue = { onContinue(draft.toAction()) },
            onCancel = onCancel,
        )
    }
}

/**
 * Stateless body of the Phone Call step, driven by [draft] and its callbacks, so it can be
 * rendered without the surrounding sheet.
 */
@Composable
fun PhoneCallContent(
    draft: PhoneCallDraft,
    contextLine: String,
    onDraftChange: (PhoneCallDraft) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
    title: String? = "Phone Call",
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        // A null title is rendered as an empty header string rather than dropping the header, so
        // the back control and context line still show.
        ActionSheetHeader(title = title.orEmpty(), contextLine = contextLine, onBack = onBack)

        // weight with fill = false lets this block shrink to the space left after the header and
        // buttons and scroll inside it, while not stretching when the form is short; the button
        // row therefore stays on screen.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // "Choose from Contacts" is only offered when a system contact picker is wired
            // in on this platform; otherwise the manual number field stands alone.
            val contactPicker = LocalContactPicker.current
            if (contactPicker != null) {
                ChooseFromContactsButton(
                    onClick = {
                        contactPicker.pickPhoneNumber { picked ->
                            if (picked != null) {
                                // A null result, as when the picker is closed without a choice,
                                // leaves the draft untouched. A pick replaces the whole draft, so
                                // any name typed before is overwritten by the contact's name.
                                onDraftChange(
                                    PhoneCallDraft(
                                        number = picked.number,
                                        name = picked.name,
                                        fromContact = true,
                                    ),
                                )
                            }
                        }
                    },
                )
                // The divider sits inside the picker branch, so without a picker there is no "or"
                // separator above the number field.
                OrDivider("Or type a number")
            }

            // Editing the number clears fromContact, so the pill only shows while the picked
            // number is untouched.
            FormField(
                label = "NUMBER",
                value = draft.number,
                onValueChange = { onDraftChange(draft.copy(number = it, fromContact = false)) },
                placeholder = "Phone number",
                keyboardType = KeyboardType.Phone,
            )
            // The pill sits directly under the number field and before the spacer, so it appears
            // between the number and the name field.
            if (draft.fromContact) FromContactsPill()
            Spacer(Modifier.height(14.dp))

            // An optional display label ("Who you're calling") shown on the alarm. It
            // never dials — it only labels the target in presentation.
            FormField(
                label = "NAME",
                value = draft.name,
                onValueChange = { onDraftChange(draft.copy(name = it)) },
                placeholder = "Who you're calling",
                capitalization = KeyboardCapitalization.Words,
            )
            // Uses the private HelpLine below, which adds its own 8 dp top gap under the field.
            HelpLine("Shown on the alarm so you know who it's for.")

            // Placed inside the scrolling column, so on short screens the note scrolls rather than
            // pushing the buttons off.
            NeverDialsNote()
        }

        Spacer(Modifier.height(16.dp))
        // Both buttons take weight 1f, so they split the row width equally after the 12 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetActionButton(
                text = "Cancel",
                onClick = onCancel,
                enabled = true,
                modifier = Modifier.weight(1f),
            )
            // Enabling is decided by the draft's canContinue, so this step never calls onContinue
            // while the draft reports it is not ready.
            SheetActionButton(
                text = "Continue",
                onClick = onContinue,
                enabled = draft.canContinue,
                modifier = Modifier.weight(1f),
                primary = true,
            )
        }
    }
}

/** "Choose from Contacts" — a full-width ghost button that opens the system contact
 *  picker. Only rendered when a picker implementation is available. */
@Composable
private fun ChooseFromContactsButton(onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    // Padding is applied after clickable, so the 13 dp vertical padding is part of the tap area;
    // indication is null, so pressing shows no ripple and the accent border is the only styling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.5.dp, c.accent, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text next to it already labels the button for
        // accessibility.
        Icon(
            painter = painterResource(Res.drawable.users),
            contentDescription = null,
            tint = c.accent,
            modifier = Modifier.size(17.dp),
        )
        Text(
            text = "Choose From Contacts",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = c.accent,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** A centered "OR" rule between the contact picker and manual entry. */
@Composable
private fun OrDivider(label: String) {
    val c = LocalCalendarColors.current
    // The two dividers share weight 1f each, so they split the width left over after the centered
    // label equally on both sides.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
        // The label is uppercased at draw time, so "Or type a number" shows as "OR TYPE A NUMBER";
        // callers pass it in sentence case.
        Text(
            text = label.uppercase(),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = c.faint,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.4.sp,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
    }
}

/** Accent "From Contacts" pill + check shown under the number after a contact pick. */
@Composable
private fun FromContactsPill() {
    val c = LocalCalendarColors.current
    // The first padding is an outer 8 dp top margin applied before clip and background, while the
    // last padding is inside the tinted shape, giving the pill its 8 by 3 dp inner spacing.
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(c.accentBg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = null,
            tint = c.accent,
            modifier = Modifier.size(11.dp),
        )
        Text(
            text = "From Contacts",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = c.accent,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Muted 12 sp caption placed under a form field with an 8 dp top gap.
 */
@Composable
private fun HelpLine(text: String) {
    val c = LocalCalendarColors.current
    Text(
        text = text,
        fontSize = 12.sp,
        color = c.muted,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Full-width bordered note under the form explaining that the number is only prefilled in the
 * phone app and not dialed.
 */
@Composable
private fun NeverDialsNote() {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    // Background and border both use the same 12 dp shape as the clip, so the fill, the outline
    // and the clipped edges line up.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // Two spans in one Text let the bold lead sentence and the muted follow-up wrap together
        // as a single paragraph.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = c.text)) {
                    append("Calendite opens your phone app with the number ready. ")
                }
                withStyle(SpanStyle(color = c.muted)) {
                    append("It never dials by itself, so you can check the number before the call starts.")
                }
            },
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Provides LightSandColors for LocalCalendarColors so the content's color lookups resolve when
 * rendered in the preview tool outside the app theme.
 */
@Preview
@Composable
private fun PhoneCallPreview() { CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    // Drives the stateless content with a fixed draft and no-op callbacks, so edits in the preview
    // do not change what is shown.
    PhoneCallContent(
        draft = PhoneCallDraft(number = "+1 (555) 340-8142", name = "Contractor"),
        contextLine = "for “Dentist appointment”",
        onDraftChange = {},
        onBack = {},
        onContinue = {},
        onCancel = {},
    )
} }
