package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color

import com.ralrazo.models.EventTag

// Factory: an option becomes an OptionTileSpec. Callers pass their own
// `isSet`, dynamic `subLine`, and `onClick`.

/**
 * Generic tile factory for an [EventOption]. Icon, title, and helpTopic come from the
 * option; `subLine`, `isSet`, `onClick`, `badge`, `setCaption`, and `watermark` are
 * caller-supplied.
 *
 * Default disabled state is false here because most tiles are always tappable.
 */
fun EventOption.toTile(
    subLine: String,
    isSet: Boolean = false,
    isDisabled: Boolean = false,
    onClick: () -> Unit = {},
    badge: String? = null,
    setCaption: String? = null,
    // Defaults to the option's own watermark; callers may pass an explicit override.
    watermark: TileWatermark? = defaultWatermark(),
) = OptionTileSpec(
    icon = icon,
    name = displayName,
    subLine = subLine,
    isSet = isSet,
    isDisabled = isDisabled,
    onClick = onClick,
    badge = badge,
    setCaption = setCaption,
    watermark = watermark,
    helpTopic = helpTopic,
)

/**
 * TAG tile: the title becomes "Tags" when more than one tag is set; the sub-line shows
 * the first tag's name plus a count of the rest, or "None" when there are no tags.
 */
fun tagTile(
    tags: List<EventTag>,
    swatches: List<Color>,
    onClick: () -> Unit = {},
) = OptionTileSpec(
    icon = EventOption.TAG.icon,
    name = if (tags.size > 1) "Tags" else EventOption.TAG.displayName,
    subLine = tagsSubLine(tags),
    isSet = tags.isNotEmpty(),
    onClick = onClick,
    swatches = swatches,
    helpTopic = EventOption.TAG.helpTopic,
)

/**
 * The count excludes the first tag, which is shown by name. For example, tags Work, Gym and Home
 * give "Work +2".
 */
fun tagsSubLine(tags: List<EventTag>): String = when (tags.size) {
    0    -> "None"
    // The name shown is whichever tag comes first in the caller's list order.
    1    -> tags.first().name
    else -> "${tags.first().name} +${tags.size - 1}"
}
