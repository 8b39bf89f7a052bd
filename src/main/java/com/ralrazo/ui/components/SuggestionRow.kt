/*
 * Renders place rows for search suggestions, known places and saved places through one shared
 * private layout. Each public composable maps its data onto PlaceRow's name, context line, icon
 * and flags, and forwards taps to the caller's onClick. PlaceRow reads theme colors and the body
 * font from composition locals, then lays out an icon tile, a name and context column, and an
 * optional trailing badge. The name passes through highlightMatch, so the part matching the typed
 * query is shown in the accent color.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.PhotonSuggestion
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.ui.adaptive.clickable

/** One [PhotonSuggestion] row, badged with its upper-cased layer label. */
@Composable
fun SuggestionRow(
    suggestion: PhotonSuggestion,
    query: String,
    onClick: () -> Unit,
) = PlaceRow(
    name = suggestion.name,
    context = suggestion.context,
    query = query,
    icon = Icons.Filled.Place,
    onClick = onClick,
    badge = suggestion.layer.name.uppercase(),
)

/** One [KnownPlace] row (accented icon). */
@Composable
fun KnownPlaceRow(
    place: KnownPlace,
    query: String,
    onClick: () -> Unit,
) = PlaceRow(
    name = place.name,
    context = place.context,
    query = query,
    icon = Icons.Filled.History,
    onClick = onClick,
    mine = true,
)

/** One user-saved place row (accented icon). */
@Composable
fun SavedPlaceRow(
    place: SavedPlace,
    query: String,
    onClick: () -> Unit,
) = PlaceRow(
    name = place.name,
    context = place.location.displayText,
    query = query,
    icon = Icons.Outlined.BookmarkBorder,
    onClick = onClick,
    mine = true,
)

/**
 * Shared layout behind all three rows: mine switches the icon tile to accent colors with a
 * slightly larger icon, and a non-null badge adds a trailing chip.
 */
@Composable
private fun PlaceRow(
    name: String,
    context: String,
    query: String,
    icon: ImageVector,
    onClick: () -> Unit,
    mine: Boolean = false,
    badge: String? = null,
) {
    // Colors and font come from composition locals, so the row follows whatever values an ancestor
    // provides.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // clickable comes before padding in the chain, so the padded margin is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp rounded tile keeps every row's text column aligned, whatever the icon
        // size inside.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (mine) colors.accentBg else colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            // With a null content description, accessibility services treat the icon as decorative
            // and read only the texts.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(if (mine) 15.dp else 14.dp),
                tint = if (mine) colors.accent else colors.muted,
            )
        }
        // weight(1f) gives the column the width left after the tile and badge, so long names
        // ellipsize instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name.highlightMatch(query, colors.accent),
                color = colors.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank context, whether empty or only whitespace, drops the second line and leaves
            // a single-line row.
            if (context.isNotBlank()) {
                Text(
                    text = context,
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontFamily = bodyFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only SuggestionRow passes a badge; known and saved place rows never show one.
        if (badge != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.surface2)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            ) {
                Text(
                    text = badge,
                    color = colors.muted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.7.sp,
                )
            }
        }
    }
}

/** Name with the (first) occurrence of [query] bolded in the [accent] color. */
private fun String.highlightMatch(query: String, accent: Color): AnnotatedString {
    // Surrounding spaces in the query are ignored, and an empty or all-space query skips the
    // search so the plain name comes back.
    val needle = query.trim()
    val start = if (needle.isEmpty()) -1 else indexOf(needle, ignoreCase = true)
    if (start < 0) return AnnotatedString(this)
    // The name is split into text before the match, the styled match and the rest. Example: name
    // "Berlin Hbf" with query " LIN " gives needle "LIN" and a case-insensitive start of 3,
    // producing "Ber", a styled "lin", then " Hbf".
    return buildAnnotatedString {
        append(substring(0, start))
        withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
            append(substring(start, start + needle.length))
        }
        // The remainder is empty when the match runs to the end of the name.
        append(substring(start + needle.length))
    }
}
