/*
 * Tests the rules around sharing. It covers how a request sent to a linked phone is staged over
 * time and how publishing through the phone lays chosen invites over what the phone sent. It also
 * covers how answers and struck dates become calendar copies, how app links parse back, how a
 * stored sync server is read, and how note templates and invite costs are worked out.
 * LinkedInvites holds one global link. Tests that need a phone set it to a FakePhone, and it is
 * cleared after every test.
 */
package com.ralrazo.sharing

import com.ralrazo.link.CalenditeLink
import com.ralrazo.sharing.eventlink.CollectedReply
import com.ralrazo.sharing.eventlink.EventLinks
import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteCost
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.InviteNotes
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.sharing.eventlink.PublishedTiming
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.PlusOnePlace
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.sharing.sync.AskedOfPhone
import com.ralrazo.sharing.sync.InviteAnswer
import com.ralrazo.sharing.sync.InviteRequest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.datetime.TimeZone
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.platformCryptoProvider

class SharingRulesTest {

    /**
     * Every stage check uses this request. Its at of 1_000 is the time that all the delays below
     * are measured from.
     */
    private val request = InviteRequest("r1", "ev", "publish", at = 1_000)

    @Test
    fun `a phone request's stage follows its answer first, then how far it got and for how long`() {
        // Wraps the request with an optional answer and keeps only the stage from the result.
        fun stage(delivery: Delivery, now: Long, answer: InviteAnswer? = null) =
            phoneStage(AskedOfPhone(request, answer), delivery, now).stage
        // An answer outranks delivery state: a worked answer gives DONE even though a failure is
        // recorded, and a failed answer gives FAILED.
        assertEquals(PhoneStage.DONE, stage(Delivery(failedAt = 2_000), 2_000, InviteAnswer(worked = true, at = 1_500)))
        assertEquals(PhoneStage.FAILED, stage(Delivery(), 2_000, InviteAnswer(worked = false, note = "no", at = 1_500)))
        // Sent and collected but unanswered, a request is WORKING up to 91_000, that is 90_000 ms
        // after the request, and NOT_FINISHED one ms later.
        assertEquals(PhoneStage.WORKING, stage(Delivery(sentThrough = 1_000, collectedThrough = 1_000), 91_000))
        assertEquals(PhoneStage.NOT_FINISHED, stage(Delivery(sentThrough = 1_000, collectedThrough = 1_000), 91_001))
        // Sent but never collected, the request shows NOT_COLLECTED by 46_001, that is 45_001 ms
        // after it was made.
        assertEquals(PhoneStage.NOT_COLLECTED, stage(Delivery(sentThrough = 1_000), 46_001))
        // A failure at or after the request's time shows OFFLINE. One at 999, before the request,
        // is ignored and the request is still SENDING.
        assertEquals(PhoneStage.OFFLINE, stage(Delivery(failedAt = 1_000), 2_000))
        assertEquals(PhoneStage.SENDING, stage(Delivery(failedAt = 999), 2_000))
    }

    /**
     * Stands in for the linked phone. It returns the events it was built with, records each
     * request it is asked, drops requests by id on forget, and reports every request as WAITING.
     */
    private class FakePhone(var sent: List<SharedEvent>) : LinkedInvites.Link {
        val asked = mutableListOf<InviteRequest>()
        override fun invites() = sent
        override fun ask(request: InviteRequest) { asked += request }
        override fun forget(requestId: String) { asked.removeAll { it.id == requestId } }
        override fun requests() = asked.map { PhoneRequest(it, PhoneStage.WAITING) }
    }

    @AfterTest
    fun unlink() {
        LinkedInvites.link = null
    }

    @Test
    fun `publishing through the phone lays the chosen invites over what it sent, keeping links and places`() {
        val link = LinkRecord("AAAAAAAAAAAAAAAAAAAAAA", "a".repeat(64), "f")
        // p1 will be kept by the choices and carries a link and one plus-one place. p2 will be
        // left out.
        val kept = Invite("p1", "Priya", link = link, plusOnes = 1, places = listOf(PlusOnePlace(1, listOf(link))))
        val dropped = Invite("p2", "Tom", link = link)
        val phone = FakePhone(listOf(SharedEvent("ev", invites = listOf(kept, dropped))))
        LinkedInvites.link = phone

        // The drafts rename p1, drop p2 and add p3 with two plus-ones, alongside an open capacity
        // of 5.
        val choices = InviteChoices(
            ShareOptions(from = "Sam"),
            listOf(InviteDraft("p1", "Priya S", plusOnes = 1), InviteDraft("p3", "Mei", plusOnes = 2)),
            anyoneCapacity = 5,
        )
        val shown = LinkedInvites.publish("ev", choices)

        // Publishing sends exactly one request to the phone, with the action "publish".
        assertEquals("publish", phone.asked.single().action)
        // The invites come back in draft order, and the dropped invite no longer appears.
        assertEquals(listOf("p1", "p3"), shown.invites.map { it.id })
        assertEquals("Priya S", shown.invites[0].name)
        // Renaming does not cost the kept invite its existing link.
        assertEquals(link, shown.invites[0].link)
        // The new invite gets one place per plus-one, numbered from 1, and its link is not yet
        // published.
        assertEquals(listOf(1, 2), shown.invites[1].places.map { it.slot })
        assertEquals(false, shown.invites[1].link.isPublished)
        assertEquals(5, shown.anyone?.capacity)
        assertEquals("Sam", shown.options.from)
    }

    @Test
    fun `asking an unlinked phone fails, and a retry of nothing linked does nothing`() {
        // Asking with no phone linked throws IllegalStateException. A retry with nothing linked
        // returns quietly, and no shared event is found.
        assertFailsWith<IllegalStateException> { LinkedInvites.withdraw("ev") }
        LinkedInvites.retry(PhoneRequest(request, PhoneStage.FAILED))
        assertNull(LinkedInvites.sharedEventFor("ev"))
    }

