/*
 * Checks SyncServerDraft and probeSyncServer without any UI. A preset choice is saved at once, and
 * a self-hosted address is saved only when a probe succeeds for the address currently typed. Each
 * probe writes its result into the shared probe state.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.ralrazo.sharing.relay.RelayProbe
import com.ralrazo.sharing.relay.SyncServerChoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SyncServerDraftTest {

    @Test
    fun `a preset saves at once, a self-hosted address only once its test answers`() = runBlocking {
        val saved = mutableListOf<String>()
        // Every save appends to the list, so its size counts the saves.
        val draft = SyncServerDraft(stored = null, save = { saved += it })
        val probe = mutableStateOf<RelayProbe>(RelayProbe.Untested)

        draft.choose(SyncServerChoice.SameNetworkOnly)
        assertEquals(listOf(SyncServerChoice.SAME_NETWORK_ONLY), saved)

        draft.choose(SyncServerChoice.SelfHosted(""))
        // The typed address ends with a space, and it is saved below without it.
        draft.typedUrl = "https://relay.sample.example "
        assertEquals(1, saved.size)

        // A test of an address typed over since saves nothing; the typed one saves once.
        probeSyncServer({ Result.success("relay-standin 1" to 5L) }, "https://old.example", draft, probe)
        assertEquals(1, saved.size)
        probeSyncServer({ Result.success("relay-standin 1" to 5L) }, "https://relay.sample.example", draft, probe)
        // A second successful probe of the same address updates the probe state to 6, but saves
        // nothing more.
        probeSyncServer({ Result.success("relay-standin 1" to 6L) }, "https://relay.sample.example", draft, probe)
        assertEquals(listOf(SyncServerChoice.SAME_NETWORK_ONLY, "https://relay.sample.example"), saved)
        assertEquals(RelayProbe.Reachable("relay-standin 1", 6L), probe.value)

        // A failed probe leaves Unreachable carrying the exception's message.
        probeSyncServer({ Result.failure(IllegalStateException("refused")) }, "https://relay.sample.example", draft, probe)
        assertEquals(RelayProbe.Unreachable("refused"), probe.value)
    }
}
