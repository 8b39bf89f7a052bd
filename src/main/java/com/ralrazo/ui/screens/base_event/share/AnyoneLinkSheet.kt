/*
 * Shows a sheet where the user picks how many people one shared link covers, then passes that
 * count to onContinue. The upper bound is the current count plus the allowance's left, or
 * MAX_ANYONE when no allowance is given. The stepper buttons and the number field both edit a
 * remembered count and its display text. The text can drift from the clamped count while typing,
 * and Continue brings them back in line before reporting.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.components.AccentSheetHeader

import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun AnyoneLinkSheet(
    current: Int?,
    allowance: InviteAllowance?,
    onContinue: (Int) -> Unit,
) {
    val colors = LocalCalendarColors.current

    val reserved = current ?: 0
    // The count already held is added back, so its invites are not charged twice. For example,
    // current 2 with left 3 gives maxAdd 5.
    val maxAdd = if (allowance != null) (reserved + allowance.left) else MAX_ANYONE

    // The count stepper, seeded from the current count and clamped to 1..maxAdd.
    val start = (current ?: DEFAULT_ANYONE).coerceIn(1, maxAdd.coerceAtLeast(1))
    // remember has no keys, so count and text are seeded only on first composition. A later change
    // to current or allowance moves maxAdd but does not reseed them.
    var count by remember { mutableStateOf(start) }
    var text by remember { mutableStateOf(count.toString()) }

    // Each button change goes through here, so count stays clamped and the field text always
    // matches it. coerceAtLeast(1) keeps the range valid when maxAdd is 0, since coerceIn throws
    // when min exceeds max.
    fun set(next: Int) {
        count = next.coerceIn(1, maxAdd.coerceAtLeast(1))
        text = count.toString()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg)
            .padding(horizontal = 20.dp)
            .padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        if (!inSubPanel()) {
            AccentSheetHeader(
                lead = "A Link For ",
                accent = "Anyone",
                subtitle = "One link for a group chat. It takes a reply from as many " +
                    "people as you send it to, and the replies come back unnamed.",
            )
        }

        InviteCard {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RowTitle("How Many People", "Each one is an invite.", Modifier.weight(1f))
                StepButton(
                    Icons.Default.Remove, "Fewer people",
                    enabled = count > 1,
                ) { set(count - 1) }
                // Non-digits are dropped and input is capped at five characters. An empty field
                // leaves count unchanged. Typing 5000 with maxAdd 1000 shows "5000" but sets count
                // to 1000, and typing 0 sets count to 1.
                CountField(
                    value = text,
                    onChange = { raw ->
                        text = raw.filter { it.isDigit() }.take(5)
                        text.toIntOrNull()?.let { count = it.coerceIn(1, maxAdd.coerceAtLeast(1)) }
                    },
                )
                StepButton(
                    Icons.Default.Add, "More people",
                    enabled = count < maxAdd,
                ) { set(count + 1) }
            }
        }

        // Allowance wording, shown only when an allowance is known.
        if (allowance != null) {
            Text(
                text = InviteAllowanceWords.anyone(count, reserved, allowance),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current,
                lineHeight = 17.sp,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 10.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
        // With maxAdd below 1 nothing can be sent. set(count) rewrites the field text to the
        // clamped count before the callback runs.
        ContinueButton(enabled = maxAdd >= 1) {
            set(count)
            onContinue(count)
        }
    }
}

/** Numeric input for the people count, centred and bold between the step buttons. */
@Composable
private fun CountField(value: String, onChange: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    // The Number keyboard type is only a hint. Filtering and clamping happen in the onChange that
    // the caller passes in.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = TextStyle(
            color = colors.text,
            fontSize = 16.sp,
            fontFamily = LocalBodyFontFamily.current,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        ),
        shape = RoundedCornerShape(10.dp),
        colors = inviteFieldColours(),
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .width(68.dp)
            .height(52.dp),
    )
}

/** Starting count when no earlier count is given. */
const val DEFAULT_ANYONE = 20

/**
 * Upper bound used only when no allowance is known.
 */
private const val MAX_ANYONE = 1000

@Preview
@Composable
private fun AnyoneLinkSheet_Preview() {
    // With no count and no allowance, the stepper starts at DEFAULT_ANYONE within 1..MAX_ANYONE.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        AnyoneLinkSheet(current = null, allowance = null, onContinue = {})
    }
}

@Preview
@Composable
private fun AnyoneLinkSheet_Capped_Preview() {
    // current 2 is added to the allowance's left to form the cap, and the allowance wording line
    // is shown.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        AnyoneLinkSheet(
            current = 2,
            allowance = InviteAllowance(sent = 8, limit = 10),
            onContinue = {},
        )
    }
}
