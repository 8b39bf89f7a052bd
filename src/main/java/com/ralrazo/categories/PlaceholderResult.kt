package com.ralrazo.categories

/**
 * The overall outcome of resolving the placeholders in a DSL string.
 *
 * - [Rewritten]: the resulting DSL.
 * - [Unresolved]: at least one placeholder could not be resolved. [unresolved] lists
 *   those outcomes; [dsl] is the accompanying DSL.
 */
sealed class PlaceholderResult {

    data class Rewritten(val dsl: String) : PlaceholderResult()

    /**
     * Carries the DSL as well, so callers get it back together with the unresolved outcomes.
     */
    data class Unresolved(
        val dsl: String,
        val unresolved: List<Result>,
    ) : PlaceholderResult()
}
