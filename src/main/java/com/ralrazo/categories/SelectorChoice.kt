package com.ralrazo.categories

/**
 * What the user did when offered a choice between categories.
 */
sealed interface SelectorChoice {
    /** The user picked one or more candidates. */
    data class Picked(val refs: List<CategoryRef>) : SelectorChoice

    /** The user dismissed the choice. */
    data object Dismissed : SelectorChoice
}
