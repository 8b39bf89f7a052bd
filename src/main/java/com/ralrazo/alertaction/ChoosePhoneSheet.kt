/*
 * Renders the phone-number picker for a call alert, either wrapped in a dismissable bottom sheet
 * or as bare content that a preview can show. The sheet passes all of its arguments straight to
 * the content and sends dismissal to onCancel. The content reads colors and font from composition
 * locals, lists the given numbers only when they belong to the event, and marks the one matching
 * the current call. It keeps no state apart from scroll position; every choice goes back out
 * through the callbacks.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.models.AlertAction
import com.ralrazo.models.PhoneNumber
import com.ralrazo.phonenumbers.AddPhoneNumberSlot
import com.ralrazo.phonenumbers.PhoneNumberRow
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Bottom sheet for picking the phone number of a call alert. */
@Composable
fun ChoosePhoneSheet(
    numbers: List<PhoneNumber>,
    current: AlertAction.Call?,
    contextLine: String,
    numbersBelongToEvent: Boolean,
    onPick: (PhoneNumber) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the sheet calls onCancel, so swiping it away ends the same way as pressing the
    // Cancel button.
    AppBottomSheet(
        onDismiss = onCancel,
        helpTopic = "screen.choose-action",
    ) {
        ChoosePhoneContent(
            numbers = numbers,
            current = current,
            contextLine = contextLine,
            numbersBelongToEvent = numbersBelongToEvent,
            onPick = onPick,
            onAdd = onAdd,
            onBack = onBack,
            onCancel = onCancel,
        )
    }
}

/** The phone picker's content. */
@Composable
fun ChoosePhoneContent(
    numbers: List<PhoneNumber>,
    current: AlertAction.Call?,
    contextLine: String,
    numbersBelongToEvent: Boolean,
    onPick: (PhoneNumber) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // Both values come from composition locals, so callers must provide LocalCalendarColors; the
    // preview does this with LightSandColors.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        ActionSheetHeader("Phone Call", contextLine, onBack)

        // A weight with fill set to false lets the list shrink to its content while taking no more
        // than the leftover height. The header, hint and Cancel button therefore stay on screen,
        // and a long list scrolls.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // When the flag is false, the numbers are never drawn, even if the list has entries;
            // only the add slot appears.
            if (numbersBelongToEvent) {
                Text(
                    "THIS EVENT'S NUMBERS",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.14.em,
                )
                // With an empty list, this message stands under the label, and the loop below
                // draws nothing.
                if (numbers.isEmpty()) {
                    Text(
                        "This event has no numbers yet.",
                        color = colors.muted,
                        fontSize = 13.sp,
                        fontFamily = bodyFont,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                    )
                }
                // A row counts as picked when its number field equals that of the current call. A
                // null current marks no row, and rows sharing a number would all show as picked.
                numbers.forEach { number ->
                    PhoneNumberRow(
                        number,
                        null,
                        picked = current?.number == number.number,
                        onPick = { onPick(number) },
                    )
                }
            }
            // The add slot sits outside the flag check, so it appears in both modes.
            AddPhoneNumberSlot(onClick = onAdd)
        }

        // The same flag picks the hint, telling where an added number ends up.
        SheetHint(
            if (numbersBelongToEvent) {
                "A number you add here joins the event's Phone Numbers when you save the alert."
            } else {
                "The number is kept on this alert."
            },
        )

        SheetActionButton(
            "Cancel",
            onCancel,
            true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        )
    }
}

/**
 * An empty list with the flag set shows the label and the empty-state message.
 */
@Preview
@Composable
private fun ChoosePhonePreview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ChoosePhoneContent(
            numbers = emptyList(),
            current = null,
            contextLine = "Team sync",
            numbersBelongToEvent = true,
            onPick = {},
            onAdd = {},
            onBack = {},
            onCancel = {},
        )
    }
}
