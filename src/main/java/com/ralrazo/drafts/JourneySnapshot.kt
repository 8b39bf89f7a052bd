package com.ralrazo.drafts

import kotlinx.serialization.Serializable

/**
 * Union of journey snapshots: `event` and `group`.
 *
 * Default type discriminator: kotlinx.serialization writes
 * `"type": "<@SerialName>"` next to the fields.
 */
@Serializable
sealed interface JourneySnapshot
