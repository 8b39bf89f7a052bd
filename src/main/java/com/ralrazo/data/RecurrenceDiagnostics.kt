package com.ralrazo.data

/**
 * Where the occurrence expander reports a series whose rule could not be worked out. The app
 * points [warn] at its log when it starts; until then nothing is reported.
 */
object RecurrenceDiagnostics {
    var warn: (String) -> Unit = {}
}
