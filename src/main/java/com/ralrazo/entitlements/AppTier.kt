package com.ralrazo.entitlements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SharingStores
import org.layeredencryption.platformCryptoProvider

/**
 * App-wide access tier. Holds the current effective [Tier] as reactive state so
 * Compose UI recomposes the moment it changes.
 *
 * The tier is stored in the [SharedCalendarStore]; this object resolves it from that
 * store and from the held grant ([Grants.held]), caches the result, and can write a
 * new tier through [set].
 */
object AppTier {

    /** Cached tier: null until [current] first resolves it, or after [refresh]. */
    private var cached by mutableStateOf<Tier?>(null)

    /** The current effective tier, resolved on first access and cached until
     *  [set] or [refresh]. */
    fun current(): Tier = cached ?: read().also { cached = it }

    /** Sets the in-memory tier and writes it to the store. A failing store write
     *  is ignored. */
    fun set(tier: Tier) {
        // The in-memory tier is set before the write, so the UI shows the new tier even when the
        // store write fails.
        cached = tier
        // After a failed write, the next refresh re-derives the tier from the store, so the set
        // tier can be lost.
        runCatching { store().setSharingTier(tier) }
    }

    /** Drops the in-memory cache so the next [current] call re-derives the tier from
     *  the store. */
    fun refresh() { cached = null }

    // The tier is the highest of the stored tier, the shared-calendar tier
    // (shared with a person ⇒ Duo) and the tier of the held grant. Falls back to Free
    // if reading fails.
    private fun read(): Tier = runCatching {
        val s = store()
        // atLeast keeps the higher tier, so a lower stored tier never hides a person-shared
        // calendar or a held grant.
        s.sharingTier().atLeast(sharedCalendarTier(s))
            .atLeast(Grants.held()?.tier ?: Tier.Free)
    }.getOrDefault(Tier.Free)

    /** A calendar shared with a person grants Duo; otherwise Free. */
    private fun sharedCalendarTier(store: SharedCalendarStore): Tier =
        if (store.sharesWithAPerson()) Tier.Duo else Tier.Free

    /**
     * Each call builds a fresh store from the platform crypto provider; nothing is cached here.
     */
    private fun store(): SharedCalendarStore = SharingStores.people(platformCryptoProvider())
}
