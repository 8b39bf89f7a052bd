package com.ralrazo.categories

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.SharingMember
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one ambiguous owner question at a time: the parser asks, the UI
 * observes and answers.
 */
class OwnerQuestionHost : OwnerAsker {

    class Pending(
        val word: String,
        val partners: List<SharingMember>,
        private val answer: CompletableDeferred<SharingMember?>,
    ) {
        /** A partner was picked: that partner owns the word. */
        fun choose(member: SharingMember) {
            // Only the first of choose or neither counts, since completing an already completed
            // answer does nothing.
            answer.complete(member)
        }

        /** None of the partners was picked. */
        fun neither() {
            answer.complete(null)
        }
    }

    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending.asStateFlow()

    /**
     * Returns the chosen partner, or null for Neither or when no UI is observing.
     */
    override suspend fun ask(word: String, partners: List<SharingMember>): SharingMember? {
        // No observer means nobody can answer: treat it as Neither rather
        // than wait forever.
        if (_pending.subscriptionCount.value == 0) {
            Logger.debug(PIPE, "4o. owner \"$word\": no UI observer, treating as Neither")
            return null
        }
        val answer = CompletableDeferred<SharingMember?>()
        _pending.value = Pending(word, partners, answer)
        Logger.debug(PIPE, "4o. owner \"$word\": asking among ${partners.size} partner(s)")
        return try {
            answer.await()
        } finally {
            _pending.value = null
        }
    }

    companion object {
        private val PIPE = LogTags.NL_PIPELINE

        /**
         * While nothing collects its pending flow, every ask returns null at once.
         */
        val Inactive = OwnerQuestionHost()
    }
}
