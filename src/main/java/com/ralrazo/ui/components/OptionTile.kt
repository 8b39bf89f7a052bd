package com.ralrazo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.users
import com.ralrazo.DarkSandColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.location.Location
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

// Opacity of a disabled tile.
private const val DISABLED_ALPHA = 0.4f

// Size of one tiny colour swatch.
private val SwatchSize = 9.dp

// Scale of a pressed tile.
private const val PRESSED_SCALE = 0.97f

// Tint alpha mixed into the background for a SET tile (the "chosen" wash).
private const val SET_FILL_ALPHA = 0.12f

// Corner radius for tiles.
private val TileShape = RoundedCornerShape(12.dp)

// Tile minimum height.
private val TileMinHeight = 80.dp

// Gap between tiles.
private val TileGutter = 8.dp

// The circular disc on a set tile's face, holding the chosen thing's icon. The
// map layer is centred vertically on its centre.
private val DiscSize = 28.dp

// Distance from the tile's top edge to the disc's centre: the content Column's
// top padding plus half the disc. Keep in step with `SetTileContent`'s layout.
private val DiscCentreY = 12.dp + DiscSize / 2

// Max avatar initials to show on a set People tile.
private const val MAX_INITIALS = 3

// The eleven sample option tiles used by the previews.
internal val PreviewTiles = listOf(
    EventOption.NOTIFICATIONS.toTile("1 Default", isSet = true, badge = "1"),
    // People: initials discs instead of the icon disc
    OptionTileSpec(
        icon = Res.drawable.users,
        name = "People",
        subLine = "Diana, Bob",
        isSet = true,
        initials = listOf("D", "B"),
    ),
    EventOption.REPEAT.toTile(
        "Mon and Thu", isSet = true,
        watermark = TileWatermark.Week(setOf(0, 3)),
    ),
    EventOption.MANUAL_DATES.toTile(
        "2 added", isSet = true, badge = "+2",
        watermark = TileWatermark.MonthDots(2),
    ),
    EventOption.ALARMS.toTile(
        "08:30, 09:15", isSet = true, badge = "2",
        watermark = TileWatermark.Clock(LocalTime(8, 30)),
    ),
    EventOption.LOCATIONS.toTile("Harley Street", isSet = true),
    EventOption.VARIANTS.toTile("2 variants", isSet = true, badge = "2"),
    // Notes: unset and disabled.
    EventOption.NOTES.toTile("Add a title first", isDisabled = true),
    EventOption.LINKS.toTile("None"),
    EventOption.PHONE_NUMBERS.toTile("None"),
    EventOption.EXTERNAL_CALENDAR.toTile("Not Shared"),
)

/**
 * Two distinct states:
 *
 * **Unset**: surface fill, no visible border, centred; icon, name, swatches and
 * a sub-line.
 *
 * **Set**: accent-tinted fill with an accent border, content in three bands:
 *  • **Top** — a tinted icon disc (with an optional badge). People instead shows
 *             initials discs; a tile showing a map leaves the disc's space empty.
 *  • **Middle** — the chosen value.
 *  • **Bottom** — the swatch strip, then the caption (or the property name).
 *
 * @param icon         Icon shown in the tile.
 * @param name         Option label (e.g. "Repeat", "Alarms").
 * @param subLine      Short sub-label (e.g. "None", "14:30 + 2").
 * @param isSet        True → accent tint and border.
 * @param isDisabled   True → reduced opacity, non-interactive.
 * @param onClick      Tap callback.
 * @param modifier     Optional outer modifier.
 * @param swatches     Indicator colours shown as a strip.
 * @param badge        Short count shown at the top-right of the icon disc.
 * @param setCaption   Bottom line in the SET state, shown in place of the name.
 * @param watermark    Drawn behind the content of a set tile.
 * @param initials     Initials shown in place of the icon disc on a set tile.
 * @param map          Location whose map is drawn across a set tile when it has
 *                     coordinates and a live map preview is available.
 */
