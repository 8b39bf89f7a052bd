/*
 * Tests the embedding search path. EmbeddingSyncer turns event titles and tag texts into rows of a
 * FileEmbeddingStore using HashedNgramEmbeddingModel, and EmbeddingEventIndex scores events
 * against a query by comparing the query's vector with those rows. Further tests check
 * cosineSimilarity and toSelectorName, and check that refreshStale embeds again any row marked
 * dirty or made with an older model version.
 */
package com.ralrazo.stores

import com.ralrazo.categories.CategoryKind
import com.ralrazo.categories.EmbeddingSyncer
import com.ralrazo.categories.FileEmbeddingStore
import com.ralrazo.categories.HashedNgramEmbeddingModel
import com.ralrazo.categories.TagText
import com.ralrazo.categories.TagTextSource
import com.ralrazo.categories.cosineSimilarity
import com.ralrazo.categories.toSelectorName
import com.ralrazo.search.EmbeddingEventIndex
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class EmbeddingSearchTest {
    private val model = HashedNgramEmbeddingModel()
    /**
     * Tag source for tests that need no tags: every id has no text, and allTagIds is left to the
     * interface's default.
     */
    private val noTags = object : TagTextSource {
        override fun tagText(tagId: String): TagText? = null
    }

    @Test
    fun searchRanksEventsByMeaningOfTheirWords() = runBlocking {
        val file = File(Files.createTempDirectory("embeddings").toFile(), "rows.json")
        val store = FileEmbeddingStore(file)
        val syncer = EmbeddingSyncer(store, model, noTags)
        // Each change writes a row for the event's title. The rename call passes the new title and
        // then the old one.
        syncer.onEventChanged("e1", "Dentist appointment")
        syncer.onEventChanged("e2", "Gym workout")
        syncer.onEventChanged("e3", "Team standup")
        syncer.onEventRenamed("e3", "Daily scrum", "Team standup")

        // The index reads through a second store on the same file, so the rows the syncer wrote
        // must already be on disk. Scores map each event id to its similarity.
        val scores = EmbeddingEventIndex(FileEmbeddingStore(file), model, syncer).scoreEvents("workout at the gym")
        assertEquals("e2", scores.maxBy { it.value }.key)
        // The query shares the words gym and workout with e2 and no word with e1, so e2 scores
        // above 0.5 and e1 below 0.2.
        assertTrue(scores.getValue("e2") > 0.5f)
        assertTrue(scores.getValue("e1") < 0.2f)
        // The old title still finds the renamed event through its alias row.
        assertEquals("e3", EmbeddingEventIndex(store, model, syncer).scoreEvents("daily scrum").maxBy { it.value }.key)
    }

    @Test
    fun similarityFollowsSharedWordsAndStems() = runBlocking {
        val gym = model.embed("Gym")
        // Case does not change the vector: Gym and gym have similarity 1 within 1e-5.
        assertEquals(1f, cosineSimilarity(gym, model.embed("gym")), 1e-5f)
        // An accent and a plural ending still leave the two texts above 0.6.
        assertTrue(cosineSimilarity(model.embed("Café meeting"), model.embed("cafe meetings")) > 0.6f)
        // The vector of the empty text has similarity 0 with the other vector.
        assertEquals(0f, cosineSimilarity(gym, model.embed("")))
        // Words split at spaces and hyphens and each starts with a capital. Accents are dropped,
        // as "CafeZoe" shows.
        assertEquals("TeamStandUp", "team stand-up".toSelectorName())
        assertEquals("CafeZoe", toSelectorName("Café Zoë"))
    }

    @Test
    fun dirtyAndOutdatedRowsAreEmbeddedAgain() = runBlocking {
        // No-argument store, unlike the file-backed one above.
        val store = FileEmbeddingStore()
        val tags = object : TagTextSource {
            // Every id gets the name Sport and two member titles, and t1 is the only id listed.
            override fun tagText(tagId: String) = TagText("Sport", listOf("Gym workout", "Swim"))
            override fun allTagIds() = listOf("t1")
        }
        val syncer = EmbeddingSyncer(store, model, tags)
        // The first refreshStale embeds the tag row. Its text is the name, an em dash, then the
        // member titles joined by comma and space.
        syncer.refreshStale()
        val row = store.byKind(CategoryKind.TAG).single()
        assertEquals("Sport — Gym workout, Swim", row.embeddedText)
        // Stands for a row made by an older model: stale text and version 0.
        store.upsert(row.copy(embeddedText = "old", embeddingVersion = 0))
        // Marks t1's row dirty, so the next refreshStale embeds it again. After that the row
        // carries model.version and dirty is false.
        syncer.onTagMembershipChanged("t1")
        syncer.refreshStale()
        val again = store.byKind(CategoryKind.TAG).single()
        assertEquals("Sport — Gym workout, Swim", again.embeddedText)
        assertEquals(model.version, again.embeddingVersion)
        assertEquals(false, again.dirty)
    }
}
