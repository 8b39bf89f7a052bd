/*
 * Defines the clickable 88dp-high tiles of the add-details screen, all drawn from the colours and
 * body font in the current calendar composition locals. Two public GhostTile overloads turn a
 * drawable resource or a vector into a Painter and hand it to one private GhostTile, which draws a
 * dashed outline. EventColourTile and TagsTile share the same tinted, bordered card styling,
 * blended toward the colour they are given. TagsTile shows either one tag icon or, through
 * TagSwatchRow, up to five tinted tag icons.
 */
package com.ralrazo.ui.screens.base_event.add_details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.tag_filled

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Dashed-border ghost tile: an accent-tinted icon above its [name]. */
@Composable
fun GhostTile(iconRes: DrawableResource, name: String, modifier: Modifier, onClick: () -> Unit) =
    GhostTile(painterResource(iconRes), name, modifier, onClick)

/**
 * Vector counterpart of the resource overload: rememberVectorPainter keeps one painter across
 * recompositions, and both overloads render through the private Painter version.
 */
@Composable
fun GhostTile(icon: ImageVector, name: String, modifier: Modifier, onClick: () -> Unit) =
    GhostTile(rememberVectorPainter(icon), name, modifier, onClick)

/**
 * Shared body of both public GhostTile overloads, so their dashed outline, layout and text style
 * stay identical.
 */
@Composable
private fun GhostTile(icon: Painter, name: String, modifier: Modifier, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Dashed 1dp border drawn around the whole tile.
    val dashedBorder = remember<DrawScope.() -> Unit>(c) {
        {
            val stroke = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f, 6f)),
            )
            drawRoundRect(
                color = c.border,
                cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                style = stroke,
            )
        }
    }
    Column(
        modifier
            .height(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .drawBehind(dashedBorder)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the name text below labels the tile.
        Icon(icon, null, Modifier.size(18.dp), tint = c.accent)
        Spacer(Modifier.height(6.dp))
        Text(
            name,
            color = c.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
    }
}

/** Standalone event-colour tile: a glowing swatch of [color], wrapped in a tinted, bordered
 *  card so the picked colour is unmistakable. Tap invokes [onClick]. */
@Composable
fun EventColourTile(color: Color, modifier: Modifier, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val swatchShape = RoundedCornerShape(7.dp)
    // Modifier order matches GhostTile; here a solid tint and border replace the dashed outline.
    Column(
        modifier
            .height(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(lerp(c.surface, color, 0.18f))
            .border(1.dp, lerp(c.border, color, 0.5f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The swatch is a 24dp square filled with the picked colour.
        Box(
            Modifier
                .size(24.dp)
                .shadow(6.dp, swatchShape, ambientColor = color, spotColor = color)
                .clip(swatchShape)
                .background(color),
        )
        Spacer(Modifier.height(7.dp))
        Text(
            "Event Colour",
            color = c.text,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
    }
}

/** Tag tile. With no swatches it shows a single tag icon tinted with [color]; otherwise it
 *  shows a row of tag icons tinted with the first [swatches]. Tinted like the colour tile.
 *  Tap invokes [onClick]. */
@Composable
fun TagsTile(
    color: Color,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
    swatches: List<Color> = emptyList(),
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(
        modifier
            .height(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(lerp(c.surface, color, 0.18f))
            .border(1.dp, lerp(c.border, color, 0.5f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty swatch list falls back to one 24dp tag icon tinted with the tile colour. Any
        // non-empty list ignores that colour for the icons, though it still tints the card.
        if (swatches.isEmpty()) {
            Icon(painterResource(Res.drawable.tag_filled), null, Modifier.size(24.dp), tint = color)
        } else {
            TagSwatchRow(swatches)
        }
        Spacer(Modifier.height(5.dp))
        Text(
            "Tags",
            color = c.text,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        // The label is limited to one line with an ellipsis, so long text never pushes the content
        // past the tile's fixed 88dp height.
        Text(
            label,
            color = c.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** A row of tag icons, one per swatch, showing at most five. */
@Composable
private fun TagSwatchRow(swatches: List<Color>) {
    // The fixed 24dp height equals the single icon's size, so the text below sits at the same
    // place whether one icon or the row is shown.
    Row(
        Modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Extra swatches are dropped. For example, seven colours show five icons, about 5×16 + 4×4
        // = 96dp wide.
        swatches.take(5).forEach { swatch ->
            Icon(painterResource(Res.drawable.tag_filled), null, Modifier.size(16.dp), tint = swatch)
        }
    }
}
