package com.ralrazo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventTag
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.util.isLight

// Horizontal inset on each side of a filter tag label (see [FilterTagChip]).
private val TagChipHorizontalPaddingDp = 10.dp

/**
 * Leading control of the filter row: the show-hidden chip, a 10 dp gap, then a 1 dp by 22 dp
 * divider before the tags.
 */
@Composable
private fun ShowHiddenLead(
    showHiddenSelected: Boolean,
    showHiddenDimmed: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
    onToggleShowHidden: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShowHiddenChip(
            selected = showHiddenSelected,
            dimmed = showHiddenDimmed,
            colors = colors,
            bodyFont = bodyFont,
            onClick = onToggleShowHidden,
        )
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier
                .width(1.dp)
                .height(22.dp)
                .background(colors.divider),
        )
    }
}

/** Border derived from the tag colour: made lighter for light tags and darker for dark ones. */
private fun getBorderColour(tag: EventTag, theme: ThemeColourTransformer.Theme): Color {
    val base = tag.colourForTheme(theme)
    val adjusted = if (base.isLight()) base.makeLighter(0.5) else base.makeDarker(0.5)
    return adjusted.asComposeColor()
}

@Composable
private fun FilterTagChip(
    tag: EventTag,
    isActive: Boolean,
    faded: Boolean,
    onToggle: () -> Unit,
    theme: ThemeColourTransformer.Theme,
    bodyFont: FontFamily,
) {
    val tagColor = tag.colourForTheme(theme).asComposeColor()
    // Inactive chips get a transparent border, so only the tag fill shows. The border is drawn
    // inside the chip, so its size is the same in both states.
    val borderColor = if (isActive) getBorderColour(tag, theme) else Color.Transparent
    // Fading moves between full and 40% opacity over 300 ms rather than jumping.
    val chipAlpha by animateFloatAsState(
        targetValue = if (faded) 0.4f else 1f,
        animationSpec = tween(300),
        label = "chip_alpha",
    )
    // Modifier order matters: alpha comes first so the fade covers fill, border and text together,
    // and clip precedes background so the fill keeps the rounded corners. Padding is applied last,
    // so the padded area also takes clicks. The ripple is turned off (indication = null), leaving
    // the border as the only sign of selection.
    Row(
        modifier = Modifier
            .helpTopic("filters.tag")
            .alpha(chipAlpha)
            .clip(RoundedCornerShape(6.dp))
            .background(tagColor)
            .border(2.dp, borderColor, RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            )
            .a11yLabel(selected = isActive, role = Role.Button)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = tag.name,
            color = if (tagColor.isLight()) Color.Black else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            maxLines = 2,
            softWrap = true,
            modifier = Modifier.padding(horizontal = TagChipHorizontalPaddingDp, vertical = 0.dp),
        )
    }
}
