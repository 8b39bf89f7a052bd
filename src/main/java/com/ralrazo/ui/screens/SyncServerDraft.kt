package com.ralrazo.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.relay.SyncServerChoice

/**
 * The wizard's sync-server draft, and the rule for saving it.
 *
 * A choice other than a self-hosted one is saved the moment it is chosen. A
 * self-hosted address is saved only once a test of the typed address succeeds,
 * and then only if it differs from the address last saved.
 */
internal class SyncServerDraft(stored: String?, private val save: (String) -> Unit) {
    var choice by mutableStateOf(SyncServerChoice.fromStored(stored))
        private set

    /** What the self-hosted field currently holds. */
    var typedUrl by mutableStateOf((choice as? SyncServerChoice.SelfHosted)?.url ?: "")

    /** The address last written to settings. */
    private var saved: String? = stored

    /** Set the choice; save it on the spot unless it is self-hosted. */
    fun choose(next: SyncServerChoice) {
        choice = next
        when (next) {
            is SyncServerChoice.SelfHosted -> {} // Saved only once it answers a test.
            else -> {
                // Recording the preset's address means that a later self-hosted test of that same
                // address skips the write.
                saved = next.baseUrl
                save(next.baseUrl)
            }
        }
    }

    /** A test answered. Save [url] if it is the self-hosted address currently typed. */
    fun testSucceeded(url: String) {
        // The result is matched against the trimmed field. An answer for an address edited since,
        // or one arriving after switching away from self-hosted, saves nothing.
        if (choice is SyncServerChoice.SelfHosted && url == typedUrl.trim()) keep(url)
    }

    private fun keep(url: String) {
        if (url == saved) return
        saved = url
        save(url)
    }
}
