package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localMonoFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.dates.formatDateFromISO
import com.ralrazo.ui.localTimePickerClock
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.OtherClock

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * A labelled, clickable picker field. Only PickerType.Time anchors a picker to the field box.
 */
@Composable
fun PickerFormField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pickerType: PickerType,
    valueColor: Color? = null,
    valueFontSize: TextUnit = 15.sp,
    valueFontWeight: FontWeight? = FontWeight.Normal,
    // Extra content placed at the end of the label row.
    labelTrailing: (@Composable () -> Unit)? = null,
    // Smaller suffix rendered inline next to the value, e.g. "AM"/"PM" for a
    // 12-hour time.
    periodSuffix: String? = null,
    // Small tag anchored at the field's top-right; not shown when
    // [otherClock] is set.
    cornerTag: String? = null,
    // Text directly after the value ("→ N days"); it shares the value's line
    // whenever the line has room and folds to its own line only when the line
    // would overflow.
    daySuffix: String? = null,
    // Fill the parent's height: the field's body takes the remaining space
    // (`weight`).
    fillHeight: Boolean = false,
    // When non-null, shows that wall-clock below the value as an in-card
    // reference strip.
    otherClock: OtherClock? = null,
    // Forwarded to the reference strip ([OtherClockStrip]).
    reserveDayLine: Boolean = false,
) {
    val colors = localCalendarColors.current
    val fontFamily = localBodyFontFamily.current
    // With fillHeight, the outer column fills the parent's height and the field box below takes
    // whatever the label row leaves.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = colors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = fontFamily,
                letterSpacing = 0.5.sp,
            )
            // The label row uses SpaceBetween, so trailing content sits at the far end. When it is
            // null, only the label is shown.
            labelTrailing?.invoke()
        }
        // Field box: the value (with its top-right marker or tag) on top and,
        // when a reference clock is set, the strip below it.
        Column(
            modifier = Modifier
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surface, RoundedCornerShape(8.dp))
                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                .then(if (pickerType == PickerType.Time) Modifier.anchorsPicker() else Modifier)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With fillHeight, this box takes the height the strip leaves free, so the strip keeps
            // its natural height at the bottom of the field.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier.weight(1f) else Modifier),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Date values are expected in ISO form and are formatted for display. Time and any
                // other picker type show the value string as given.
                val displayedValue = when (pickerType) {
                    PickerType.Date -> formatDateFromISO(value)
                    else -> value
                }
                // The day suffix keeps the value's font size. It stays on the
                // value's line (soft wrap off) until onTextLayout reports a
                // width overflow; from then on it is moved to its own line.
                var daySuffixOwnLine by remember(displayedValue, periodSuffix, daySuffix) { mutableStateOf(false) }
                val joined = buildAnnotatedString {
                    append(displayedValue)
                    // The period suffix is appended with no separator, so any spacing must be part
                    // of the suffix string. At the default 15sp it renders at 11.25sp.
                    if (periodSuffix != null) {
                        // Reduced font: three quarters of the value size.
                        withStyle(SpanStyle(fontSize = valueFontSize * 0.75f)) { append(periodSuffix) }
                    }
                    // When folded, leading spaces are trimmed because they only separated the
                    // suffix from the value on a shared line.
                    if (daySuffix != null) append(if (daySuffixOwnLine) "\n" + daySuffix.trimStart() else daySuffix)
                }
                // Soft wrap stays off while the day suffix is inline: a wrapping Text would just
                // break the line and never report didOverflowWidth, so the fold below could not
                // trigger.
                Text(
                    text = joined,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = valueColor ?: colors.text,
                    fontSize = valueFontSize,
                    fontWeight = valueFontWeight,
                    fontFamily = fontFamily,
                    softWrap = daySuffix == null || daySuffixOwnLine,
                    onTextLayout = { result ->
                        if (daySuffix != null && !daySuffixOwnLine && result.didOverflowWidth) {
                            // This is a one-way switch. Once set, softWrap turns on and the suffix
                            // moves to its own line, so the next layout does not overflow and the
                            // flag is not set again. Only a change in the remember keys resets it.
                            daySuffixOwnLine = true
                        }
                    },
                )
                // Reference-clock marker at the box's top-right; otherwise the
                // corner tag, if any.
                if (otherClock != null) {
                    HomeClockMark(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 7.dp, end = 10.dp),
                    )
                } else if (cornerTag != null) {
                    Text(
                        text = cornerTag,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 6.dp, end = 10.dp),
                        color = Color.Black.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontFamily = localMonoFontFamily.current,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            // The reference-clock strip stacks below the value INSIDE the same
            // box, separated by an in-box divider that runs the field's full
            // inner width.
            if (otherClock != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.divider),
                )
                // The 12- or 24-hour format comes from the time-picker clock local, not from
                // periodSuffix.
                OtherClockStrip(
                    clock = otherClock,
                    uses12Hour = localTimePickerClock.current.uses12Hour,
                    reserveDayLine = reserveDayLine,
                )
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun PickerFormFieldTime_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun PickerFormFieldDate_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
    }
}
