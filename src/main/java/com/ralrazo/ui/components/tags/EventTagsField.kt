/*
 * Renders a labelled tag editor: a small caption, then a wrapping row of pill chips, one per tag,
 * then an add chip. Colours, theme mode and body font all come from composition locals, so the
 * look follows whatever the surrounding theme provides. EventTagsField filters the tags, resolves
 * each tag's colour for the current theme mode and hands it to TagChip. TagChip turns that colour
 * into paint for the chip background and text. Adding and removing are left to the caller through
 * onAdd and onRemove.
 */
package com.ralrazo.ui.components.tags

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.OutlineChip
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Passing onRemove as null hides the remove mark on every chip, while onAdd always fires from the
 * trailing add chip.
 */
@Composable
fun EventTagsField(
    tags: List<EventTag>,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "TAGS",
    onRemove: ((EventTag) -> Unit)? = null
) {
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            fontFamily = LocalBodyFontFamily.current
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The tag with id no_tag is never drawn, so a list holding only it shows just the add
            // chip, the same as an empty list. Keying remember on remove and tag keeps each chip's
            // lambda the same across recompositions until either one changes.
            tags
                .filter { it.id != "no_tag" }
                .forEach { tag ->
                    TagChip(
                        name = tag.name,
                        colour = tag.colourForTheme(theme),
                        onRemove = onRemove?.let { remove -> remember(remove, tag) { { remove(tag) } } }
                    )
                }
            // This chip comes last in the flow, after all the tags, even when there are none.
            OutlineChip(
                text = "+ Add Tag",
                onClick = onAdd
            )
        }
    }
}

@Composable
private fun TagChip(
    name: String,
    colour: Colour,
    onRemove: (() -> Unit)?
) {
    val bodyFont = LocalBodyFontFamily.current
    // The remembered paint supplies both the pill background applied through tagChip and the ink
    // used for the name and the remove mark. The 99.dp corner radius is large enough to round the
    // chip's ends fully.
    val paint = rememberTagChipPaint(colour)
    Row(
        modifier = Modifier
            .tagChip(paint, RoundedCornerShape(99.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = name,
            color = paint.ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont
        )
        // The remove mark exists only when a handler was given. Its interaction source is
        // remembered so press state survives recomposition, and the 0.7 alpha dims it beside the
        // name.
        if (onRemove != null) {
            val interactionSource = remember { MutableInteractionSource() }
            Text(
                text = "×",
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClick = onRemove
                ),
                color = paint.ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontFamily = bodyFont
            )
        }
    }
}

@Preview(
    showBackground = true,
    backgroundColor = 0xFFE8DCC5
)
@Composable
private fun EventTagsField_Preview() {
    // Only colours are provided here, so the theme mode and font locals keep their defaults. In
    // the second field the no_tag entry is filtered out, leaving three chips plus the add chip.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Empty state
            EventTagsField(
                tags = emptyList(),
                onAdd = {}
            )
            // With tags
            EventTagsField(
                tags = listOf(
                    EventTag("no_tag", "No Tag"),
                    EventTag("a", "Work"),
                    EventTag("b", "Deep Work"),
                    EventTag("c", "Sprint")
                ),
                onAdd = {}
            )
        }
    }
}
