/*
 * Draws the location block of an event screen as a rounded, tappable card. LocationMapCard checks
 * the location for coordinates: if it has none, it hands off to LocationValueRow; if it has them,
 * it draws a header, a map preview and the place name. Both layouts share LocationIcon and the
 * same name lookup, where a saved-place label wins over the location's own display text. Both also
 * end with LocationChips. LocationChips always shows a layer chip and adds a room/floor chip only
 * when refinementText returns non-null text. Colours, the body font and the theme mode are read
 * from composition locals during composition.
 */
package com.ralrazo.ui.screens.base_event.location

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.nested_squares
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.location.GeoLayer
import com.ralrazo.data.location.GeoPlace
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.LocationLayer
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.LocationMapPreview
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The value row shown when a location has no coordinates: a compact
 * "LOCATION" block. Tapping it calls [onClick].
 */
@Composable
fun LocationValueRow(
    location: Location,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Colours and the font come from composition locals, so the row follows whatever palette an
    // enclosing CompositionLocalProvider supplies, as the previews below do with LightSandColors.
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Modifier order matters here. The bottom padding comes before clip, so the 9dp gap sits
    // outside the card. The clip comes before background, border and clickable, so the fill, the
    // outline and the press feedback all follow the 13dp corners. The inner padding comes last, so
    // it insets the content without shrinking the tappable area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .a11yLabel(role = Role.Button)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LocationIcon()
        // The weight makes this column take all the width left after the icon and chevron, so long
        // place names wrap or ellipsize instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "LOCATION",
                color = c.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
            )
            // When labelFor returns null, location.displayText is shown instead. Either text is
            // capped at two lines with an ellipsis.
            Text(
                text = LocalSavedPlaces.current.labelFor(location) ?: location.displayText,
                modifier = Modifier.padding(top = 2.dp),
                color = c.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Precision chips: the layer always; room/floor when set.
            LocationChips(location)
        }
        // The chevron is decorative and has a null content description. The row's a11yLabel with
        // Role.Button is what tells accessibility services that the card can be tapped.
        Icon(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = c.faint,
        )
    }
}

/**
 * The tappable map card for a geocoded [location]: the "LOCATION" header with a
 * chevron, a map preview, and the place name. The whole card calls [onClick].
 * Falls back to [LocationValueRow] when the location has no coordinates.
 */
@Composable
fun LocationMapCard(
    location: Location,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A null geo means there is nothing to put on a map. The compact row is emitted and the early
    // return keeps the rest of this function from composing, so exactly one of the two layouts
    // appears. The same modifier and onClick are passed through, so callers see identical tap
    // behaviour.
    val geo = location.geo ?: run {
        LocationValueRow(location, modifier = modifier, onClick = onClick)
        return
    }
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Only ThemeColourTransformer.Theme.DARK produces darkTheme = true for the map preview; every
    // other mode yields a light map.
    val themeMode = LocalCalendarThemeMode.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .a11yLabel(role = Role.Button)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocationIcon()
            // The weight lets the header text fill the row, which pins the chevron against the
            // right edge of the card.
            Text(
                text = "LOCATION",
                modifier = Modifier.weight(1f),
                color = c.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
            )
            Icon(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = c.faint,
            )
        }
        Spacer(Modifier.height(11.dp))
        // This Box clips the map to 10dp corners and draws its outline. The preview inside is
        // given the same full width and 150dp height, so it fills the frame exactly.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, c.border, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            LocationMapPreview(
                lat = geo.latitude,
                lon = geo.longitude,
                layer = location.layer,
                darkTheme = themeMode == ThemeColourTransformer.Theme.DARK,
                modifier = Modifier.fillMaxWidth().height(150.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The name lookup is the same as in LocationValueRow, so a saved label replaces the
        // geocoded display text in both layouts.
        Text(
            text = LocalSavedPlaces.current.labelFor(location) ?: location.displayText,
            color = c.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        LocationChips(location)
    }
}

/**
 * A 34dp rounded tile filled with the accent background colour, holding an 18dp map pin tinted
 * with the accent colour. Both layouts use it as a decorative leading icon.
 */
@Composable
private fun LocationIcon() {
    val c = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(c.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(Res.drawable.map_pin),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.accent,
        )
    }
}

/**
 * The precision chips for a location: the hierarchy layer always, plus a
 * "Room …" / "Floor …" chip when a room or floor is set. Read-only display.
 */
@Composable
private fun LocationChips(location: Location) {
    // The refinement text is worked out once, before layout. A null result leaves only the layer
    // chip in the row.
    val refinement = refinementText(location)
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The layer chip is unconditional; its text comes from the LocationLayer.label extension,
        // which title-cases the enum constant's name.
        LocationChip(iconRes = Res.drawable.nested_squares, label = location.layer.label)
        if (refinement != null) {
            LocationChip(iconRes = Res.drawable.map_pin, label = refinement)
        }
    }
}

@Composable
private fun LocationChip(iconRes: DrawableResource, label: String) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Each chip is tinted with the accent colour at 14% alpha for the fill and 45% for the
    // outline, and uses the full accent colour for its icon and text.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(c.accent.copy(alpha = 0.14f))
            .border(1.dp, c.accent.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = c.accent,
        )
        // Chip text is held to one line with an ellipsis, so a long room or floor value is cut
        // short rather than making the chip taller.
        Text(
            text = label,
            color = c.accent,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "Room 205 · Floor 2" from the non-blank room/floor, or null when neither is set. */
private fun refinementText(location: Location): String? {
    // Null and blank values are both skipped. For example, room "205" and floor "2" give ["Room
    // 205", "Floor 2"]; room " " and a null floor give an empty list.
    val parts = buildList {
        location.room?.takeIf { it.isNotBlank() }?.let { add("Room $it") }
        location.floor?.takeIf { it.isNotBlank() }?.let { add("Floor $it") }
    }
    // Joining an empty list yields "", which takeIf turns into null. A result such as "Room 205 ·
    // Floor 2" passes through unchanged.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

// ---------- Preview ----------

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun LocationValueRow_Preview() {
    // This previews LocationValueRow directly with a location that has coordinates. The row does
    // not check geo, so the compact layout shows anyway, here with both the layer chip and the
    // "Room 205 · Floor 2" chip.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        LocationValueRow(
            location = Location.Geo(
                place = GeoPlace(
                    osmId = "relation/1", query = "IIT Madras",
                    displayName = "Indian Institute of Technology Madras, Chennai",
                    latitude = 12.9, longitude = 80.0, layer = GeoLayer.Institution,
                ),
                room = "205",
                floor = "2",
            ),
            onClick = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun LocationMapCard_Preview() {
    // This location has coordinates and no room or floor, so the map layout renders with only the
    // layer chip under the name.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        LocationMapCard(
            location = Location.Geo(
                GeoPlace(
                    osmId = "relation/1", query = "IIT Madras",
                    displayName = "Indian Institute of Technology Madras, Chennai",
                    latitude = 12.99, longitude = 80.23, layer = GeoLayer.Institution,
                ),
            ),
            onClick = {},
        )
    }
}

/** The layer as its chip names it: "House", "Street", "Venue", "Locality" or "Other". */
private val LocationLayer.label: String
    get() = name.lowercase().replaceFirstChar { it.uppercase() }
