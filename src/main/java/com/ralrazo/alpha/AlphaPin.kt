package com.ralrazo.alpha

import org.layeredencryption.platformCryptoProvider

/**
 * Verifies an entered code against the stored salted SHA-256 hash of the alpha access code.
 */
object AlphaPin {
  /** `"<salt hex>:<sha-256 hash hex>"`. */
  private const val ACCESS_CODE_HASH =
    "a7de3f9e6eec4378bb489d3b6dad0be5:" +
      "431f07bf3676b43d21d503d9df18ab7cf996b3e93b6abaa9c6e5c73696811d01"

  /**
   * True when [code] is the access code. SHA-256(salt ‖ code) via the platform crypto provider —
   * one-way, not reversible. The comparison is not constant-time. A malformed (non-hex)
   * [ACCESS_CODE_HASH] fails closed.
   */
  fun isAccessCode(code: String): Boolean = matches(code, ACCESS_CODE_HASH)

  /** [isAccessCode] against an explicit `"<salt hex>:<hash hex>"` [stored]. */
  internal fun matches(code: String, stored: String): Boolean {
    val parts = stored.split(":")
    if (parts.size != 2) return false
    val salt = runCatching { parts[0].hexToByteArray() }.getOrNull() ?: return false
    // Salt bytes come before the UTF-8 code bytes; reversing the order gives a different digest.
    val digest = platformCryptoProvider().sha256(salt + code.encodeToByteArray())
    // toHexString emits lowercase hex, so the stored hash must be lowercase to ever match.
    return digest.toHexString() == parts[1]
  }
}
