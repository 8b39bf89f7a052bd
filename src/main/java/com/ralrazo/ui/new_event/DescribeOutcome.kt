package com.ralrazo.ui.new_event

/** How [describeIt] ended. */
sealed class DescribeOutcome {
    /** The phrase read; fill the form with it. */
    data class Parsed(val form: NewEventFormState) : DescribeOutcome()

    /**
     * The phrase read, but the hour wasn't said; ask which hour was meant.
     */
    data class AskHour(
        val phrase: String,
        /** The words as said. */
        val said: String,
        /** The hours offered to choose between. */
        val answers: List<HourAnswer>,
    ) : DescribeOutcome()

    /** Nothing could be read from the phrase. */
    data object NothingFound : DescribeOutcome()
}
