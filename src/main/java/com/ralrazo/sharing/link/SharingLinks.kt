package com.ralrazo.sharing.link

import com.ralrazo.link.CalenditeLink
import com.ralrazo.link.ScannedPayload
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode

/**
 * The sharing links: `<base>/pair#<code>` to join someone, `<base>/link#<code>` from a browser
 * asking to be linked, `<base>/unlock#<session>.<device>.<commitment>` from a browser asking to be
 * unlocked, and `<base>/invite#<invite>` for an invite left to open later.
 */
object SharingLinks : CalenditeLink.Reader {
    const val BASE = "https://app.example"

    /** The link a QR code carries for the invite code [code], as typed or displayed. */
    fun livePairingUrl(code: String): String = "$BASE/pair#${code.filterNot { it == '-' || it.isWhitespace() }}"

    override fun read(text: String): ScannedPayload? {
        if (!text.startsWith("$BASE/")) return null
        val path = text.removePrefix("$BASE/").substringBefore('#')
        val fragment = text.substringAfter('#', "")
        if (fragment.isEmpty()) return null
        return when (path) {
            "pair" -> code(fragment)?.let { ScannedCode.LivePairing(it) }
            "link" -> code(fragment)?.let { ScannedCode.BrowserLink(it) }
            "unlock" -> fragment.split('.').takeIf { parts -> parts.size == 3 && parts.all { it.isNotEmpty() } }
                ?.let { (session, device, commitment) -> ScannedCode.BrowserUnlock(session, device, commitment) }
            "invite" -> InviteLink.parse(fragment)?.let { ScannedCode.AsyncInvite(it) }
            else -> null
        }
    }

    private fun code(text: String): PairingCode? = runCatching { PairingCode.of(text) }.getOrNull()
}
