/*
 * Shows a two-step bottom-sheet flow for managing a list of phone numbers. The caller owns both
 * the current step and the list, and this code only reports changes through callbacks. The list
 * step shows the saved numbers, lets the user remove any of them, and offers an add slot. The add
 * step collects a draft through PhoneCallContent, appends a new entry with a generated id, and
 * switches back to the list. The list is never changed in place: every add or remove passes a new
 * list to onNumbersChange. A separate summary helper turns the list into one line of text.
 */
package com.ralrazo.phonenumbers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.PhoneCallContent
import com.ralrazo.alertaction.PhoneCallDraft
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.help.helpTopic
import com.ralrazo.helper.Uuid
import com.ralrazo.models.PhoneNumber
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.StandardSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The Phone Numbers picker — a list of saved numbers with a dashed
 * “Add Number” slot. The list step and the add step are separate sheets; the
 * add step reuses [com.ralrazo.alertaction.PhoneCallContent] and its back
 * action returns to the list.
 */
@Composable
fun PhoneNumbersPicker(
    step: PhoneNumbersStep,
    numbers: List<PhoneNumber>,
    contextLine: String,
    onStepChange: (PhoneNumbersStep) -> Unit,
    onNumbersChange: (List<PhoneNumber>) -> Unit,
    onClose: () -> Unit,
) {
    // The function keeps no step of its own, so the caller must store the step and feed each
    // onStepChange value back in, or the sheet will not switch.
    when (step) {
        PhoneNumbersStep.List -> {
            AppBottomSheet(helpTopic = "screen.phone-numbers", onDismiss = onClose) {
                // Removal builds a new list without every entry whose id matches, so removing "b"
                // from [a, b] reports [a].
                PhoneNumbersContent(
                    numbers = numbers,
                    contextLine = contextLine,
                    onAdd = { onStepChange(PhoneNumbersStep.Add) },
                    onRemove = { id -> onNumbersChange(numbers.filterNot { it.id == id }) },
                    onClose = onClose,
                )
            }
        }
        // The draft is remembered inside this branch, so it leaves composition when the step goes
        // back to List, and the next Add starts from an empty PhoneCallDraft().
        PhoneNumbersStep.Add -> {
            // The draft lives outside the sheet content so it survives recomposition of the sheet.
            var draft by remember { mutableStateOf(PhoneCallDraft()) }
            // Dismissing this sheet closes the whole picker, not just the add step; only onBack
            // returns to the list.
            AppBottomSheet(helpTopic = "screen.add-number", onDismiss = onClose) {
                DisableSheetKeyboardResize()
                // onContinue updates the list first and then switches the step, so the list sheet
                // opens already showing the new entry. The entry's number and name come from the
                // draft's action, and its id comes from Uuid.generate().
                PhoneCallContent(
                    draft = draft,
                    contextLine = contextLine,
                    onDraftChange = { draft = it },
                    onBack = { onStepChange(PhoneNumbersStep.List) },
                    onContinue = {
                        val a = draft.toAction()
                        onNumbersChange(numbers + PhoneNumber(Uuid.generate(), a.number, a.name))
                        onStepChange(PhoneNumbersStep.List)
                    },
                    onCancel = onClose,
                    title = "Add Number",
                )
            }
        }
    }
}

/**
 * Stateless list body that only raises callbacks; the picker and the preview both use it.
 */
@Composable
internal fun PhoneNumbersContent(
    numbers: List<PhoneNumber>,
    contextLine: String,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        // The grabber is shown only when inSubPanel() returns false.
        StandardSheetHeader(title = "Phone Numbers", eyebrow = contextLine, grabber = !inSubPanel(), modifier = Modifier.helpTopic("screen.phone-numbers").padding(top = 4.dp, bottom = 16.dp))

        // Bounded, scrollable list so the Done row never overflows the sheet.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The empty hint appears above the add slot instead of replacing it, so the user can
            // still add while the list is empty.
            if (numbers.isEmpty()) {
                EmptyPhoneNumbers()
            }
            numbers.forEach { number ->
                PhoneNumberRow(number = number, onRemove = { onRemove(number.id) })
            }
            // The add slot is always the last item in the scrolling column, after every row.
            AddPhoneNumberSlot(onClick = onAdd)
        }

        Spacer(Modifier.height(16.dp))
        // Done only calls onClose, with no separate save, because each add and remove has already
        // been reported through onNumbersChange.
        SheetActionButton(text = "Done", onClick = onClose, primary = true, modifier = Modifier.fillMaxWidth(), enabled = true)
    }
}

@Composable
private fun EmptyPhoneNumbers() {
    // Hint text shown while the list is empty.
    val c = LocalCalendarColors.current
    // Centred across the full width so it lines up with the add slot below it.
    Text(
        "No numbers yet.\nA number you add here, or pick from an alert's Phone Call action, appears here too.",
        color = c.muted, fontSize = 13.sp, fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center, lineHeight = 19.sp,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp),
    )
}

/** The full-width dashed "Add Number" row. */
@Composable
internal fun AddPhoneNumberSlot(onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    // With indication set to null below, taps show no ripple, so the dashed outline is the slot's
    // only visual cue.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .clip(RoundedCornerShape(13.dp))
            .drawBehind {
                // The dashes are 6dp drawn and 4dp gap. The rounded rectangle covers the full
                // bounds and its stroke is centred on that edge, so the clip applied earlier cuts
                // off the outer half of the line.
                val stroke = 1.5.dp.toPx()
                drawRoundRect(
                    color = c.border,
                    cornerRadius = CornerRadius(13.dp.toPx()),
                    style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                )
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the "Add Number" text next to it already
        // labels the row.
        Icon(Icons.Outlined.Add, contentDescription = null, tint = c.muted, modifier = Modifier.size(15.dp))
        Text("Add Number", color = c.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

/** Short summary of the list: the first number plus how many more. */
internal fun phoneNumbersSummary(numbers: List<PhoneNumber>): String = when (numbers.size) {
    // For example, [] gives "None", [Mom] gives "Mom", and [Mom, Dad, Ann] gives "Mom + 2 more",
    // taking the display name of the first entry only.
    0 -> "None"
    1 -> numbers.first().displayName
    else -> "${numbers.first().displayName} + ${numbers.size - 1} more"
}

@Preview
@Composable
private fun PhoneNumbersPreview() {
    // The preview renders the list body with the light colour set, two fixed entries and callbacks
    // that do nothing.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        PhoneNumbersContent(
            numbers = listOf(
                PhoneNumber("a", "555-0100", "Mom"),
                PhoneNumber("b", "555-0101", "Dad"),
            ),
            contextLine = "1 number",
            onAdd = {},
            onRemove = {},
            onClose = {},
        )
    }
}
