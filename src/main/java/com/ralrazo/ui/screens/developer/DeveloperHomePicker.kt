/*
 * Shows the saved home place on a developer screen and lets the user pick or clear it through
 * AddressPicker, with a caption saying whether sunrise and sunset can be worked out. The public
 * overload reads the store from LocalSavedPlaces, and the internal one takes it directly. The
 * internal one reads home once per composition, writes back through setHome and delete, and takes
 * its caption from the home location's coordinates.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.ui.screens.AddressPicker

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Takes the saved-places store from the composition local, so callers pass only the repository.
 */
@Composable
fun DeveloperHomePicker(repository: EventRepository?, modifier: Modifier = Modifier) =
    DeveloperHomePicker(LocalSavedPlaces.current, repository, modifier)

@Composable
internal fun DeveloperHomePicker(
    savedPlaces: SavedPlacesStore,
    repository: EventRepository?,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val home = savedPlaces.home
    Column(modifier) {
        Text(
            "HOME", color = colors.muted, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        AddressPicker(
            initial = home?.location,
            repository = repository,
            onPick = savedPlaces::setHome,
            onClear = { home?.let { savedPlaces.delete(it.id) } },
        )
        Spacer(Modifier.height(6.dp))
        // Uses the no-home message when the home, its location or its geo is null.
        Text(
            home?.location?.geo?.let {
                "Sunrise and sunset are worked out for ${it.latitude}, ${it.longitude}."
            } ?: "No home set: sunrise and sunset need one, or a location on the event.",
            color = colors.muted, fontSize = 12.sp,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DeveloperHomePicker_Preview() {
    // Provides the light sand palette, because the picker reads its colors from
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        DeveloperHomePicker(repository = null)
    }
}
