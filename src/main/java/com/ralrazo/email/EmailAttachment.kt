package com.ralrazo.email

/**
 * One file attached to an outgoing [EmailDraft]. [path] locates the file,
 * [name] is the filename shown to the recipient, and [mimeType] tells the
 * mail app the kind of file being attached.
 */
data class EmailAttachment(
    val path: String,
    val name: String,
    val mimeType: String,
)
