package com.ralrazo.entitlements

import com.ralrazo.securestorage.platformSecretStore
import com.ralrazo.tokens.Grant
import com.ralrazo.tokens.GrantReader
import com.ralrazo.tokens.GrantStore
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.layeredencryption.platformCryptoProvider

/**
 * Redeems and holds signed grant codes.
 *
 * [redeem] verifies + stores a code, then refreshes [AppTier] so the tier is
 * re-derived. [held] exposes the active grant.
 *
 * [publicKey] is the raw Ed25519 public key used to verify grant signatures.
 */
object Grants {

    /**
     * Every store() call reads this value, so reassigning it changes which signatures verify on
     * the next redeem or held.
     */
    var publicKey: ByteArray =
        Base64.decode("LPp2/F1hfEkSFCa+tkP9IaDI/wxQirc2J/KGGE0RCDo=")

    /** The currently held grant, or null (also on any failure). */
    fun held(): Grant? = kotlin.runCatching { store().held() }.getOrNull()

    /**
     * Verifies [code] and stores it as the held grant, refreshing [AppTier] on
     * success. Returns the granted [Grant], or null on failure.
     */
    fun redeem(code: String): Grant? =
        kotlin.runCatching { store().redeem(code)?.also { AppTier.refresh() } }.getOrNull()

    /** Drops the held grant and refreshes [AppTier]. */
    fun forget() {
        kotlin.runCatching { store().forget() }
        // The refresh runs even if forget throws, so the tier is re-derived from whatever grant
        // the store still holds.
        AppTier.refresh()
    }

    /** The held grant code, or null when none is held. */
    fun heldCode(): String? = kotlin.runCatching { store().heldCode() }.getOrNull()

    /** The underlying [GrantStore]. */
    fun source(): GrantStore = store()

    // Grant store backed by the platform secret store; dates are compared as UTC ISO dates.
    private fun store(): GrantStore = GrantStore(
        backend = platformSecretStore(),
        reader = GrantReader(publicKey) { key, message, sig ->
            platformCryptoProvider().ed25519Verify(key, message, sig)
        },
        todayIso = { Clock.System.now().toLocalDateTime(TimeZone.UTC).date.toString() },
    )
}
