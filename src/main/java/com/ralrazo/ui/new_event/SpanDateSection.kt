/*
 * Renders the date part of the new-event form: START and END date boxes above a row that shows the
 * span's length, plus the reusable DateBox. SpanDateSection gives two DateBox instances equal
 * width and passes one optional edit callback to both. Each DateBox draws its text through
 * DateBoxText, which shows either a prompt or the numeric date with ScalingLongDate below it.
 * ScalingLongDate measures candidate long forms against the width it is given and keeps the first
 * one that fits. Colors and the body font come from composition locals, not parameters.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Two date boxes side by side (START / END) plus a LENGTH row. When [onEditDates] is
 * supplied, each box is tappable and calls it.
 */
@Composable
fun SpanDateSection(
    startDate: LocalDate,
    endDate: LocalDate,
    onEditDates: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The 10dp spacing separates the date row from the length row, and the caller's modifier
    // applies only to this outer column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both boxes take weight 1f, so they split the width left after the 12dp gap evenly,
            // however long each date's text is.
            DateBox(
                label = "START DATE",
                date = startDate,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (onEditDates != null) {
                            // Each box remembers its own interaction source and passes indication
                            // = null, so a tap shows no press highlight. Both boxes call the same
                            // callback, which takes no argument, so it cannot tell which box was
                            // tapped.
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onEditDates,
                            )
                        } else {
                            // Without a callback, the plain Modifier leaves the box inert.
                            Modifier
                        }
                    ),
            )
            DateBox(
                label = "END DATE",
                date = endDate,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (onEditDates != null) {
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onEditDates,
                            )
                        } else {
                            Modifier
                        }
                    ),
            )
        }
        // The length comes from the same two dates shown above, so it changes whenever either date
        // changes.
        SpanLengthRow(startDate = startDate, endDate = endDate)
    }
}

/**
 * Shows a fixed LENGTH caption and the text from SpanDateDisplay.lengthLabel. SpaceBetween pushes
 * them to opposite edges inside a bordered surface with 10dp corners.
 */
@Composable
fun SpanLengthRow(
    startDate: LocalDate,
    endDate: LocalDate,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(10.dp))
            .border(1.dp, colors.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "LENGTH",
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.sp,
        )
        Text(
            text = SpanDateDisplay.lengthLabel(startDate, endDate),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
    }
}

/**
 * One bordered read-only date box. When [showIcon] is set, a calendar icon is drawn at the
 * trailing edge; with [onIconClick] it becomes a tappable button.
 */
@Composable
fun DateBox(
    label: String,
    date: LocalDate,
    modifier: Modifier = Modifier,
    showIcon: Boolean = false,
    /** When set, replaces the numeric and long date with this text in the accent color. */
    prompt: String? = null,
    /** Smaller box without the label, with tighter padding and a smaller date. */
    compact: Boolean = false,
    /** Optional handler for the in-field calendar icon. */
    onIconClick: (() -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    // Compact mode shrinks the corner radius from 14dp to 12dp and the padding from 15x14dp to
    // 12x8dp. One shape serves both background and border, so their outlines line up.
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    Row(
        modifier = modifier
            .background(colors.surface, shape)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = if (compact) 12.dp else 15.dp, vertical = if (compact) 8.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The text column takes weight 1f, so the trailing icon keeps its own width and the text
        // gets the rest.
        DateBoxText(label = label, date = date, colors = colors, modifier = Modifier.weight(1f), prompt = prompt, compact = compact)
        // There are three cases. An icon with a handler becomes a button, an icon without a
        // handler is decorative, and when showIcon is false nothing is drawn even if onIconClick
        // is set.
        if (showIcon && onIconClick != null) {
            val iconLabel = "Open Calendar"
            val helpId = "form.date-open"
            // The 44dp box gives a larger touch target than the 20dp icon. Clip comes before
            // clickable so the click area and its indication are bounded by the circle.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(44.dp)
                    .helpTopic(helpId)
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = iconLabel,
                        onClick = onIconClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The content description matches the click label, so assistive tools announce the
                // same text for the icon and its action.
                Icon(
                    imageVector = Icons.Outlined.CalendarMonth,
                    contentDescription = iconLabel,
                    modifier = Modifier.size(20.dp),
                    tint = colors.muted,
                )
            }
        } else if (showIcon) {
            // This icon is decorative: a null description leaves it unannounced. The 12dp start
            // padding replaces the 4dp padding and 44dp box of the button form.
            Icon(
                imageVector = Icons.Outlined.CalendarMonth,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(20.dp),
                tint = colors.muted,
            )
        }
    }
}

@Composable
private fun DateBoxText(
    label: String,
    date: LocalDate,
    colors: CalendarColors,
    modifier: Modifier = Modifier,
    prompt: String? = null,
    compact: Boolean = false,
) {
    val bodyFont = LocalBodyFontFamily.current
    // One size serves both the prompt and the numeric date, so swapping one for the other keeps
    // the same height: 17sp compact, 20sp otherwise.
    val primarySize = if (compact) 17.sp else 20.sp
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp),
    ) {
        // Compact boxes drop the label, so the label argument has no effect there.
        if (!compact) {
            Text(
                text = label,
                color = colors.muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.9.sp,
            )
        }
        if (prompt != null) {
            // The prompt takes the place of the numeric and long date.
            Text(
                text = prompt,
                color = colors.accent,
                fontSize = primarySize,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                maxLines = 1,
            )
        } else {
            Text(
                text = SpanDateDisplay.numeric(date),
                color = colors.text,
                fontSize = primarySize,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                maxLines = 1,
            )
            // The long form sits under the numeric date and fits itself to the column width that
            // DateBox's weight leaves.
            ScalingLongDate(date = date, colors = colors)
        }
    }
}

/**
 * The first of [SpanDateDisplay.longForms] whose measured width fits this cell; falls back to
 * the last form, clipped, when none fits.
 */
@Composable
internal fun ScalingLongDate(date: LocalDate, colors: CalendarColors) {
    val bodyFont = LocalBodyFontFamily.current
    val measurer = rememberTextMeasurer()
    // The style is rebuilt only when the font family changes, so it works as a stable key for the
    // measured choice below.
    val style = remember(bodyFont) {
        TextStyle(fontSize = 11.5.sp, fontFamily = bodyFont)
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // maxWidth is in pixels, the same unit as the measured text width compared against it.
        val availablePx = constraints.maxWidth
        val forms = remember(date) { SpanDateDisplay.longForms(date) }
        // Measuring reruns only when the forms, width or style change. For example, with 120px
        // available and forms measuring 180, 140 and 100px, the first two fail and the 100px form
        // is chosen. If all three exceeded 120px, the last would be shown and clipped.
        val chosen = remember(forms, availablePx, style) {
            forms.firstOrNull { measurer.measure(it, style).size.width <= availablePx } ?: forms.last()
        }
        // maxLines 1 with Clip keeps an overlong fallback on one line and cuts it at the edge
        // instead of wrapping.
        Text(
            text = chosen,
            color = colors.muted,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

@Preview
@Composable
private fun DateBox_Preview() {
    // The preview provides LightSandColors. With no onIconClick, showIcon = true takes the
    // decorative-icon branch.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        DateBox(modifier = Modifier.padding(16.dp), label = "START DATE", date = LocalDate(2026, 9, 13), showIcon = true)
    }
}