    @Test
    fun `an answer names the dates it is an exception for`() {
        // The dates listed on an answer are the exceptions to it.
        val reply = CollectedReply("r", CollectedReply.ANSWER, answer = "GOING", dates = listOf("2026-03-05"))
        val invite = Invite("p", "P", link = LinkRecord("", "", "", replies = listOf(reply)))
        // With no date, or on a date not listed, the given answer holds. On a listed date it reads
        // as CANT_MAKE_IT.
        assertEquals("GOING", invite.answerOn(null))
        assertEquals("GOING", invite.answerOn("2026-03-12"))
        assertEquals("CANT_MAKE_IT", invite.answerOn("2026-03-05"))
    }

    @Test
    fun `an invite goes on the calendar on the dates answered, with the host's struck dates as cancelled copies`() {
        // An all-day event expanded to three weekly dates.
        val event = PublishedEvent(
            revision = 1, title = "Choir",
            timing = PublishedTiming(startDate = "2026-03-03", allDay = true, zone = "Europe/London",
                expandedDates = listOf("2026-03-03", "2026-03-10", "2026-03-17")),
        )
        // The guest answered GOING with one exception date. The host struck two dates, and only
        // one of them is among the expanded dates.
        val received = ReceivedEvent(
            rid = "r", fragment = "f", event = event, answer = "GOING",
            answerDates = listOf("2026-03-10"), struckDates = listOf("2026-03-24", "2026-03-17"),
        )
        // The result is two copies: a live event for the dates the guest attends, and a cancelled
        // copy for struck dates.
        val copies = InviteCalendar.copiesOf(received, TimeZone.of("Europe/London"))
        assertEquals(2, copies.size)
        // The exception date is left out, so the live copy holds the other two expanded dates as
        // its start plus rDates.
        assertEquals(listOf("2026-03-03", "2026-03-17"), listOf(copies[0].event.dtStart.toString()) + copies[0].event.rDates.map { it.toString() })
        assertEquals("Choir", copies[0].event.title)
        // The cancelled copy's title carries STRUCK_MARKER, and the copy starts on the struck date
        // that the expansion does not hold.
        assertEquals("${InviteCalendar.STRUCK_MARKER}Choir", copies[1].event.title)
        assertEquals("2026-03-24", copies[1].event.dtStart.toString())
        // The cancelled copy's uid comes from struckUid of the rid, plus a domain suffix.
        assertEquals("${InviteCalendar.struckUid("r")}@invites.example", copies[1].event.uid)
    }

    @Test
    fun `sharing and event links read back from what the app writes, and nothing else`() {
        // Both link kinds are registered with the parser before any parse in this test.
        CalenditeLink.register(SharingLinks)
        CalenditeLink.register(EventLinks)
        val code = PairingCode.generate(platformCryptoProvider())
        // A live pairing URL built from the code's display form parses back to an equal code.
        val scanned = assertIs<ScannedCode.LivePairing>(CalenditeLink.parse(SharingLinks.livePairingUrl(code.display)))
        assertEquals(code, scanned.code)
        val event = EventShareLink("BBBBBBBBBBBBBBBBBBBBBB", "0".repeat(64))
        assertEquals(event, assertIs<EventLinks.Scanned>(CalenditeLink.parse(event.url())).link)
        // A fragment that is not a pairing code, and the right path on another host, both parse to
        // null.
        assertNull(CalenditeLink.parse("${SharingLinks.BASE}/pair#NOTACODE"))
        assertNull(CalenditeLink.parse("https://elsewhere.example/pair#${code.canonical}"))
    }

    @Test
    fun `the stored sync server reads back as the choice made, and no server means no relay to pair over`() {
        // A null stored value reads as the default choice. Stored strings are trimmed before
        // matching, so a padded URL reads back as SelfHosted.
        assertEquals(SyncServerChoice.Calendite, SyncServerChoice.fromStored(null))
        assertEquals(SyncServerChoice.Calendite, SyncServerChoice.fromStored(SyncServerChoice.Calendite.baseUrl))
        assertEquals(SyncServerChoice.SameNetworkOnly, SyncServerChoice.fromStored(SyncServerChoice.SameNetworkOnly.baseUrl))
        assertEquals(SyncServerChoice.SelfHosted("https://relay.sample.example"), SyncServerChoice.fromStored(" https://relay.sample.example "))
        // The same-network-only choice gives no handshake intermediary, so there is no relay to
        // pair over.
        assertNull(platformHandshakeIntermediary(SyncServerChoice.SameNetworkOnly.baseUrl, "00ff"))
    }

    @Test
    fun `a note asking for a detail someone lacks is not sent to them, and only new people cost an invite`() {
        // Spaces inside the braces are ignored, so "{{ Name }}" fills from the "Name" key.
        assertEquals("Table 4 for Priya", InviteNotes.fill("Table {{Table}} for {{ Name }}", mapOf("Table" to "4", "Name" to "Priya")))
        // If any placeholder lacks its detail, the whole note is null rather than partly filled.
        assertNull(InviteNotes.fill("Table {{Table}}", mapOf("Name" to "Priya")))

        val held = InviteChoices(ShareOptions(), listOf(InviteDraft("a", "A")), anyoneCapacity = 3)
        val next = held.copy(invites = held.invites + InviteDraft("b", "B"), anyoneCapacity = 5)
        // Only what is added costs anything: one new draft and two more open places come to 3.
        // Shrinking back costs 0.
        assertEquals(3, InviteCost.of(held, next).total)
        assertEquals(0, InviteCost.of(next, held).total)
    }
}
