// Stands in for the outside layered-encryption library's asynchronous invite link: the key an
// invite was sealed for, its public face, its suite and an optional short code.
package org.layeredencryption.invite

import kotlin.io.encoding.Base64
import org.layeredencryption.suite.SuiteId

/** An invite left for someone to open later, as its link carries it. */
class InviteLink(
    val keyB64: ByteArray,
    val faceB64: ByteArray,
    val suite: SuiteId,
    val shortcodeB64: ByteArray?,
) {
    /** The link's fragment: suite, key, face and short code, base64url, dot-separated. */
    fun fragment(): String = listOfNotNull(suite.id, b64(keyB64), b64(faceB64), shortcodeB64?.let(::b64)).joinToString(".")

    companion object {
        private val codec = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

        private fun b64(bytes: ByteArray) = codec.encode(bytes)

        /** Reads a [fragment]; null when it is not an invite link's. */
        fun parse(fragment: String): InviteLink? = runCatching {
            val parts = fragment.split('.')
            if (parts.size !in 3..4) return null
            val suite = SuiteId.of(parts[0]) ?: return null
            InviteLink(codec.decode(parts[1]), codec.decode(parts[2]), suite, parts.getOrNull(3)?.let { codec.decode(it) })
        }.getOrNull()
    }
}
