/*
 * Top-level Photon reply; a missing features key decodes as empty.
 */
package com.ralrazo.data.location

import kotlinx.serialization.Serializable

@Serializable
data class PhotonResponse(
    val features: List<PhotonFeature> = emptyList(),
)
