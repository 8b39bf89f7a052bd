/*
 * Builds a horizontally scrolling formatting toolbar from a fixed, grouped list of editor actions.
 * EditorToolbar walks editorActionGroups in order, drawing a thin vertical rule between groups and
 * one ToolbarButton per action. A button highlights when its id is in activeIds, and a tap only
 * reports that id through onAction, so the caller decides both what is active and what each action
 * does. One scroll state is shared by the row and two gradient overlays, and each overlay shows
 * only while content extends past its edge.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.CaretIcon

/**
 * Outer list order sets the group order and where separators fall. Each id is both the string sent
 * to onAction and the key matched against activeIds, so renaming one requires changing the caller
 * as well. Only "heading" sets caret, which makes it the single wider button.
 */
val editorActionGroups: List<List<EditorAction>> = listOf(
    listOf(EditorAction("heading", "H", serif = true, caret = true), EditorAction("quote", "\u201c")),
    listOf(
        EditorAction("bold", "B"),
        EditorAction("italic", "I", serif = true, italic = true),
        EditorAction("strike", "S", strike = true),
        EditorAction("code", "</>", mono = true),
    ),
    listOf(EditorAction("bullet", "\u2022"), EditorAction("numbered", "1."), EditorAction("task", "[x]")),
    listOf(EditorAction("link", "url"), EditorAction("table", "|||"), EditorAction("divider", "\u2014")),
    listOf(EditorAction("clear", "T\u00D7")),
)

/**
 * The formatting toolbar of the editor. Buttons highlight when their action id is
 * active; horizontally scrollable with edge shadows.
 */
@Composable
fun EditorToolbar(
    activeIds: Set<String>,
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read by the Row and by the shadow overlays, so the overlays recompose as the user scrolls.
    val scroll = rememberScrollState()
    Box(modifier.fillMaxWidth().background(colors.surface)) {
        // Box stacks children at the top start by default, so this 1dp line lies along the top
        // edge, inside the Row's 6dp vertical padding.
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        // Padding comes before horizontalScroll, so the 8dp inset stays fixed while the buttons
        // scroll inside it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index check puts a separator before every group except the first, so five groups
            // yield four separators.
            editorActionGroups.forEachIndexed { index, group ->
                if (index > 0) {
                    // Combined with the row's 4dp spacing, this rule ends up with 8dp of space on
                    // each side.
                    Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(22.dp).background(colors.divider))
                }
                group.forEach { action ->
                    ToolbarButton(
                        action = action,
                        active = action.id in activeIds,
                        colors = colors,
                        inter = inter,
                        headerFont = headerFont,
                        onClick = { onAction(action.id) },
                    )
                }
            }
        }

        // Fading clip edges where more content lies off-screen.
        Box(Modifier.matchParentSize()) {
            // value is 0 at rest, so the left shade appears only once the row has scrolled away
            // from the start.
            if (scroll.value > 0) ClipShadow(Alignment.CenterStart, toRight = true)
            // When everything fits, maxValue is 0 and equals value, so neither shade is drawn.
            if (scroll.value < scroll.maxValue) ClipShadow(Alignment.CenterEnd, toRight = false)
        }
    }
}

/**
 * Draws a 30dp strip against one edge; toRight makes the tint start dark at the left and fade to
 * transparent, and false mirrors it.
 */
@Composable
private fun BoxScope.ClipShadow(alignment: Alignment, toRight: Boolean) {
    Box(
        Modifier
            .align(alignment)
            .fillMaxHeight()
            .width(30.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(if (toRight) Color(0xFF140C04).copy(alpha = 0.2f) else Color.Transparent,
                           if (toRight) Color.Transparent else Color(0xFF140C04).copy(alpha = 0.2f)),
                ),
            ),
    )
}

@Composable
private fun ToolbarButton(
    action: EditorAction,
    active: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    onClick: () -> Unit,
) {
    // The extra 8dp leaves room for the 2dp spacer and the 7dp caret beside the glyph.
    val width = if (action.caret) 46.dp else 38.dp
    // Remembered interaction source, clicked without an indication.
    val interactionSource = remember { MutableInteractionSource() }
    // Clipping comes before background, so the active fill follows the 9dp rounded corners.
    Row(
        Modifier
            .size(width, 38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (active) colors.accentBg else Color.Transparent)
            .clickable(interactionSource, null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            action.glyph,
            color = if (active) colors.accent else colors.muted,
            fontSize = if (action.mono) 12.sp else 15.sp,
            fontStyle = if (action.italic) FontStyle.Italic else FontStyle.Normal,
            fontWeight = FontWeight.Bold,
            fontFamily = when {
                // serif is tested before mono, so an action with both flags gets the header font;
                // italic "I" also uses it.
                action.serif -> headerFont
                action.mono -> FontFamily.Monospace
                else -> inter
            },
            textDecoration = if (action.strike) TextDecoration.LineThrough else null,
        )
        if (action.caret) {
            Spacer(Modifier.width(2.dp))
            // Tinted accent when active and faint otherwise, unlike the glyph, which falls back to
            // muted.
            CaretIcon(Modifier.size(7.dp), if (active) colors.accent else colors.faint)
        }
    }
}
