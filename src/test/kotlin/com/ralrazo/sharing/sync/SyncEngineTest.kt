/*
 * Tests SyncEngine, in which each device writes entries to its own lane in a file-backed lane
 * store and folds every lane it holds into one state of records. Each engine plays one device.
 * exchange hands over only the entries the receiver has not counted yet, standing in for a sync
 * between devices. Tests cover field-by-field merging in which the later write of each field wins,
 * tombstones, hidden writes, flattening and rebuilding event series, and the record ids used for
 * completions, declines and invite requests.
 */
package com.ralrazo.sharing.sync

import com.example.cal.RuleOutput
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.storage.sealed.FileKeyValueStorage
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

class SyncEngineTest {
    /**
     * One temporary directory for the class, with each device's lanes in its own file inside it.
     */
    private val dir = Files.createTempDirectory("lanes").toFile().apply { deleteOnExit() }

    /**
     * Every engine here uses the calendar id "cal" and is keyed by its device name.
     */
    private fun engine(device: String): SyncEngine =
        SyncEngine(KeyValueLaneStore(FileKeyValueStorage(dir.resolve("$device.json")), "cal", device))

    /** Hands every entry [from] wrote that [to] does not hold yet over to [to]. */
    private fun exchange(from: SyncEngine, to: SyncEngine) {
        // laneCounts says how many of the sender's entries the receiver already holds, or 0 if
        // none, so only the later entries are sent.
        to.receive(from.deviceId, from.entriesAfter(from.deviceId, to.laneCounts()[from.deviceId] ?: 0))
    }

    private fun text(value: String) = SharedValue.Text(value)

    @Test
    fun `two devices merge field by field, the later write of a field winning`() {
        val phone = engine("phone")
        val desk = engine("desk")
        // The phone creates e1, which makes the phone the record's author.
        phone.edit("e1", mapOf(SharedField.TITLE to text("Swim"), SharedField.SLUG to text("swim")))
        exchange(phone, desk)
        // Each changes a different field, then the desk writes the title again after the phone.
        phone.edit("e1", mapOf(SharedField.SLUG to text("pool")))
        desk.edit("e1", mapOf(SharedField.TITLE to text("Swim club")))
        exchange(phone, desk)
        exchange(desk, phone)

        // Both devices converge. The title comes from the desk's later write and the slug from the
        // phone. The author stays the phone, the desk is recorded as a writer, and the title's
        // stamp names the desk.
        for (engine in listOf(phone, desk)) {
            val record = engine.state.record("e1")!!
            assertEquals("Swim club", record.text(SharedField.TITLE))
            assertEquals("pool", record.text(SharedField.SLUG))
            assertEquals("phone", record.author)
            assertTrue(record.hasWriteFrom("desk"))
            assertEquals("desk", record.stampOf(SharedField.TITLE)?.deviceId)
        }
        // Equal version tokens show that both devices reached the same merged record.
        assertEquals(phone.state.versionToken("e1"), desk.state.versionToken("e1"))
    }

    @Test
    fun `a tombstone withdraws the record on every device until it is written again`() {
        val phone = engine("phone")
        val desk = engine("desk")
        phone.edit("e1", mapOf(SharedField.TITLE to text("Swim")))
        exchange(phone, desk)
        // The desk's tombstone reaches the phone, which then has no record for e1 and lists e1 as
        // tombstoned.
        desk.delete("e1")
        exchange(desk, phone)
        assertNull(phone.state.record("e1"))
        assertEquals(setOf("e1"), phone.state.tombstonedIds())

        // A fresh write after the tombstone brings the record back and clears the tombstone.
        phone.edit("e1", mapOf(SharedField.TITLE to text("Swim again")))
        assertEquals("Swim again", phone.state.record("e1")?.text(SharedField.TITLE))
        assertTrue(phone.state.tombstonedIds().isEmpty())
    }

