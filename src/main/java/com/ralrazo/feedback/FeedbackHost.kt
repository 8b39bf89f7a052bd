package com.ralrazo.feedback

import com.ralrazo.email.EmailComposer

/**
 * Drafts mail as an EmailComposer and also builds the reports it attaches.
 */
interface FeedbackHost : EmailComposer {
    /** Builds the report for the request; null when there is none. */
    suspend fun build(request: ReportRequest): BuiltReport?
}
