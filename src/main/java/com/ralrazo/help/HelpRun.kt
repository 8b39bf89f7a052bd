package com.ralrazo.help

/** One run of help text and its optional condition. */
data class HelpRun(val condition: String?, val text: String)
