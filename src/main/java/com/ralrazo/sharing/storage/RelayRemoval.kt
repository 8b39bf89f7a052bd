package com.ralrazo.sharing.storage

import kotlinx.serialization.Serializable

/**
 * This install was taken off the shared calendar by the relay, at [at]: whether its notice was
 * seen, and whether a rejoin was asked for since.
 */
@Serializable
data class RelayRemoval(
    val at: Long,
    val noticeSeen: Boolean = false,
    val rejoinRequested: Boolean = false,
)

/** What this install knows of a device it linked: when, its unlocks (newest first), its install id. */
@Serializable
data class LinkedDeviceNote(
    val linkedAtMillis: Long? = null,
    val unlocks: List<Long> = emptyList(),
    val installId: String? = null,
)