    @Test
    fun `a hidden write keeps only the timing, and a visible one lifts the flag`() {
        val phone = engine("phone")
        val fields = mapOf(SharedField.TITLE to text("Doctor"), SharedField.START_DATE to text("2026-03-02"))
        phone.edit("e1", fields)
        // A hidden write keeps timing fields such as the start date but drops the title.
        phone.edit("e1", fields, hidden = true)
        val hidden = phone.state.record("e1")!!
        assertTrue(hidden.isHidden)
        assertNull(hidden.text(SharedField.TITLE))
        assertEquals("2026-03-02", hidden.text(SharedField.START_DATE))

        // A later visible write lifts the hidden flag and restores the title.
        phone.edit("e1", fields)
        val shown = phone.state.record("e1")!!
        assertFalse(shown.isHidden)
        assertEquals("Doctor", shown.text(SharedField.TITLE))
    }

    @Test
    fun `a series with an inner event and a variant comes back as it was flattened`() {
        val anchor = DateTimeAnchor(LocalDate(2026, 3, 2), LocalTime(9, 30), "Europe/London")
        val tag = EventTag.fixed("t1", "Sport", Colour(10, 120, 200))
        val root = EventSeries(
            id = "root", title = "Swim", slug = "swim", startAnchor = anchor, endAnchor = anchor,
            startDate = anchor.date, dslRule = "Mon, Wed", tags = listOf(tag), relation = EventRelation.GroupBase,
        )
        // Each child is copied from the root with fresh empty child sets, so that it does not
        // share the root's collections.
        root.addInnerEvent(root.copy(id = "warm", title = "Warm up", innerEvents = HashSet(), variantEvents = HashSet(), relation = EventRelation.InnerEvent))
        root.addVariantEvent(root.copy(id = "gala", title = "Gala", dslRule = "", innerEvents = HashSet(), variantEvents = HashSet(), relation = EventRelation.Variant))

        val phone = engine("phone")
        // Each flattened record is written with its relation name added as an extra field, taken
        // from this map.
        val relations = (listOf(root) + root.innerEvents + root.variantEvents).associate { it.id to it.relation.name }
        for (record in EventSeriesMapping.flatten(root)) {
            phone.edit(record.seriesId, record.fields + (SharedField.EVENT_RELATION to text(relations.getValue(record.seriesId))))
        }

        // Rebuilding yields exactly one top-level series. Flattening it again must give the same
        // fields for every id.
        val rebuilt = EventSeriesMapping.rebuildAll(phone.state).single()
        assertEquals(
            EventSeriesMapping.flatten(root).associate { it.seriesId to it.fields },
            EventSeriesMapping.flatten(rebuilt).associate { it.seriesId to it.fields },
        )
        assertEquals(listOf(tag), rebuilt.tags)
        assertEquals(EventRelation.InnerEvent, rebuilt.innerEvents.single().relation)
        assertEquals("Gala", rebuilt.variantEvents.single().title)
    }

    @Test
    fun `completion, decline and request records name what they stand for`() {
        val at = RuleOutput(LocalDate(2026, 3, 2), LocalTime(9, 30))
        // A completion record id round-trips to its event id and occurrence, even when the event
        // id holds "@".
        assertEquals("e@1" to at, CompletionMapping.occurrence(CompletionMapping.recordId("e@1", at)))
        assertEquals("e:1" to "m1", DeclineMapping.decline(DeclineMapping.recordId("e:1", "m1")))
        // The decline reader gives null for a completion's record id.
        assertNull(DeclineMapping.decline(CompletionMapping.recordId("e", at)))

        val desk = engine("desk")
        val phone = engine("phone")
        val request = InviteRequest(id = "r1", eventId = "e1", action = "withdraw", at = 5)
        // The desk writes a request record, which reaches the phone as unanswered.
        desk.edit(InviteRequests.recordId("r1"), InviteRequests.requestFields(request))
        exchange(desk, phone)
        assertEquals(listOf(request), InviteRequests.unanswered(phone.state))
        // The phone's answer, once exchanged back, leaves nothing unanswered on the desk, and the
        // desk's own request now carries the worked answer.
        phone.edit(InviteRequests.recordId("r1"), InviteRequests.answerFields(InviteAnswer(worked = true, at = 6)))
        exchange(phone, desk)
        assertTrue(InviteRequests.unanswered(desk.state).isEmpty())
        assertEquals(true, InviteRequests.askedBy(desk.state, "desk").single().answer?.worked)
    }
}
