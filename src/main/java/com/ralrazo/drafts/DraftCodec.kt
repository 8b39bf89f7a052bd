package com.ralrazo.drafts

import kotlinx.serialization.json.Json

/**
 * Serialises a [JourneySnapshot] to and from the text a [StoredDraft] keeps it in.
 *
 * The sealed type's discriminator is set explicitly to `journey`. `ignoreUnknownKeys` lets the
 * decoder skip fields it does not know.
 */
object DraftCodec {
  private val json = Json {
    ignoreUnknownKeys = true
    // This key is written into every stored payload; changing it leaves existing drafts
    // undecodable.
    classDiscriminator = "journey"
  }

  fun encode(journey: JourneySnapshot): String =
    json.encodeToString(JourneySnapshot.serializer(), journey)

  /** Null when the payload cannot be decoded. */
  fun decode(payload: String): JourneySnapshot? = runCatching {
    // Any failure, including an unknown journey type, yields null instead of throwing.
    json.decodeFromString(JourneySnapshot.serializer(), payload)
  }.getOrNull()
}
