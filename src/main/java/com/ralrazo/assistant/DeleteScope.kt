package com.ralrazo.assistant

/**
 * How far a deletion of a recurring event reaches.
 */
enum class DeleteScope {
    /** One occurrence of a recurring series. */
    ThisOccurrence,
    /** The whole series, including its versions. */
    WholeSeries,
    /** The series, while keeping its versions. */
    SeriesKeepingVariants,
    /** Decline: deletes nothing. */
    Cancel,
}
