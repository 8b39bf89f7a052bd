package com.ralrazo.data.location

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The properties of one Photon (GeoJSON) feature, as far as the app reads them. Every field is
 * optional in a response, so each decodes as null when missing.
 */
@Serializable
data class PhotonProperties(
    val name: String? = null,
    /** The feature's type ("house", "street", "city", …). */
    val type: String? = null,
    val housenumber: String? = null,
    val street: String? = null,
    val postcode: String? = null,
    val city: String? = null,
    val locality: String? = null,
    val district: String? = null,
    val country: String? = null,
    /** The OpenStreetMap key of the feature ("amenity", "highway", …). */
    @SerialName("osm_key") val osmKey: String? = null,
    /** The OpenStreetMap id of the feature. */
    @SerialName("osm_id") val osmId: Long? = null,
)
