package com.ralrazo.ics

import com.example.cal.ics.IcsEvent

/** What one file import gave to the screen. Either events to show, or the problem saying why not. */
sealed interface IcsFileImportResult {
    /**
     * parseIcsFileImport builds this only for a non-empty event list.
     */
    data class Found(val events: List<IcsEvent>) : IcsFileImportResult {
        /** The distinct CATEGORIES the file uses, in order of first use. */
        val categories: List<String> by lazy { distinctCategories(events.flatMap { it.categories }) }
    }

    data class Failed(val problem: IcsFileProblem) : IcsFileImportResult {
        /**
         * The text comes from the problem, so Failed holds none of its own.
         */
        val message: String get() = problem.message
    }
}
