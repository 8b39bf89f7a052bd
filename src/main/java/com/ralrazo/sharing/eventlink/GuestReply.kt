package com.ralrazo.sharing.eventlink

/** What the host reads on the sheet: the guest's answer, or the absence of one, in words. */
enum class GuestReply(val words: String) {
    GOING("Going"),
    /**
     * Text is escaped on output, so the apostrophe prints as &#39;.
     */
    CANT_MAKE_IT("Can't Make It"),
    NO_REPLY("No reply yet"),
    NOT_SENT("Invite not sent")
}
