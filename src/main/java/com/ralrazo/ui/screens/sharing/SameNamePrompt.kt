package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The questions put about people whose name is shared, held until answered.
 */
@Stable
class SameNamePrompt {

    /** Keys of pairs that were saved or put off. */
    private val answered = mutableSetOf<String>()

    /** Keys in the order they are asked. Never reordered, so position and count stay stable. */
    private var sequence: List<String> = emptyList()

    /** The pairs as they are now, rebuilt whole on every update. */
    private var latest: Map<String, SameNamePair> = emptyMap()

    /** The pair being asked about, or `null` when nothing still needs an answer. */
    var current by mutableStateOf<SameNamePair?>(null)
        private set

    /** Which pair this is, counted from one. Zero when there is nothing to ask. */
    var position by mutableStateOf(0)
        private set

    /**
     * Counts every queued key, including answered ones and ones no longer in the latest pairs.
     */
    var total by mutableStateOf(0)
        private set

    /** Whether this is the last pair still waiting. */
    var isLast by mutableStateOf(true)
        private set

    /**
     * Take the pairs as they are now.
     */
    fun update(pairs: List<SameNamePair>) {
        // Pairs missing here stay queued but are skipped until they return.
        latest = pairs.associateBy { it.key }
        // Append only what has not been answered, and has not already been queued.
        val fresh = pairs
            .map { it.key }
            .filter { it !in answered && it !in sequence }
        // With nothing waiting a new sequence starts; otherwise the new pairs go behind it.
        sequence = if (waiting().isEmpty()) fresh else sequence + fresh
        refresh()
    }

    /** Marks the current pair answered once it was saved. */
    fun saved() {
        // With nothing current this only refreshes.
        answer(listOfNotNull(current?.key))
    }

    /** Puts off every pair still waiting. */
    fun notNow() {
        answer(waiting())
    }

    private fun answer(keys: List<String>) {
        answered += keys
        refresh()
    }

    /**
     * Keeps queue order; a key is waiting only if it is unanswered and still present.
     */
    private fun waiting(): List<String> = sequence.filter { it !in answered && it in latest }

    private fun refresh() {
        val next = waiting()
        current = next.firstOrNull()?.let { latest[it] }
        // Counts from the start of the whole queue, so with three queued and the first answered
        // this reads 2 of 3.
        position = next.firstOrNull()?.let { sequence.indexOf(it) + 1 } ?: 0
        total = sequence.size
        // True also when nothing waits.
        isLast = next.size <= 1
    }
}
