/*
 * Draws a map pin centred on a themed box as a placeholder, and maps each location layer to a
 * default zoom. Narrower layers get higher zoom: house and venue 16, street 15, other 14, locality
 * 12.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.map_pin

import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.LocationLayer

import org.jetbrains.compose.resources.painterResource

/** Static-placeholder stand-in for the live map: a map pin centred on the surface colour. */
@Composable
internal fun MapPreviewPlaceholder(modifier: Modifier) {
    // The colours are read from the composition local, so the placeholder follows the calendar
    // palette of the enclosing theme.
    val colors = LocalCalendarColors.current
    // The caller's modifier decides the size; the box only adds the background and centring.
    Box(modifier.background(colors.surface2), contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(Res.drawable.map_pin),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = colors.accent,
        )
    }
}

/** Default zoom per supported layer — widest for localities. */
internal fun zoomForLayer(layer: LocationLayer): Double =
    when (layer) {
        // The when has no else branch, so any new LocationLayer value must get a zoom here before
        // the code compiles.
        LocationLayer.HOUSE, LocationLayer.VENUE -> 16.0
        LocationLayer.STREET -> 15.0
        LocationLayer.OTHER -> 14.0
        LocationLayer.LOCALITY -> 12.0
    }
