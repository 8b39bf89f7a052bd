/*
 * Shows a two-step bottom sheet that asks whether a new event belongs inside a containing event,
 * and if so how it should follow that host when the host moves. The first step names the host with
 * its colour and dates and offers Keep Separate or Add. Add only flips a remembered flag, so the
 * same sheet recomposes into the anchor step. That step offers three options, each passing one
 * InnerEventAnchor to onAttach, so onAttach is reached only after both answers. The sheet's
 * onDismiss is wired to onKeepSeparate at both steps, and HostRow is public with an optional
 * trailing control.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.help.helpTopic
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.models.isDateSpan
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * The containing event supplies the title, the covered dates and the host event whose colour tints
 * the host row. onKeepSeparate serves both the Keep Separate button and sheet dismissal, and
 * onAttach receives the anchor picked in the second step.
 */
@Composable
fun AttachToContainingEventSheet(
    containing: ContainingEvent,
    onKeepSeparate: () -> Unit,
    onAttach: (InnerEventAnchor) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headingFont = LocalHeaderFontFamily.current
    // The host's colour is resolved for the current theme mode, then converted to a Compose Color
    // because HostRow takes a Color.
    val hostColour = containing.host.event.eventColour
        .colourForTheme(LocalCalendarThemeMode.current)
        .asComposeColor()

    // Once "Add" is chosen, the sheet goes on to ask how the event travels
    // with its host.
    var askingAnchor by remember { mutableStateOf(false) }

    // The help topic follows the step being shown, so help opened from the sheet matches the
    // question currently on screen.
    AppBottomSheet(onDismiss = onKeepSeparate, helpTopic = if (askingAnchor) "screen.attach-moves" else "screen.attach") {
        if (askingAnchor) {
            AnchorStep(containing = containing, onPick = onAttach)
            // Returning here skips the first-step column. Without it, both steps would be laid out
            // one under the other inside the same sheet.
            return@AppBottomSheet
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 34 by 4 dp rounded bar in the faint colour, drawn identically at the top of both
            // steps so the sheet keeps the same header when the step changes.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 20.dp)
                    .width(34.dp).height(4.dp)
                    .background(colors.faint, RoundedCornerShape(2.dp)),
            )

            // The host title is set in the accent colour inside the question, and the heading
            // carries the same help topic the sheet uses for this step.
            Text(
                text = buildAnnotatedString {
                    append("Is this part of ")
                    withStyle(SpanStyle(color = colors.accent)) { append(containing.title) }
                    append("?")
                },
                modifier = Modifier.fillMaxWidth().helpTopic("screen.attach"),
                color = colors.text,
                fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold,
                fontFamily = headingFont, textAlign = TextAlign.Center,
            )
            Text(
                text = "It becomes part of ${containing.title}, and is deleted along with it.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp, bottom = 0.dp),
                color = colors.muted,
                fontSize = 13.sp, lineHeight = 19.sp,
                fontFamily = bodyFont, textAlign = TextAlign.Center,
            )

            // The host, with its dates.
            HostRow(
                title = containing.title,
                subtitle = hostDatesLabel(containing),
                colour = hostColour,
                modifier = Modifier.padding(top = 24.dp),
            )

            // Both buttons use weight 1 and fillMaxSize, so they split the width equally, with the
            // 10 dp gap between them, and fill the 54 dp row height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .height(54.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick   = onKeepSeparate,
                    modifier  = Modifier.weight(1f).fillMaxSize(),
                    shape     = RoundedCornerShape(12.dp),
                    colors    = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
                    border    = BorderStroke(1.dp, colors.border),
                ) {
                    Text("Keep Separate", fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
                }
                // Add does not call onAttach. It only sets askingAnchor, which redraws the sheet
                // as the anchor step.
                Button(
                    onClick  = { askingAnchor = true },
                    modifier = Modifier.weight(1f).fillMaxSize(),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.buttonColors(containerColor = colors.accent),
                ) {
                    Text("Add", color = LocalCalendarColors.current.onAccent, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
                }
            }
        }
    }
}

/**
 * The question after "yes": does this happen on its own date, or does it
 * move with the start or the end of its host?
 */
