package com.example.cal

/** Where the engine sends its debug messages; the message is built only when asked for. */
object RuleDiagnostics {
    var debug: (() -> String) -> Unit = {}
}
