/*
 * Serializable feature record; missing geometry decodes as null, missing properties as defaults.
 */
package com.ralrazo.data.location

import kotlinx.serialization.Serializable

@Serializable
data class PhotonFeature(
    val geometry: PhotonGeometry? = null,
    val properties: PhotonProperties = PhotonProperties(),
)
