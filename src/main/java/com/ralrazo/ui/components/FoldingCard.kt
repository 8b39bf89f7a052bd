package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * A collapsible card. The ENTIRE header row (uppercase label, optional
 * value-aware [summary], trailing chips, rotating chevron) is one tap
 * target. The chevron turns 180° when [open] flips. The collapsed state
 * shows ONLY the header (plus [alwaysShown], if given).
 *
 * The open state is decided by the caller and toggled via [onToggle].
 *
 * [summary] is rendered as a single-line value sub-label: bold in the
 * accent color when [summaryIsSet], otherwise muted italic. The body is
 * wrapped in [AnimatedVisibility] for the smooth open/close animation.
 *
 * [alwaysShown] renders content ABOVE the collapsible body that stays
 * visible whether the card is open or closed.
 *
 * [headerTrailing] lets the caller drop additional accessory chips into
 * the header row. Note: the header IS the toggle tap, so a trailing chip
 * fires the toggle too unless it consumes its own click.
 *
 * Optional [modifier] is applied to the OUTERMOST column so callers can
 * tweak the surface.
 */
@Composable
@Suppress("LongParameterList")
fun FoldingCard(
    label: String,
    open: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    summaryIsSet: Boolean = false,
    headerTrailing: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {},
    alwaysShown: @Composable (androidx.compose.foundation.layout.ColumnScope.() -> Unit)? = null,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background so the surface fill follows the rounded corners. The border
    // reuses the same shape, and padding comes last so content sits inside the 1.5dp border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.5.dp, colors.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FoldingCardHeader(
            label = label,
            open = open,
            onToggle = onToggle,
            summary = summary,
            summaryIsSet = summaryIsSet,
            trailing = headerTrailing,
        )
        if (alwaysShown != null) {
            // The 10dp gap separates alwaysShown from the header whether or not the body is open.
            Column(modifier = Modifier.padding(top = 10.dp)) {
                alwaysShown()
            }
        }
        // Only the divider and body animate. The header and alwaysShown stay outside this block,
        // so the collapsed card keeps them and loses the divider.
        AnimatedVisibility(visible = open) {
            Column(modifier = Modifier.padding(top = 12.dp)) {
                HorizontalDivider(color = colors.divider)
                Column(modifier = Modifier.padding(top = 12.dp)) {
                    content()
                }
            }
        }
    }
}

@Composable
private fun FoldingCardHeader(
    label: String,
    open: Boolean,
    onToggle: () -> Unit,
    summary: String?,
    summaryIsSet: Boolean,
    trailing: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Animates between 0° and 180°, so the down arrow points up while the card is open and eases
    // back when it closes.
    val chevronAngle by animateFloatAsState(
        targetValue = if (open) 180f else 0f,
        label = "foldingCardChevron",
    )
    // Whole header is the tap target, without a ripple indication, and is
    // exposed to accessibility services as a button.
    val headerModifier = androidx.compose.ui.Modifier
        .fillMaxWidth()
        .clickable(
            interactionSource = androidx.compose.runtime.remember {
                // Remembered so the same interaction source survives recomposition instead of
                // being replaced on every redraw.
                androidx.compose.foundation.interaction.MutableInteractionSource()
            },
            indication = null,
            role = androidx.compose.ui.semantics.Role.Button,
            onClick = onToggle,
        )
    Row(
        modifier = headerModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label.uppercase(),
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.4.sp,
        )
        // Takes all leftover width, pushing the summary, trailing chips and chevron to the end
        // while the label stays at the start.
        Spacer(Modifier.weight(1f))
        // A null summary drops the text and its 12dp start gap, so trailing chips sit right after
        // the spacer.
        if (summary != null) {
            // The single-line limit keeps the header at one row even with a long summary.
            Text(
                text = summary,
                modifier = Modifier.padding(start = 12.dp),
                color = if (summaryIsSet) colors.accent else colors.muted,
                fontSize = 13.sp,
                fontStyle = if (summaryIsSet) FontStyle.Normal else FontStyle.Italic,
                fontWeight = if (summaryIsSet) FontWeight.Bold else FontWeight.Normal,
                fontFamily = bodyFont,
                maxLines = 1,
            )
        }
        trailing()
        Spacer(Modifier.width(8.dp))
        // No content description because the header row already carries the button role. The
        // chevron only echoes the open state visually.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .rotate(chevronAngle),
            tint = colors.muted,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun FoldingCard_Preview() {
    // LocalCalendarColors is supplied here because the card and header both read it for every
    // color.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        FoldingCard(
            label = "Location",
            open = true,
            onToggle = {},
            summary = "Main hall",
            summaryIsSet = true,
        ) {
            Text(text = "Details")
        }
    }
}
