package com.ralrazo.alarm

/**
 * Internal to the module, so the reminder screen's files share it.
 */
internal enum class DeferMode { Duration, ExactTime }
