/*
 * Lets the user pick a duration in weeks, days, hours and minutes, using a tappable field and a
 * modal dialog. HowLongField shows the current value, or "Not Set", and passes taps to its caller.
 * HowLongDialog wraps HowLongDialogContent in a Dialog and replaces a null initial with HowLong().
 * The content keeps the working choice in remembered state, and HowLongWheels turns each wheel
 * index into a copy of that choice with one field changed. The caller receives nothing until
 * Continue passes the choice to onConfirm, while Cancel and outside dismissal both call onDismiss.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.RollingColumn

/**
 * Each list starts at 0 and steps by 1 up to its maximum inclusive, so for weeks, days and hours a
 * wheel index equals the value it shows.
 */
private val WEEKS = (0..HowLong.MAX_WEEKS).map { it.toString() }
private val DAYS = (0..HowLong.MAX_DAYS).map { it.toString() }
private val HOURS = (0..HowLong.MAX_HOURS).map { it.toString() }
/**
 * Minutes step by MINUTE_STEP below 60 and are zero-padded, so index i means i * MINUTE_STEP
 * minutes; with a step of 15 the items would be "00", "15", "30", "45".
 */
private val MINUTES = (0 until 60 step HowLong.MINUTE_STEP).map { it.toString().padStart(2, '0') }

/** The tappable "Not Set" field – shows the formatted duration when set. */
@Composable
fun HowLongField(value: HowLong?, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // isSet is false both for a null value and for one whose isSet is false, and either case shows
    // "Not Set" in the faint colour.
    val isSet = value?.isSet == true
    Text(
        text = if (value != null && isSet) value.label() else "Not Set",
        color = if (isSet) colors.text else colors.faint,
        fontSize = 15.sp,
        fontFamily = LocalBodyFontFamily.current,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(8.dp))
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    )
}

/** How-long picker modal — weeks / days / hours / minutes wheels (Continue → confirm). */
@Composable
fun HowLongDialog(
    initial: HowLong?,
    now: kotlin.time.Instant,
    zone: kotlinx.datetime.TimeZone,
    onDismiss: () -> Unit,
    onConfirm: (HowLong) -> Unit,
) = DisableSelection {
    Dialog(onDismissRequest = onDismiss) {
        HowLongDialogContent(initial ?: HowLong(), now, zone, onDismiss, onConfirm)
    }
}

@Composable
fun HowLongDialogContent(
    initial: HowLong,
    now: kotlin.time.Instant,
    zone: kotlinx.datetime.TimeZone,
    onDismiss: () -> Unit,
    onConfirm: (HowLong) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // remember has no key, so initial is read only on first composition; a new initial passed
    // while the content stays composed does not reset the wheels.
    var chosen by remember { mutableStateOf(initial) }
    Column(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .background(colors.bg, RoundedCornerShape(16.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title
        Text(
            "HOW LONG",
            color = colors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            fontFamily = inter,
        )

        // Live total badge
        Box(
            modifier = Modifier
                .background(colors.surface2, RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // When label() yields an empty string, the badge shows "0m" instead, so it never
            // collapses to an empty box.
            Text(
                chosen.label().ifEmpty { "0m" },
                color = colors.accent,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }

        // Every wheel change replaces chosen, which recomposes the badge, the line below and the
        // wheels themselves from the new value.
        HowLongWheels(chosen) { chosen = it }

        // sinceLabel is only called once the choice is set, using the now and zone given by the
        // caller; until then a hint is shown.
        Text(
            if (chosen.isSet) chosen.sinceLabel(now, zone)
            else "Roll the wheels to say how long.",
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
        )

        // Bottom row — Cancel / Continue (both weight 1, 44 dp)
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colors.muted,
                ),
                border = BorderStroke(1.dp, colors.border),
            ) { Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter) }
            // Continue hands over the current choice as it stands, even when nothing is set; the
            // dialog does no check of its own.
            Button(
                onClick = { onConfirm(chosen) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            ) {
                Text("Continue", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            }
        }
    }
}

@Composable
private fun HowLongWheels(chosen: HowLong, onChange: (HowLong) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Each callback copies the chosen captured in this composition and changes one field, so
        // the other three fields keep their values.
        Wheel("WEEKS", WEEKS, chosen.weeks) { onChange(chosen.copy(weeks = it)) }
        Wheel("DAYS", DAYS, chosen.days) { onChange(chosen.copy(days = it)) }
        Wheel("HOURS", HOURS, chosen.hours) { onChange(chosen.copy(hours = it)) }
        // Stored minutes map to an index by integer division and back by multiplying; with a step
        // of 15, 50 minutes shows index 3, and rolling this wheel stores a multiple such as 45.
        Wheel("MINUTES", MINUTES, chosen.minutes / HowLong.MINUTE_STEP) { onChange(chosen.copy(minutes = it * HowLong.MINUTE_STEP)) }
    }
}

/**
 * The RowScope receiver gives access to weight(1f), so the four wheels share the row width
 * equally.
 */
@Composable
private fun RowScope.Wheel(label: String, items: List<String>, selected: Int, onSelected: (Int) -> Unit) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
        )
        // coerceIn keeps the index inside the list, so a value above its wheel's maximum shows the
        // last item; the stored value stays as it is until the user rolls that wheel.
        RollingColumn(items, selected.coerceIn(0, items.lastIndex), onSelected, Modifier.fillMaxWidth().height(180.dp))
    }
}
