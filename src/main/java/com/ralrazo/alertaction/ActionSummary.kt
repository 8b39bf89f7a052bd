package com.ralrazo.alertaction

/**
 * What Choose shows of an action: its name, what it points at, and whether it is actually
 * set.
 */
data class ActionSummary(val title: String, val detail: String?, val set: Boolean)
