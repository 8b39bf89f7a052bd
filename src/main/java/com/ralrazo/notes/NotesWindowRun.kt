package com.ralrazo.notes

/**
 * What a pass over the notes window did: the summary of its files and how many
 * notes were seeded.
 */
data class NotesWindowRun(val files: NotesWindowSummary, val repeatsSeeded: Int)
