/*
 * Builds the ending rules of the new-event form and a grid of extra-option cards below it.
 * EndDateSection reads a NewEventFormState it does not own. It works out the current ending mode
 * from that state and reports every change as a copied state through onStateChange, so the caller
 * must pass the new state back in before the selection or fields can change. MoreOptionsSection
 * only lays out cards and forwards taps to the callbacks it is given. Colours and the body font
 * come from composition locals, which the preview supplies.
 */
package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.copy
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.nested_squares
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.PickerFormField
import com.ralrazo.ui.components.PickerType
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The mode is worked out from two nullable fields and is not stored. occurrenceLimit is checked
 * first, so a state with both endDate and occurrenceLimit set counts as AFTER_N. A state with
 * neither set counts as NEVER.
 */
private fun NewEventFormState.endingMode(): EndingMode = when {
    occurrenceLimit != null -> EndingMode.AFTER_N
    endDate != null -> EndingMode.ON_DATE
    else -> EndingMode.NEVER
}

/**
 * Keeps no state of its own except the typed text of the limit field. The chips and the date field
 * each build a state.copy and hand it to onStateChange.
 */
@Composable
fun EndDateSection(
    state: NewEventFormState,
    onStateChange: (NewEventFormState) -> Unit,
) {
    val colors     = LocalCalendarColors.current
    val bodyFont   = LocalBodyFontFamily.current
    // This is recomputed on every recomposition, so the highlighted chip always follows whatever
    // state the caller last passed in.
    val mode       = state.endingMode()

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "ENDS",
            color = colors.muted, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = bodyFont,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 2.dp),
        )

        // ── 3-button selector ─────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields are cleared together so that endingMode falls through to NEVER.
            EndingModeChip(
                label    = "Never",
                selected = mode == EndingMode.NEVER,
                modifier = Modifier.weight(1f),
                onClick  = {
                    onStateChange(state.copy(endDate = null, occurrenceLimit = null))
                },
            )
            // Seeding endDate with startDate and clearing occurrenceLimit makes endingMode return
            // ON_DATE. Tapping this chip again resets any end date already picked back to the
            // start date.
            EndingModeChip(
                label    = "On date",
                selected = mode == EndingMode.ON_DATE,
                modifier = Modifier.weight(1f),
                onClick  = {
                    onStateChange(state.copy(endDate = state.startDate, occurrenceLimit = null))
                },
            )
            // Tapping this chip always sets the limit to 10, even when the user had typed another
            // number while AFTER_N was already selected.
            EndingModeChip(
                label    = "After N",
                selected = mode == EndingMode.AFTER_N,
                modifier = Modifier.weight(1f),
                onClick  = {
                    onStateChange(state.copy(endDate = null, occurrenceLimit = 10))
                },
            )
        }

        // On date: tapping the field opens the end date picker
        if (mode == EndingMode.ON_DATE) {
            // The field shows endDate.toString() and does not open a picker itself. A tap only
            // sets showEndDatePicker in a copied state and passes it out through onStateChange.
            PickerFormField(
                label = "ENDS ON",
                value = state.endDate.toString(),
                onClick = { onStateChange(state.copy(showEndDatePicker = true)) },
                pickerType = PickerType.Date,
            )
        }

        // After N: number input
        if (mode == EndingMode.AFTER_N) {
            // The text is held locally, so an empty or zero entry keeps the last valid limit. This
            // field is only visible while the limit is set.
            var limitText by remember(state.occurrenceLimit) {
                // The remember key is the current limit, so the text is rebuilt whenever the limit
                // changes from outside, for example to "10" after the After N chip is tapped.
                // Typed edits that are not reported keep the same key, so the text persists. For
                // example, clearing "12" leaves an empty box while the limit stays 12.
                mutableStateOf(state.occurrenceLimit?.toString() ?: "")
            }
            // Every keystroke is first reduced to digits, so "1a2" becomes "12". Only whole
            // numbers of 1 or more reach the state. "0" is shown but not sent, and a run of digits
            // too large for Int makes toIntOrNull return null, so the limit is left as it was.
            OutlinedTextField(
                value         = limitText,
                onValueChange = { str ->
                    limitText = str.filter { it.isDigit() }
                    val n = limitText.toIntOrNull()
                    if (n != null && n >= 1) onStateChange(state.copy(occurrenceLimit = n))
                },
                label = {
                    Text(
                        "Number of occurrences",
                        fontFamily = bodyFont,
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor        = colors.text,
                    unfocusedTextColor      = colors.text,
                    focusedBorderColor      = colors.accent,
                    unfocusedBorderColor    = colors.border,
                    focusedLabelColor       = colors.accent,
                    unfocusedLabelColor     = colors.muted,
                ),
            )
        }
    }
}

/**
 * Draws one segment of the three-way selector. The selected flag switches the fill and border to
 * the accent colour and the text to the background colour in SemiBold.
 */
@Composable
private fun EndingModeChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Clipping comes before background so the fill follows the rounded corners. Clickable is
    // applied before the padding, so the tap area includes the vertical padding and not just the
    // text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) colors.accent else colors.surface)
            .border(
                1.dp,
                if (selected) colors.accent else colors.border,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) colors.bg else colors.text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = bodyFont,
        )
    }
}


/**
 * Every callback defaults to a no-op, so the section can be shown with nothing wired up, as the
 * preview does. When showChildEventButtons is false, only the first row of cards is shown.
 */
@Composable
fun MoreOptionsSection(
    onAddAlarm:      () -> Unit = {},
    onAddVariant:    () -> Unit = {},
    onAddInnerEvent: () -> Unit = {},
    showChildEventButtons: Boolean = true,
) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This line and the one after the label share the spare width equally through weight,
            // so the heading stays centred between two rules.
            Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.border))
            Text(
                text = "MORE OPTIONS",
                color = colors.muted, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = bodyFont,
                letterSpacing = 1.sp,
            )
            Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.border))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weight comes from this Row scope and is passed in as the card's modifier, which
            // makes the two cards in a row equal in width.
            MoreOptionCard(Res.drawable.alarm, "Alarm / Notifications", modifier = Modifier.weight(1f), onClick = onAddAlarm)
            MoreOptionCard(Res.drawable.map_pin, "Locations", modifier = Modifier.weight(1f))
        }
        if (showChildEventButtons) {
            // This second row holds the Variants and Inner Events cards and is left out completely
            // when the flag is off.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MoreOptionCard(Res.drawable.copy, "Variants", modifier = Modifier.weight(1f), onClick = onAddVariant)
                MoreOptionCard(Res.drawable.nested_squares, "Inner Events", modifier = Modifier.weight(1f), onClick = onAddInnerEvent)
            }
        }
    }
}

/**
 * The caller's modifier is applied first, so a weight or width from the parent takes effect before
 * the fixed 110 dp height and the rounded border.
 */
@Composable
fun MoreOptionCard(
    icon: DrawableResource,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Box(
        modifier = modifier
            .height(110.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No content description is given. The Text beneath, inside the same clickable box,
            // carries the card's label.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = colors.text,
            )
            Text(
                text = label,
                color = colors.text, fontSize = 14.sp, fontFamily = bodyFont,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Preview
@Composable
private fun EndAndMore_Preview() {
    // Only the colour local is provided here. The font comes from whatever LocalBodyFontFamily
    // resolves to without a provider.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(LocalCalendarColors.current.bg)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // onStateChange ignores every state it is given, so tapping a chip in the preview does
            // not change the selection.
            EndDateSection(state = NewEventFormState(startDate = LocalDate(2026, 7, 20)), onStateChange = {})
            MoreOptionsSection()
        }
    }
}
