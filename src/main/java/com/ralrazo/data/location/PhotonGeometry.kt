/*
 * Serializable geometry holding a coordinate list, empty when the field is absent.
 */
package com.ralrazo.data.location

import kotlinx.serialization.Serializable

@Serializable
data class PhotonGeometry(
    val coordinates: List<Double> = emptyList(),
)
