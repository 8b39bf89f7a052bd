/*
 * Turns scanned text that is an event link into a payload carrying the parsed link and a fixed
 * description of the invite; any other text reads as null.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.link.CalenditeLink
import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload

/** Recognises event links, `<base>#<rid>.<secret>`, in scanned codes. */
object EventLinks : CalenditeLink.Reader {

    /** A scanned event link. */
    data class Scanned(val link: EventShareLink) : ScannedPayload {
        override val outcome = ScanOutcome(
            icon = ScanIcon.MAIL,
            title = "An Invite",
            what = "Someone has invited you to an event.",
            consequenceIcon = ScanIcon.SCHEDULE,
            consequence = "Opening it shows the event. Nothing goes on your calendar until you answer.",
            confirm = "Open Invite",
        )
    }

    override fun read(text: String): ScannedPayload? {
        // The prefix must be BASE followed by '#'; whatever follows the first '#' must parse as 22
        // base64url characters, a dot, then 64 lowercase hex characters, or the result is null.
        if (!text.startsWith("${EventShareLink.BASE}#")) return null
        return EventShareLink.parse(text.substringAfter('#'))?.let { Scanned(it) }
    }
}
