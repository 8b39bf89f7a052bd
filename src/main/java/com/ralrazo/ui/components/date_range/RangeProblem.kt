package com.ralrazo.ui.components.date_range

/**
 * Why a typed keystroke was refused.
 */
enum class RangeProblem(val message: String) {
    /** The end field can't finish before the start. */
    EndBeforeStart("The end can't be before the start"),

    /** The typed day, month and year don't form a real date. */
    NoSuchDate("That date doesn't exist"),
}
