package com.ralrazo.navigation

/**
 * A shareable reference to one event: `nice-title?XXXXXXX`.
 *
 * The **title** slug makes links read well; the **`?token`** tells apart events with the same
 * title (the token is deterministic in the event id, so every device builds the same link).
 */
public data class EventLink(val titleSlug: String, val token: String?) {

    /** The address segment: the title slug (or [UNTITLED]), then `?` and the token if there is one. */
    public val segment: String
        get() = (if (titleSlug.isBlank()) UNTITLED else titleSlug) + (token?.let { "$TOKEN_MARK$it" } ?: "")

    public companion object {
        public const val UNTITLED: String = "event"
        public const val TOKEN_LENGTH: Int = 7
        /** Separates the (readable) title slug from the (unique) token. */
        public const val TOKEN_MARK: Char = '?'

        /** Builds a link for the event with primary [id] and display [title]. */
        public fun of(id: String, title: String): EventLink = EventLink(titleSlug(title), token(id))

        /**
         * The stable [TOKEN_LENGTH]-char user-code for an event [id]: a Base36 encoding of an FNV-1a
         * hash, zero-padded (so a small hash can't fall short), taking the trailing characters (always
         * `[0-9a-z]`), so it can never contain the [TOKEN_MARK] separator.
         */
        public fun token(id: String): String {
            // The 64-bit offset basis reinterpreted as a signed Long; the multiply wraps mod 2^64
            // exactly as the unsigned one would.
            var h = 0xcbf29ce484222325uL.toLong()           // FNV-1a
            for (b in id.encodeToByteArray()) {
                // Masking undoes Byte's sign extension, so bytes of 0x80 and above don't flip the
                // high bits.
                h = h xor (b.toLong() and 0xff)
                h *= 0x100000001b3L
            }
            // Drop the low 28 bits (7 × 4); the remaining 36 bits fit in 7 Base36 digits. Pad left to [TOKEN_LENGTH] before taking the tail.
            return (h ushr (TOKEN_LENGTH * 4)).toString(36).padStart(TOKEN_LENGTH, '0').takeLast(TOKEN_LENGTH)
        }

        /** A readable, URL-safe slug from a title (best effort — the token is what's unique). */
        public fun titleSlug(title: String): String =
            title.lowercase()
                .map { if (it.isLetterOrDigit()) it else '-' }
                .joinToString("")
                .split('-').filter { it.isNotEmpty() }.joinToString("-")

        /** Parses a [segment] back into its parts (token lower-cased, blank token as `null`). */
        public fun parse(segment: String): EventLink {
            // With no mark the whole segment is the title part.
            val marked = segment.substringBefore(TOKEN_MARK)
            // Re-slugging normalises case and punctuation, so hand-typed titles still match.
            val slug = titleSlug(marked)
            // No mark gives an empty token, which becomes null.
            val token = segment.substringAfter(TOKEN_MARK, "").trim().lowercase()
            return EventLink(slug, token.ifBlank { null })
        }

        // The same lower-case Base36 alphabet and length that token() produces.
        public fun looksLikeToken(text: String): Boolean =
            text.length == TOKEN_LENGTH && text.all { it in '0'..'9' || it in 'a'..'z' }
    }
}
