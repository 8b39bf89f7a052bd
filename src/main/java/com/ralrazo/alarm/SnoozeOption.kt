package com.ralrazo.alarm

/** A snooze length offered on the ringing screen: its [label], and whether it is the [default]. */
data class SnoozeOption(val label: String, val default: Boolean = false)
