package com.ralrazo.sharing

import kotlin.coroutines.cancellation.CancellationException

/**
 * Tells the developer log how one pairing ceremony ([name]: inviting, joining, linking a
 * browser) went: its steps, where it failed, and what the user was told.
 */
class CeremonyTrace(val name: String) {
    /** The step running now, named in any failure. */
    @Volatile
    var current: String? = null
        private set

    /** Runs [block] as the step [what]; a failure is logged against the step and rethrown. */
    suspend fun <T> step(what: String, block: suspend () -> T): T {
        current = what
        SharingLog.d("$name: $what")
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SharingLog.w("$name: failed while $what: ${e.message}", e)
            throw e
        }
    }

    fun note(text: String) = SharingLog.d("$name: $text")

    fun succeeded() = SharingLog.d("$name: succeeded")

    /** The ceremony stopped on purpose, for [reason]. */
    fun gaveUp(reason: String) = SharingLog.w("$name: gave up: $reason")

    fun failed(failure: Throwable?) =
        SharingLog.e("$name: failed${current?.let { " while $it" } ?: ""}: ${failure?.message ?: "no reason given"}", failure)

    /** What the user was shown about [failure]. */
    fun told(shown: String, failure: Throwable?) =
        SharingLog.d("$name: told the user \"$shown\"${failure?.let { " (${it::class.simpleName})" } ?: ""}")
}

/**
 * Rethrows the cancellation a ceremony's [outcome] caught, so a caller that is leaving stops here
 * rather than reporting it as a failure.
 */
fun rethrowIfCancelled(outcome: Result<*>, trace: CeremonyTrace) {
    val failure = outcome.exceptionOrNull()
    if (failure is CancellationException) {
        trace.note("cancelled")
        throw failure
    }
}
