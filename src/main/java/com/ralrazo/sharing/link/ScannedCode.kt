package com.ralrazo.sharing.link

import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode

/** The sharing codes a scan can find. */
sealed class ScannedCode : ScannedPayload {

    /** Someone's invite code, shown on their screen to be joined now. */
    data class LivePairing(val code: PairingCode) : ScannedCode() {
        override val outcome = ScanOutcome(
            icon = ScanIcon.PERSON_ADD,
            title = "Join A Shared Calendar",
            what = "This is someone's invite code. Joining lets the two of you see each other's events.",
            consequenceIcon = ScanIcon.INFO,
            consequence = "You will both be shown the same safety numbers to compare before anything is shared.",
            confirm = "Join",
        )
    }

    /** A web browser's page asking to be linked to this calendar. */
    data class BrowserLink(val code: PairingCode) : ScannedCode() {
        override val outcome = ScanOutcome(
            icon = ScanIcon.COMPUTER,
            title = "Link A Web Browser",
            what = "A web browser is asking to show your calendar.",
            consequenceIcon = ScanIcon.INFO,
            consequence = "Only link a browser you are using yourself. You can unlink it at any time.",
            confirm = "Link Browser",
        )
    }

    /** A linked browser asking to be unlocked again: its session, its device and its key's commitment. */
    data class BrowserUnlock(val sessionId: String, val deviceId: String, val commitment: String) : ScannedCode() {
        override val outcome = ScanOutcome(
            icon = ScanIcon.COMPUTER,
            title = "Unlock A Web Browser",
            what = "A browser you linked is asking to be unlocked.",
            consequenceIcon = ScanIcon.INFO,
            consequence = "It will show your calendar again until it is locked.",
            confirm = "Unlock",
        )
    }

    /** An invite left to be opened later. */
    data class AsyncInvite(val link: InviteLink) : ScannedCode() {
        override val outcome = ScanOutcome(
            icon = ScanIcon.MAIL,
            title = "An Invite To Share",
            what = "This invite was left for you to join a shared calendar.",
            consequenceIcon = ScanIcon.SCHEDULE,
            consequence = "It is opened the next time the person who sent it is online.",
            confirm = null,
        )
    }
}
