/*
 * Three levels of strictness, in declared order, for cutting words.
 */
package com.ralrazo.ui.calendar.title

enum class CutStrictness {
    Strict,
    IgnoreUniqueness,
    AnyLetter
}
