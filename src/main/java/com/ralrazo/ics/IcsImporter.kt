package com.ralrazo.ics

import com.example.cal.ics.IcsEvent

/**
 * Source of events to import.
 */
interface IcsImporter {
    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun importEvents(): List<IcsEvent>
}
