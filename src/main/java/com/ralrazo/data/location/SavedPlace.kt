package com.ralrazo.data.location

import kotlinx.serialization.Serializable

/**
 * A user-saved place: its [id], the [name] shown to the user and the full [location].
 */
@Serializable
data class SavedPlace(
    val id: String,
    val name: String,
    val location: Location
)
