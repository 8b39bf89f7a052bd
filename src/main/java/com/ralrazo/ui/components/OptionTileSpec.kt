package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color
import com.ralrazo.data.location.Location
import org.jetbrains.compose.resources.DrawableResource

/**
 * One tile in the options grid.
 */
data class OptionTileSpec(
    val icon: DrawableResource,
    val name: String,
    val subLine: String,
    val isSet: Boolean = false,
    val isDisabled: Boolean = false,
    val onClick: () -> Unit = {},
    val swatches: List<Color> = emptyList(),
    val badge: String? = null,
    val setCaption: String? = null,
    val watermark: TileWatermark? = null,
    val initials: List<String> = emptyList(),
    val map: Location? = null,
    val helpTopic: String? = null,
    val helpConditions: Set<String> = emptySet(),
)
