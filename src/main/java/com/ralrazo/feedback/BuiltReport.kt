/*
 * Holds a finished report, its logs and attachment, and labels its total size.
 */
package com.ralrazo.feedback

import com.ralrazo.email.EmailAttachment

data class BuiltReport(
    val id: String,
    val report: String,
    val logs: String,
    val logCount: Int,
    val attachment: EmailAttachment,
    val sizeBytes: Long
) {
    val sizeLabel: String
        get() {
            // Rounds up to whole KB, minimum 1: 1025 bytes gives 2; 0 bytes gives 1.
            val kiloBytes = (sizeBytes + KILOBYTE - 1)
                .div(KILOBYTE)
                .coerceAtLeast(1)
            return "2 files, $kiloBytes KB"
        }

    private companion object {
        const val KILOBYTE = 1024L
    }
}
