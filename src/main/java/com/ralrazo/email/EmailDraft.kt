package com.ralrazo.email

/** A composed (unencrypted) email ready to hand off to the user's mail app. */
data class EmailDraft(
    val to: String,
    val subject: String,
    val body: String,
    val attachments: List<EmailAttachment> = emptyList(),
)
