package com.ralrazo.alarm

/** A confirmation message: its [title] and [body]. */
internal data class ReminderConfirmation(val title: String, val body: String)
