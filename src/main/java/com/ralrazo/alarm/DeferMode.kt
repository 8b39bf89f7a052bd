package com.ralrazo.alarm

/**
 * Private to this file, so no other file can refer to it.
 */
private enum class DeferMode { Duration, ExactTime }
