package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventTag
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer

/**
 * The toggle chip for hidden items. It always uses the theme accent for its border, whatever the
 * tag colours are.
 */
@Composable
private fun ShowHiddenChip(
    selected: Boolean,
    dimmed: Boolean,
    colors: com.ralrazo.CalendarColors,
    bodyFont: androidx.compose.ui.text.font.FontFamily,
    onClick: () -> Unit,
) {
    // A selected chip keeps full opacity even when dimmed, so an active "Show Hidden" never looks
    // disabled.
    val alpha = if (dimmed && !selected) 0.4f else 1f
    val bgColor = if (selected) colors.accent else Color.Transparent
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .helpTopic("filters.show-hidden")
            .alpha(alpha)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .border(2.dp, colors.accent, RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .a11yLabel(
                role = Role.Button,
                selected = selected,
            )
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Show Hidden",
            color = if (selected) colors.bg else colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            modifier = Modifier.padding(horizontal = TagChipHorizontalPaddingDp),
        )
    }
}

/**
 * Lays out the permanent "Show Hidden" chip first, then one chip per tag in list order. With an
 * empty tag list, only "Show Hidden" is shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterChipRow(
    tags: List<EventTag>,
    filterState: TagFilterState,
    theme: ThemeColourTransformer.Theme,
    bodyFont: androidx.compose.ui.text.font.FontFamily,
    onToggleTag: (String) -> Unit,
    showHiddenSelected: Boolean,
    showHiddenDimmed: Boolean,
    onToggleShowHidden: () -> Unit,
) {
    // The palette is read once here and shared by the "Show Hidden" chip and every tag chip.
    val colors = LocalCalendarColors.current
    // Chips wrap onto new lines when the width runs out, with TagChipGapDp between chips and 8dp
    // between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TagChipGapDp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val scope = this
        with(scope) {

            // Permanent "Show Hidden" toggle
            ShowHiddenChip(
                selected = showHiddenSelected,
                dimmed = showHiddenDimmed,
                colors = colors,
                bodyFont = bodyFont,
                onClick = onToggleShowHidden,
            )

            // Tag chips — accent for included tags, red for excluded tags, the tag's own colour otherwise
            tags.forEach { tag ->
                val isIncluded = tag.id in filterState.includeTags
                val isExcluded = tag.id in filterState.excludeTags

                // Exclude outlined red; include accent fill
                val chipColor = when {
                    isExcluded -> Color(0xFFFF4444) // red outline for excluded
                    isIncluded -> colors.accent
                    else -> tag.color
                }

                val labelColor = when {
                    isIncluded -> colors.bg // bg contrast on accent fill
                    isExcluded -> Color(0xFFFF4444)
                    else -> tag.color
                }

                val bgColor = when {
                    isIncluded -> colors.accent
                    // Excluded chips get a 15% red tint and neutral chips a 6% tint of the text
                    // colour, so both stay faint over the sheet surface.
                    isExcluded -> Color(0xFFFF4444).copy(alpha = 0.15f)
                    else -> colors.text.copy(alpha = 0.06f)
                }

                val borderColor = when {
                    isIncluded -> colors.accent
                    isExcluded -> Color(0xFFFF4444)
                    else -> colors.border
                }

                val labelText = when {
                    isIncluded -> tag.label // checkmark shown by Box indicator
                    isExcluded -> tag.label // strikethrough applied via textDecoration
                    else -> tag.label
                }

                // Exclusion is shown by a strike-through as well as by red, so it does not rely on
                // colour alone.
                val textDecoration = if (isExcluded) TextDecoration.LineThrough else null

                val tagInteractionSource = remember { MutableInteractionSource() }

                // Clicks pass only the tag id, so which set the tag moves to is decided by the
                // caller. The ripple is off because the chip's colours show the state, and screen
                // readers get it from stateDescription, e.g. "excluded tag: Work".
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(bgColor)
                        .border(2.dp, borderColor, RoundedCornerShape(6.dp))
                        .clickable(
                            interactionSource = tagInteractionSource,
                            indication = null,
                            onClick = { onToggleTag(tag.id) },
                        )
                        .a11yLabel(
                            label = tag.label,
                            role = Role.Button,
                            stateDescription = "${if (isIncluded) "selected" else if (isExcluded) "excluded" else "unselected"} tag: ${tag.label}",
                        )
                        .padding(horizontal = 4.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Indicator dot
                    Box(
                        modifier = Modifier
                            .size(3.dp)
                            .background(
                                color = if (isIncluded) colors.bg else chipColor,
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isIncluded) {
                            Text(
                                text = "\u2713", // ✓ checkmark for included
                                color = colors.bg,
                                fontSize = 3.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    Spacer(Modifier.width(3.dp))

                    Text(
                        text = labelText,
                        color = labelColor,
                        textDecoration = textDecoration,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = bodyFont,
                        modifier = Modifier.padding(horizontal = TagChipHorizontalPaddingDp),
                    )
                }
            }
        }
    }
}
