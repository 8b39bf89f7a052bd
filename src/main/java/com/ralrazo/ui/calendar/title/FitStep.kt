package com.ralrazo.ui.calendar.title

/** Which step of the fitting ladder a title needed in order to fit. */
enum class FitStep {
    /** Whole words at the base size. */
    Whole,
    /** Whole words at a smaller size. */
    Shrunk,
    Widened,
    /** Last resort: words are cut. */
    Cut
}
