package com.ralrazo.about

import com.ralrazo.update.AppVersion
import com.ralrazo.update.displayVersion

/** The app's own external links. */
object CalenditeLinks {
    const val WEBSITE = "https://app.example"
    const val DOCUMENTATION = "https://app.example/docs/index.html"
    const val PRIVACY = "https://app.example/docs/privacy/what-leaves-your-device.html"

    const val FEEDBACK_ADDRESS = "feedback@app.example"

    /**
     * A `mailto:` address that opens the system mail composer, addressed to the feedback inbox,
     * with a pre-filled subject and body. Nothing is transmitted until the user sends.
     *
     * The body carries the version, build, and platform, and the language model version when one
     * is given.
     */
    fun feedbackMailto(
        version: AppVersion,
        platform: String,
        modelBundleVersion: String? = null,
    ): String {
        val subject = "Calendite feedback"
        val context = buildList {
            add("Version: ${displayVersion(version.name)} (${version.code})")
            add("Platform: $platform")
            if (modelBundleVersion != null) add("Language model: $modelBundleVersion")
        }
        val body = buildString {
            appendLine("What happened, and what you expected instead:")
            // The two blank lines leave room for the user's reply above the separator.
            appendLine()
            appendLine()
            appendLine("---")
            append(context.joinToString("\n"))
        }
        // Subject and body are fully encoded, so spaces become %20 rather than "+" and newlines
        // become %0A. A raw "&" or line break would split the query.
        return "mailto:$FEEDBACK_ADDRESS" +
            "?subject=${percentEncode(subject)}&body=${percentEncode(body)}"
    }

    /** Percent-encodes the UTF-8 bytes of [value], leaving only unreserved ASCII characters as they are. */
    internal fun percentEncode(value: String): String {
        val unreserved = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"
        val sb = StringBuilder()
        for (b in value.encodeToByteArray()) {
            val c = b.toInt().toChar()
            if (b >= 0 && c in unreserved) sb.append(c) else {
                sb.append('%')
                // Bytes above 0x7F are negative, and shifting sign-extends them, so both nibbles
                // are masked. Byte 0xC3 is -61, and -61 shr 4 is -4, which masks to 0xC. "é"
                // therefore becomes "%C3%A9".
                sb.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xF])
                sb.append("0123456789ABCDEF"[b.toInt() and 0xF])
            }
        }
        return sb.toString()
    }
}