@Composable
fun OptionTile(
    icon: DrawableResource,
    name: String,
    subLine: String,
    isSet: Boolean = false,
    isDisabled: Boolean = false,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    swatches: List<Color> = emptyList(),
    badge: String? = null,
    setCaption: String? = null,
    watermark: TileWatermark? = null,
    initials: List<String> = emptyList(),
    map: Location? = null,
) {
    val colors = LocalCalendarColors.current
    // Shared by the press scale and the click target.
    val source = remember { MutableInteractionSource() }
    // Pressed only reflects touches on the overlay, which shares this source.
    val pressed by source.collectIsPressedAsState()
    // A disabled tile doesn't press, so it shouldn't shrink either.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !isDisabled) PRESSED_SCALE else 1f,
        label = "tileScale",
    )
    // A separate name, so the call inside the semantics block can't be confused with the semantics
    // `onClick` action it sits in.
    val onTap = onClick

    // Set tile: a tint of the accent washed over the plain background.
    val backgroundColor = if (isSet) {
        // compositeOver gives an opaque colour, so nothing behind the tile shows through the 12%
        // wash. The same colour is handed to the watermark as its background.
        colors.accent.copy(alpha = SET_FILL_ALPHA).compositeOver(colors.bg)
    } else {
        colors.surface
    }

    // A set location with coordinates shows its map in place of the icon disc,
    // where a live map preview is available.
    val shownMap = map?.takeIf { isSet && it.hasCoordinates && hasLiveMapPreview }

    // Order matters here. Scale comes first so fill, border and content shrink together. Clip
    // comes before background so the fill takes the rounded corners. Alpha comes after background
    // and border, so a disabled tile fades its content while the fill and border keep full
    // opacity.
    Box(
        modifier = modifier
            .scale(scale)                 // press feedback
            .heightIn(min = TileMinHeight)
            .clip(TileShape)
            .background(backgroundColor)
            .border(
                width = 1.5.dp,
                color = if (isSet) colors.accent else Color.Transparent,
                shape = TileShape,
            )
            .alpha(if (isDisabled) DISABLED_ALPHA else 1f)
            .semantics(mergeDescendants = true) {
                // The overlay's semantics are cleared, so this merged node is the only one that
                // offers the click to accessibility services. Returning true reports the action as
                // handled.
                role = Role.Button
                onClick(label = null) {
                    onTap()
                    true
                }
                if (isDisabled) disabled()
            },
    ) {
        // The map and the watermark never draw together; a shown map wins over any watermark.
        if (shownMap != null) {
            TileMap(shownMap, Modifier.matchParentSize())
        } else if (isSet && watermark != null) {
            // Watermark drawn behind the content.
            Canvas(Modifier.matchParentSize()) {
                // The watermark is drawn with the accent at 20% alpha.
                drawTileWatermark(watermark, colors.accent.copy(alpha = 0.20f), backgroundColor)
            }
        }

        // The content is emitted before the click overlay, so the overlay is on top and receives
        // every touch on the tile.
        if (isSet) {
            SetTileContent(
                icon = icon, name = name, subLine = subLine,
                swatches = swatches, badge = badge, setCaption = setCaption,
                initials = initials,
                // The map takes the disc's place.
                hideDisc = shownMap != null,
            )
        } else {
            UnsetTileContent(icon = icon, name = name, subLine = subLine, swatches = swatches)
        }

        // Click target laid over the whole tile, on top of the content. Its own
        // semantics are cleared; the tile's semantics carry the click.
        Box(
            Modifier
                .matchParentSize()
                .clearAndSetSemantics {}
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !isDisabled,
                    onClick = onClick,
                ),
        )
    }
}

/** Unset tile, centred — icon up top, name, swatches, detail. */
@Composable
private fun UnsetTileContent(
    icon: DrawableResource,
    name: String,
    subLine: String,
    swatches: List<Color>,
) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .heightIn(min = TileMinHeight)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = colors.muted,
        )
        TileText(name, 11.sp, FontWeight.Bold, colors.text, maxLines = 2)
        Swatches(swatches)
        TileText(subLine, 9.5.sp, FontWeight.SemiBold, colors.faint, maxLines = 1)
    }
}

/**
 * Set tile: three bands — the disc up top, the chosen value large in the
 * middle, then swatches and the caption or property label.
 */
@Composable
private fun SetTileContent(
    icon: DrawableResource,
    name: String,
    subLine: String,
    swatches: List<Color>,
    badge: String?,
    setCaption: String?,
    initials: List<String>,
    hideDisc: Boolean,
) {
    val colors = LocalCalendarColors.current
    // The 12dp top padding is part of DiscCentreY; changing it moves the disc off the map's
    // centre.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Spacer keeps the disc's 28dp, so the bands below don't shift up and DiscCentreY
        // still matches where the map is centred.
        Box(modifier = Modifier.padding(bottom = 2.dp)) {
            if (hideDisc) {
                Spacer(Modifier.size(DiscSize))
            } else if (initials.isNotEmpty()) {
                InitialsDisc(initials)
            } else {
                IconDisc(icon, badge)
            }
        }

        // In the set state the chosen value, not the name, is the large middle line.
        TileText(subLine, 12.sp, FontWeight.ExtraBold, colors.accent, maxLines = 2)
        Swatches(swatches)
        // With no caption, the bottom line falls back to the property name.
        TileText(
            text = setCaption ?: name, size = 9.5.sp,
            weight = FontWeight.SemiBold, color = colors.muted, maxLines = 2,
        )
    }
}

