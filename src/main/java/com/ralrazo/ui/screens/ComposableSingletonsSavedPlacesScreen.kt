/*
 * Supplies two composable lambdas that draw SavedPlacesContent, one with three sample places and
 * one with none. Both use an edit callback that does nothing.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.SavedPlace

object `ComposableSingletons$SavedPlacesScreenKt` {
    /**
     * Each place has its own id string, a label and a Location made of an address and two
     * coordinates.
     */
    internal val savedPlacesPreview: @Composable () -> Unit = @Composable {
        SavedPlacesContent(
            listOf(
                SavedPlace("1", "Home", Location("10 Example Street, Sampletown, AB1 2CD", 51.53, -0.105)),
                SavedPlace("2", "Work", Location("1 Sample Plaza, Sampletown, AB3 4EF", 51.505, -0.019)),
                SavedPlace("3", "Vet", Location("Sample Vets, Main Street, Sampletown, AB5 6GH", 51.54, -0.102)),
            ),
            onEdit = {},
        )
    }

    /**
     * An empty list draws the state with no saved places.
     */
    internal val noSavedPlacesPreview: @Composable () -> Unit = @Composable {
        SavedPlacesContent(emptyList(), onEdit = {})
    }
}
