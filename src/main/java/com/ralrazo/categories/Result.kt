package com.ralrazo.categories

/**
 * Outcome of resolving one placeholder.
 *
 * - [Resolved]: a single matching category.
 * - [Ambiguous]: several plausible matches, or a cross-store tie.
 * - [NotFound]: no acceptable match; [verbatim] flags a phrase taken verbatim.
 * - [NotAPartner]: the phrase does not name a partner.
 * - [Refused]: the phrase was refused for the given [RefusedReason].
 */
sealed class Result {

    /** A single resolved category. */
    data class Resolved(val ref: CategoryRef) : Result()

    /** Scored candidates that could not be narrowed down to one. */
    data class Ambiguous(
        val quotedPhrase: String,
        val candidates: List<Pair<CategoryRef, Float>>,
        val crossStoreTie: Boolean,
    ) : Result()

    /** No usable match for the phrase. */
    data class NotFound(val quotedPhrase: String, val verbatim: Boolean) : Result()

    /** The [word] in the phrase is not a partner. */
    data class NotAPartner(val quotedPhrase: String, val word: String) : Result()

    /** A phrase refused for the given [reason]. */
    data class Refused(val quotedPhrase: String, val reason: RefusedReason) : Result()
}
