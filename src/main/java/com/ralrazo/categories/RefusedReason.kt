package com.ralrazo.categories

/** Why a phrase resolved to a refusal rather than a category. */
enum class RefusedReason {
    /** The phrase is the inverse of being busy. */
    INVERSE_OF_BUSY,

    /** The phrase is negated. */
    NEGATED,

    /** The phrase names two people. */
    TWO_PEOPLE,
}
