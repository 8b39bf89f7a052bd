package com.ralrazo.sharing.eventlink

/**
 * An event link as it travels: the piece after the `#` of the shared URL is `<rid>.<secret>`,
 * [rid] naming the sealed event on the relay (22 base64url characters) and [secret] opening it
 * (64 hex characters).
 */
data class EventShareLink(val rid: String, val secret: String) {
    /** The piece after the `#`. */
    val fragment: String get() = "$rid.$secret"

    /** The whole link. */
    fun url(): String = "$BASE#$fragment"

    companion object {
        /** Where event links point. */
        const val BASE = "https://app.example/e"

        private val RID = Regex("[A-Za-z0-9_-]{22}")
        private val SECRET = Regex("[0-9a-f]{64}")

        /** The link in [fragment], or null when it is not one. */
        fun parse(fragment: String): EventShareLink? {
            val parts = fragment.trim().split('.')
            if (parts.size != 2 || !RID.matches(parts[0]) || !SECRET.matches(parts[1])) return null
            return EventShareLink(parts[0], parts[1])
        }
    }
}
