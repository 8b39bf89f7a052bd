package com.ralrazo.sharing

/**
 * A map snapshot: the image's bytes, its media type and, if known, its
 * attribution.
 */
class MapSnapshotImage(
    /** The image bytes. */
    val bytes: ByteArray,

    /** The image's media type. */
    val mediaType: String,
    /** The attribution for the image, or null if there is none. */
    val attribution: String?,
)