@Composable
private fun ColumnScope.AnchorStep(
    containing: ContainingEvent,
    onPick: (InnerEventAnchor) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    // Whether the host is a date span changes only the wording of the two moving options. The
    // "Keeps its date" option reads the same for every host.
    val isSpan = containing.host.event.kind.isDateSpan

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 20.dp)
                .width(34.dp).height(4.dp)
                .background(colors.faint, RoundedCornerShape(2.dp)),
        )

        Text(
            text = buildAnnotatedString {
                append("If ")
                withStyle(SpanStyle(color = colors.accent)) { append(containing.title) }
                append(" moves…")
            },
            modifier = Modifier.fillMaxWidth().helpTopic("screen.attach-moves"),
            color = colors.text,
            fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold,
            fontFamily = headerFont, textAlign = TextAlign.Center,
        )
        Text(
            text = "Some things are booked for a date and stay there. " +
                "Others are part of the plan and travel with it.",
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 22.dp),
            color = colors.muted,
            fontSize = 13.sp, lineHeight = 19.sp,
            fontFamily = bodyFont, textAlign = TextAlign.Center,
        )

        // Each option maps to exactly one anchor. Tapping this card calls onPick with FixedDate,
        // which is onAttach passed down from the sheet.
        AnchorOption(
            title = "Keeps its date",
            detail = "A booking or a ticket: something arranged for that day itself.",
        ) { onPick(InnerEventAnchor.FixedDate) }

        // For a date-span host this reads "Moves with the first day"; for any other host it reads
        // "Moves with the start". Either way it reports FromStart.
        AnchorOption(
            title = if (isSpan) "Moves with the first day" else "Moves with the start",
            detail = if (isSpan) {
                "Setting off or checking in, counted from the start."
            } else {
                "Counted from when it begins."
            },
        ) { onPick(InnerEventAnchor.FromStart) }

        // Mirrors the start option: the span wording talks of the last day and counting back,
        // while the anchor is FromEnd in both cases.
        AnchorOption(
            title = if (isSpan) "Moves with the last day" else "Moves with the end",
            detail = if (isSpan) {
                "Checking out or the journey home, counted back from the end."
            } else {
                "Counted back from when it ends."
            },
        ) { onPick(InnerEventAnchor.FromEnd) }
    }
}

/**
 * A full-width card whose whole area is clickable. Passing a null indication draws no press
 * feedback, and the interaction source is remembered per card so it survives recomposition.
 */
@Composable
private fun AnchorOption(title: String, detail: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order matters: the bottom padding sits outside the background and border, spacing
    // the cards apart. Background, border and clickable cover the card, and the inner padding lies
    // within the touch area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        Text(
            text = detail,
            modifier = Modifier.padding(top = 3.dp),
            color = colors.muted, fontSize = 12.sp, lineHeight = 17.sp,
            fontFamily = bodyFont,
        )
    }
}

/** The host's dates and length, or just the date for a one-day host. */
private fun hostDatesLabel(containing: ContainingEvent): String {
    // The start date is always formatted first, because it is the whole label when the host covers
    // a single day.
    val from = SpanDateDisplay.numeric(containing.coversFrom)
    // A through date equal to or earlier than the start collapses to the single date. For example,
    // a host covering one day on both ends shows only that numeric date.
    if (containing.coversThrough <= containing.coversFrom) return from
    val through = SpanDateDisplay.numeric(containing.coversThrough)
    // For a longer host this gives both numeric dates joined by an en dash, then a middle dot and
    // the length label that SpanDateDisplay computes from the same two dates.
    return "$from – $through · ${SpanDateDisplay.lengthLabel(containing.coversFrom, containing.coversThrough)}"
}

/**
 * A small row naming an event, with its colour, an optional subtitle and an
 * optional trailing control.
 */
@Composable
fun HostRow(
    title: String,
    subtitle: String?,
    colour: Color,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The event colour is used at three strengths: 12% alpha for the fill, 40% for the border, and
    // solid for the 4 dp stripe. This lets any colour read as a tinted card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colour.copy(alpha = 0.12f), RoundedCornerShape(11.dp))
            .border(1.dp, colour.copy(alpha = 0.40f), RoundedCornerShape(11.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(4.dp).height(30.dp).background(colour, RoundedCornerShape(2.dp)))
        // Weight 1 makes the text column take the remaining width, pushing the trailing content to
        // the row's end edge.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            // With a null subtitle only the title line is drawn, and the column shrinks to that
            // one line.
            if (subtitle != null) {
                Text(subtitle, color = colors.muted, fontSize = 11.5.sp, fontFamily = bodyFont)
            }
        }
        // The default trailing lambda is empty, so callers such as the attach sheet get no control
        // at the end of the row.
        trailing()
    }
}
