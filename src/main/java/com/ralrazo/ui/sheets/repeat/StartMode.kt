/*
 * Holds the two values startModeFor returns: ON when a rule has no non-exclusion clauses or any
 * clause fires on the start date itself, AFTER otherwise.
 */
package com.ralrazo.ui.sheets.repeat

enum class StartMode { ON, AFTER }
