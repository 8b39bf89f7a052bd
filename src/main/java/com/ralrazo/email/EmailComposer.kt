package com.ralrazo.email

/**
 * Opens a new unencrypted email pre-filled from an [EmailDraft].
 */
interface EmailComposer {

    /**
     * Hands [draft] to the platform's mail client. Returns [EmailResult.OPENED]
     * if the client was handed the draft, or [EmailResult.NO_EMAIL_APP] if
     * there's no way to open mail here.
     */
    fun compose(draft: EmailDraft): EmailResult

    /**
     * Opens the platform's share sheet with [draft]'s subject/body/attachments.
     */
    fun share(draft: EmailDraft)
}
