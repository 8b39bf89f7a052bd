package com.ralrazo.feedback

/**
 * The assembled report plus whether it is still being prepared.
 */
class ReportState(
    /** The report as built so far, or null when there is none yet. */
    val built: BuiltReport?,
    /** Whether the report is still being prepared. */
    val preparing: Boolean,
)
