/*
 * Holds two composable lambdas that draw the location detail cards with one fixed sample venue
 * location, so preview code can show each card without building its own data.
 */
package com.ralrazo.ui.screens.base_event.location

import androidx.compose.runtime.Composable
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.LocationLayer

/** Shared preview content for the location detail cards. */
object ComposableSingletonsLocationDetailCards {
    /**
     * The trailing lambda is empty, so the row's callback does nothing when the preview is shown.
     */
    internal val locationValueRowPreview: @Composable () -> Unit = {
        LocationValueRow(
            Location(
                name = "Round Foundry Media Centre, Foundry Street, Leeds",
                latitude = 53.794,
                longitude = -1.551,
                layer = LocationLayer.VENUE,
            ),
        ) {}
    }

    /**
     * Uses the same sample location as the row preview; onClick is a no-op, so a tap has no
     * effect.
     */
    internal val locationMapCardPreview: @Composable () -> Unit = {
        LocationMapCard(
            Location(
                name = "Round Foundry Media Centre, Foundry Street, Leeds",
                latitude = 53.794,
                longitude = -1.551,
                layer = LocationLayer.VENUE,
            ),
            onClick = {},
        )
    }
}
