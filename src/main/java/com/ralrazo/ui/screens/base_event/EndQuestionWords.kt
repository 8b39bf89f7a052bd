/*
 * Bundles three strings, now, withChange and detail, into one internal value compared by content.
 */
package com.ralrazo.ui.screens.base_event

internal data class EndQuestionWords(val now: String, val withChange: String, val detail: String)
