package com.ralrazo.categories

/** Stores partner display names. */
interface PartnerNameStore {
    suspend fun all(): List<PartnerName>
    suspend fun save(name: PartnerName)
    /**
     * Takes a display name, not the member id names are keyed by.
     */
    suspend fun remove(name: String)
}