/** The accent icon disc, with an optional count badge. */
@Composable
private fun IconDisc(icon: DrawableResource, badge: String?) {
    val colors = LocalCalendarColors.current
    Box {
        Box(
            modifier = Modifier.size(DiscSize).clip(CircleShape)
                .background(colors.accent),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is tinted with the background colour so it reads against the accent fill.
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.bg)
        }
        if (badge != null) {
            // The badge is pushed 9dp right and 3dp up from the disc's top-right, so it overhangs
            // the disc's edge.
            CountBadge(badge, Modifier.align(Alignment.TopEnd).offset(9.dp, (-3).dp))
        }
    }
}

/** A count badge — rounded pill, background fill + accent ring. */
@Composable
private fun CountBadge(text: String, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = modifier
            .heightIn(min = 15.dp)
            .widthIn(min = 15.dp)
            .clip(CircleShape)
            .background(colors.bg)
            .border(1.5.dp, colors.accent, CircleShape)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A line height equal to the font size keeps the pill from growing taller than its 15dp
        // minimum for one line.
        Text(
            text = text,
            color = colors.accent,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 8.5.sp,
        )
    }
}

/** Initials discs — for a set People tile. First shows all-accent, rest tinted. */
@Composable
private fun InitialsDisc(initials: List<String>) {
    val colors = LocalCalendarColors.current
    // The negative spacing overlaps neighbours by 8dp. Three 28dp discs take 3 × 28 - 2 × 8 =
    // 68dp.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
    ) {
        // Initials past the third are dropped without any marker. The caller only reaches here
        // with a non-empty list.
        initials.take(MAX_INITIALS).forEachIndexed { index, initial ->
            val fill = if (index == 0) colors.accent
            else lerp(colors.accent, colors.text, 0.30f)
            val size = DiscSize

            // A ring of the tile's background separates overlapping discs.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(colors.bg)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(fill),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initial,
                    color = colors.bg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = LocalBodyFontFamily.current,
                )
            }
        }
    }
}

/**
 * A basemap laid across the tile in place of the icon disc, centred on the
 * disc (see [centredOnDisc]), with a scrim toward the bottom for the text.
 */
@Composable
private fun TileMap(location: Location, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    // The map picks its dark style from the theme mode, not from the colour set.
    val dark = LocalCalendarThemeMode.current == ThemeColourTransformer.Theme.DARK
    // Without geo, nothing is drawn, and the tile shows only its background and the set content
    // with an empty disc space.
    val geo = location.geo ?: return

    // The scrim runs transparent over the top 15%, then fades to 88% background by 62% of the
    // height, darkening only the lettering bands.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        LocationMapPreview(
            lat = geo.latitude,
            lon = geo.longitude,
            layer = location.layer,
            darkTheme = dark,
            modifier = Modifier.centredOnDisc(),
        )
        // A scrim under the lettering, so a map never costs the tile its legibility.
        // Only the bottom takes it.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.15f to Color.Transparent,
                        0.62f to colors.bg.copy(alpha = 0.88f),
                    ),
                ),
        )
    }
}

/**
 * Measures this tall enough to cover the tile on both sides of the disc's
 * centre, and places it so that its vertical centre sits on the disc's centre.
 */
private fun Modifier.centredOnDisc(): Modifier = layout { measurable, constraints ->
    if (!constraints.hasBoundedHeight) {
        // Unbounded height: measure and place as-is.
        val placeable = measurable.measure(constraints)
        // With no finite height there is no tile to cover, so the map keeps its own measured size
        // at the top.
        return@layout layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
    // DiscCentreY is 12dp of top padding plus half the 28dp disc, so 26dp. At one pixel per dp in
    // a 100px tile, reach is max(26, 74) = 74 and height is 148. The map is placed at 26 - 74 =
    // -48, spanning -48..100, so its middle sits on the disc's centre. The part above the tile is
    // cut off by the tile's clip.
    val centreY = DiscCentreY.roundToPx()
    // The extent on either side of the disc centreline, taken from whichever of
    // the two is further, so the tile is covered top to bottom.
    val reach = maxOf(centreY, constraints.maxHeight - centreY)
    val height = 2 * reach

    val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, height))
    // The reported size is the incoming maximum, not the taller map, so the parent sees a
    // tile-sized child and the overflow stays out of layout.
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(0, centreY - height / 2)
    }
}

