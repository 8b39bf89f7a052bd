/*
 * Bridges a suspending choose call to a UI that collects pending. choose publishes a Pending
 * holding a CompletableDeferred, suspends until the UI calls confirm or dismiss, then clears
 * pending in a finally block. With no collector it returns Dismissed at once instead of waiting
 * forever.
 */
package com.ralrazo.categories

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SelectorDisambiguationHost : SelectorDisambiguator {

    /**
     * Only the first confirm or dismiss decides the answer, because completing an already
     * completed CompletableDeferred has no effect.
     */
    class Pending(
        val phrase: String,
        val candidates: List<CategoryRef>,
        private val answer: CompletableDeferred<SelectorChoice>,
    ) {
        fun confirm(refs: List<CategoryRef>) {
            Logger.debug(PIPE, "4g. Pending.confirm(${refs.map { it.toSelector() }})")
            answer.complete(SelectorChoice.Picked(refs))
        }
        fun dismiss() {
            Logger.debug(PIPE, "4g. Pending.dismiss()")
            answer.complete(SelectorChoice.Dismissed)
        }
    }

    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending.asStateFlow()

    override suspend fun choose(phrase: String, candidates: List<CategoryRef>): SelectorChoice {
        // The collector count is read once here, so a UI that starts collecting after this check
        // is not waited for.
        val subscribers = _pending.subscriptionCount.value
        Logger.debug(PIPE, "4d. host.choose(\"$phrase\") candidates=${candidates.map { it.toSelector() }} observers=$subscribers")
        if (subscribers == 0) {
            Logger.debug(PIPE, "4d. host.choose: no UI observer — treating as Dismissed")
            return SelectorChoice.Dismissed
        }
        val answer = CompletableDeferred<SelectorChoice>()
        _pending.value = Pending(phrase, candidates, answer)
        Logger.debug(PIPE, "4e. host.choose: published Pending, suspending until UI answers…")
        try {
            val choice = answer.await()
            Logger.debug(PIPE, "4h. host.choose: resumed with $choice")
            return choice
        } finally {
            // Runs also when await is cancelled, so the UI never keeps showing a prompt nobody
            // awaits.
            _pending.value = null
            Logger.debug(PIPE, "4i. host.choose: cleared pending")
        }
    }

    companion object {
        private val PIPE = LogTags.NL_PIPELINE
        /**
         * Shared instance; unless something collects its pending, every choose returns Dismissed.
         */
        val Inactive = SelectorDisambiguationHost()
    }
}
