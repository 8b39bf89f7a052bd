package com.ralrazo.feedback

/**
 * What a feedback report is built from.
 */
public data class ReportRequest(
    /** The report's id, if any. */
    public val id: String?,
    /** What the user says was happening, if given. */
    public val happening: String?,
    /** Which log lines count: only those since this time, in epoch milliseconds. */
    public val logsSinceEpochMillis: Long,
    /** The event the report is about, if any. */
    public val event: FeedbackEvent?,
    /** The known texts to redact from the report. */
    public val known: List<KnownText>,
    /** The model bundle version, if known. */
    public val modelBundleVersion: String?,
)