/** The tiny indicator swatch strip. */
@Composable
private fun Swatches(swatches: List<Color>) {
    // Returning nothing means the Column gets no child here, so no extra 4dp or 3dp gap appears
    // where swatches would be.
    if (swatches.isEmpty()) return
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        for (swatch in swatches) {
            Box(
                modifier = Modifier
                    .size(SwatchSize)
                    .clip(RoundedCornerShape(2.5.dp))
                    .background(swatch),
            )
        }
    }
}

@Composable
private fun TileText(
    text: String,
    size: TextUnit,
    weight: FontWeight,
    color: Color,
    maxLines: Int,
) {
    // fillMaxWidth gives the text the tile's full width, so TextAlign.Center centres it in the
    // tile rather than within the text's own width.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 1.22.em,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * A 3-column tile grid, set tiles first. Each row is as tall as its tallest tile.
 *
 * @param tiles    The option slots.
 * @param modifier Optional outer modifier from caller.
 */
@Composable
fun OptionTileGrid(tiles: List<OptionTileSpec>, modifier: Modifier = Modifier) {
    // Set tiles come first; the sort is stable, so each group keeps the given order.
    val ordered = tiles.sortedByDescending(OptionTileSpec::isSet)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TileGutter),
        horizontalAlignment = Alignment.Start,
    ) {
        // The last row can hold one or two tiles. With 11 tiles the rows are 3, 3, 3 and 2, and
        // the final two split the full width between them, since each takes weight 1.
        ordered.chunked(3).forEach { rowTiles ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),          // row is the height of its tallest tile
                horizontalArrangement = Arrangement.spacedBy(TileGutter),
                verticalAlignment = Alignment.Top,
            ) {
                // With the row at IntrinsicSize.Min, fillMaxHeight stretches every tile to the
                // tallest one in that row.
                rowTiles.forEach { tile ->
                    OptionTileFrom(
                        tile = tile,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * An [OptionTileSpec] as a tile, tagged with its help topic when it has one.
 */
@Composable
private fun OptionTileFrom(tile: OptionTileSpec, modifier: Modifier) {
    // helpTopic may itself give null, in which case the tile keeps the plain modifier.
    val tileModifier = tile.helpTopic?.let { topic ->
        modifier.helpTopic(topic, tile.helpConditions) ?: modifier
    } ?: modifier

    OptionTile(
        icon = tile.icon,
        name = tile.name,
        subLine = tile.subLine,
        isSet = tile.isSet,
        isDisabled = tile.isDisabled,
        onClick = tile.onClick,
        modifier = tileModifier,
        swatches = tile.swatches,
        badge = tile.badge,
        setCaption = tile.setCaption,
        watermark = tile.watermark,
        initials = tile.initials,
        map = tile.map,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun OptionTile_Unset_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(Modifier.width(120.dp)) {
            // With no isSet, this shows the unset state, using the first sample's label and
            // sub-line.
            OptionTile(
                icon = PreviewTiles.first().icon,
                name = PreviewTiles.first().name,
                subLine = PreviewTiles.first().subLine,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun OptionTile_Set_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(Modifier.width(120.dp)) {
            // Only icon, name and subLine are taken from PreviewTiles[3], so this preview shows no
            // badge, caption or watermark.
            OptionTile(
                icon = PreviewTiles[3].icon,
                name = PreviewTiles[3].name,
                subLine = PreviewTiles[3].subLine,
                isSet = true,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun OptionTileGrid_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(Modifier.padding(16.dp).fillMaxWidth()) { OptionTileGrid(PreviewTiles) }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun OptionTileGrid_Dark_Preview() {
    CompositionLocalProvider(
        LocalCalendarColors provides DarkSandColors,
        // The map reads the theme mode for its dark style.
        LocalCalendarThemeMode provides ThemeColourTransformer.Theme.DARK,
    ) {
        Box(Modifier.padding(16.dp).fillMaxWidth()) { OptionTileGrid(PreviewTiles) }
    }
}
