package com.ralrazo.ui.colours

import com.ralrazo.securestorage.AppDataFolder
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The learned title -> colour memory, kept in a file in the app's data folder. Each pick is
 * stored against every word of its title, with the title it came from. The desktop ships no
 * concept set, so the concepts are only those held in the file (none by default).
 */
class TitleColourMemory(
    /** Where the memory is kept; tests point it elsewhere. */
    private val file: () -> File = { File(AppDataFolder.root(), "title-colours.json") },
) : TitleColourSettings {

    @Serializable
    private data class Pick(val word: String, val colour: Colour, val certain: Boolean, val title: String)

    @Serializable
    private data class HeldPole(val name: String, val colours: List<Colour>? = null, val override: Colour? = null)

    @Serializable
    private data class HeldConcept(
        val name: String,
        val label: String,
        val on: Boolean = true,
        val strength: Double = 1.0,
        val poles: List<HeldPole> = emptyList(),
    )

    @Serializable
    private data class Held(val picks: List<Pick> = emptyList(), val concepts: List<HeldConcept> = emptyList())

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /** Picks whose word is in [title], most recent first. */
    internal fun picksFor(title: String): List<Pair<Colour, Boolean>> {
        val words = wordsOf(title).toSet()
        return synchronized(lock) { read().picks }.filter { it.word in words }.asReversed().map { it.colour to it.certain }
    }

    override suspend fun concepts(): List<ColourConcept> = synchronized(lock) { read().concepts }.map { c ->
        ColourConcept(c.name, c.label, c.on, c.strength, c.poles.map { p ->
            ColourConceptPole(p.name, p.override?.let { listOf(it) } ?: p.colours, p.override != null)
        })
    }

    override suspend fun setConcept(name: String, on: Boolean?, strength: Double?) = update { held ->
        held.copy(concepts = held.concepts.map {
            if (it.name != name) it else it.copy(on = on ?: it.on, strength = strength ?: it.strength)
        })
    }

    override suspend fun setPoleColour(concept: String, pole: String, colour: Colour?) = update { held ->
        held.copy(concepts = held.concepts.map { c ->
            if (c.name != concept) c else c.copy(poles = c.poles.map { if (it.name == pole) it.copy(override = colour) else it })
        })
    }

    // No built-in set: the held concepts lose the user's toggles, strengths and pole colours.
    override suspend fun resetConcepts() = update { held ->
        held.copy(concepts = held.concepts.map { c ->
            c.copy(on = true, strength = 1.0, poles = c.poles.map { it.copy(override = null) })
        })
    }

    override suspend fun learned(): List<LearnedColour> =
        synchronized(lock) { read().picks }.groupBy { it.word }.map { (word, picks) ->
            val latest = picks.lastOrNull { it.certain } ?: picks.last()
            LearnedColour(word, latest.colour, picks.map { it.title }.distinct())
        }

    override suspend fun forget(word: String) = update { held -> held.copy(picks = held.picks.filter { it.word != word }) }

    override fun recordPick(title: String, colour: Colour, certain: Boolean) {
        val words = wordsOf(title)
        if (words.isEmpty()) return
        update { held -> held.copy(picks = held.picks + words.map { Pick(it, colour, certain, title.trim()) }) }
    }

    private fun wordsOf(title: String): List<String> =
        title.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.distinct()

    private fun update(change: (Held) -> Held) {
        synchronized(lock) {
            val f = file()
            f.parentFile?.mkdirs()
            f.writeText(json.encodeToString(Held.serializer(), change(read())))
        }
    }

    // A missing or unreadable file reads as nothing learned.
    private fun read(): Held {
        val f = file()
        if (!f.isFile) return Held()
        return runCatching { json.decodeFromString(Held.serializer(), f.readText()) }.getOrDefault(Held())
    }
}

/**
 * Suggests from [memory]: the most recent certain pick for the title's words first (else the most
 * recent pick), the other colours picked for those words as alternatives.
 */
class LearnedTitleColourModel(private val memory: TitleColourMemory) : TitleColourModel {
    override suspend fun suggest(title: String): TitleColourSuggestion? {
        val picks = memory.picksFor(title)
        if (picks.isEmpty()) return null
        val main = (picks.firstOrNull { it.second } ?: picks.first()).first
        return TitleColourSuggestion(main, picks.map { it.first }.distinct() - main)
    }
}
